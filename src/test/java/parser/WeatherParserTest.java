/*
 * Tests WeatherParser against replies served through WeatherServiceRule, and the reply classes
 * built directly from JSON. One test fetches the current, hourly and daily replies by name or by
 * coordinates and checks parsed fields down to nested values. One shows that null or partial JSON
 * reads as absent through the has-methods. One shows that a missing reply or an error reply throws
 * WeatherDataException.
 */
package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zenrotro.meteotask.TestWeather;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

import owm.WeatherServiceRule;
import weather.api.CurrentWeather;
import weather.api.DailyForecast;
import weather.api.HourlyForecast;

public class WeatherParserTest {
    @Rule
    public final WeatherServiceRule service = new WeatherServiceRule();

    @Test
    public void parsesEachReplyByItsType() throws Exception {
        // The hourly reply is keyed by coordinates and the others by name, so both kinds of lookup
        // are run.
        service.put("weather", "London,uk", TestWeather.current("London"));
        service.put("forecast", "51.51,-0.13", TestWeather.hourly("London"));
        service.put("forecast/daily", "London,uk", TestWeather.daily("London"));
        WeatherParser parser = new WeatherParser();

        CurrentWeather current = parser.currentByName("London,uk");
        assertEquals(81f, current.getMainReading().getHumidity(), 0f);
        assertEquals(500, current.getCondition(0).getId());
        assertEquals(0.9f, current.getRain().getThreeHours(), 0f);

        // The floats 51.51 and -0.13 must turn into the key "51.51,-0.13" for the reply to be
        // found.
        HourlyForecast hourly = parser.forecastByCoordinates(51.51f, -0.13f);
        assertEquals(3, hourly.getEntryCount());
        assertEquals(-0.13f, hourly.getCity().getCoordinates().getLongitude(), 0f);
        assertEquals(4.1f, hourly.getEntry(1).getWind().getSpeed(), 0f);

        DailyForecast daily = parser.dailyByName("London,uk");
        // The daily reply holds eight entries, so index 7 is the last day.
        assertEquals(8, daily.getEntryCount());
        DailyForecast.DailyEntry day = daily.getEntry(7);
        assertEquals(293.15f, day.getTemps().getMax(), 0.001f);
        assertEquals(90f, day.getClouds(), 0f);
        assertEquals(0.3f, day.getRain().getOneHour(), 0f);
    }

    @Test
    public void missingKeysReadAsAbsent() throws Exception {
        // A null object gives a reply with every part absent and no conditions, instead of
        // throwing.
        CurrentWeather empty = new CurrentWeather(null);
        assertFalse(empty.hasDateTime() || empty.hasClouds() || empty.hasMainReading() || empty.hasWind()
                || empty.hasSunTimes() || empty.hasCoordinates() || empty.hasRain() || empty.hasSnow());
        assertEquals(0, empty.getConditionCount());

        CurrentWeather partial = new CurrentWeather(new JSONObject(
                "{\"main\":{\"temp\":280},\"rain\":{\"3h\":1},\"weather\":[{\"main\":\"Rain\"}]}"));
        // Only the keys present in the JSON report as present: temp, rain 3h and a condition with
        // neither an id nor an icon.
        assertTrue(partial.getMainReading().hasTemp());
        assertFalse(partial.getMainReading().hasHumidity());
        assertFalse(partial.getRain().hasOneHour());
        assertTrue(partial.getRain().hasThreeHours());
        assertFalse(partial.getCondition(0).hasId() || partial.getCondition(0).hasIcon());

        DailyForecast.DailyEntry day = new DailyForecast(new JSONObject("{\"list\":[{\"dt\":1}]}")).getEntry(0);
        // An entry with only dt has no temps object, so getTemps returns null instead of an empty
        // one.
        assertEquals(null, day.getTemps());
        assertFalse(day.hasRain() || day.hasSnow() || day.hasClouds() || day.hasHumidity());
        assertFalse(new HourlyForecast(null).hasCity());
    }

    @Test
    public void errorRepliesThrow() throws Exception {
        service.put("weather", "Badkey", new JSONObject("{\"cod\":\"401\",\"message\":\"invalid key\"}"));
        WeatherParser parser = new WeatherParser();
        // No reply was put for Atlantis, so the fetch fails.
        assertThrows(WeatherDataException.class, () -> parser.currentByName("Atlantis"));
        // This reply is served, but it carries an error cod and message, so it throws as well.
        assertThrows(WeatherDataException.class, () -> parser.currentByName("Badkey"));
        // No reply exists for coordinates 1, 2 either, so the daily fetch throws too.
        assertThrows(WeatherDataException.class, () -> parser.dailyByCoordinates(1f, 2f));
    }
}
