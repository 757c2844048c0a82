/*
 * Maps numeric weather condition codes onto the coarser WeatherCondition categories through a
 * lookup table built once when the class loads. conditionFor is the only entry point: it reads the
 * table and returns SKY_CLEAR for any code the table lacks, so callers never get null. The table
 * is private and filled only in the static block, so the mapping is fixed at run time.
 */
package weather.util;

import java.util.HashMap;

import weather.request.WeatherCondition;

public class WeatherConditionMapper
{
    /**
     * Keyed by the raw condition code, with several codes sharing one category; for example, the
     * ten listed codes from 200 to 232 all give THUNDERSTORM.
     */
    private static HashMap<Integer, WeatherCondition> conditionsByCode;

    static {
        conditionsByCode = new HashMap<>();

        // Only the exact codes listed here map. A gap such as 203 is not in the table and falls
        // back to SKY_CLEAR in conditionFor.
        conditionsByCode.put(200, WeatherCondition.THUNDERSTORM);
        conditionsByCode.put(201, WeatherCondition.THUNDERSTORM);
        conditionsByCode.put(202, WeatherCondition.THUNDERSTORM);
        conditionsByCode.put(210, WeatherCondition.THUNDERSTORM);
        conditionsByCode.put(211, WeatherCondition.THUNDERSTORM);
        conditionsByCode.put(212, WeatherCondition.THUNDERSTORM);
        conditionsByCode.put(221, WeatherCondition.THUNDERSTORM);
        conditionsByCode.put(230, WeatherCondition.THUNDERSTORM);
        conditionsByCode.put(231, WeatherCondition.THUNDERSTORM);
        conditionsByCode.put(232, WeatherCondition.THUNDERSTORM);
        // Drizzle
        conditionsByCode.put(300, WeatherCondition.DRIZZLE);
        conditionsByCode.put(301, WeatherCondition.DRIZZLE);
        conditionsByCode.put(302, WeatherCondition.DRIZZLE);
        conditionsByCode.put(310, WeatherCondition.DRIZZLE);
        conditionsByCode.put(311, WeatherCondition.DRIZZLE);
        conditionsByCode.put(312, WeatherCondition.DRIZZLE);
        conditionsByCode.put(313, WeatherCondition.DRIZZLE);
        conditionsByCode.put(314, WeatherCondition.DRIZZLE);
        conditionsByCode.put(321, WeatherCondition.DRIZZLE);
        // Rain
        conditionsByCode.put(500, WeatherCondition.RAIN);
        conditionsByCode.put(501, WeatherCondition.RAIN);
        conditionsByCode.put(502, WeatherCondition.RAIN);
        conditionsByCode.put(503, WeatherCondition.RAIN);
        conditionsByCode.put(504, WeatherCondition.RAIN);
        conditionsByCode.put(511, WeatherCondition.RAIN);
        conditionsByCode.put(520, WeatherCondition.RAIN);
        conditionsByCode.put(521, WeatherCondition.RAIN);
        conditionsByCode.put(522, WeatherCondition.RAIN);
        conditionsByCode.put(531, WeatherCondition.RAIN);
        // Snow
        conditionsByCode.put(600, WeatherCondition.SNOW);
        conditionsByCode.put(601, WeatherCondition.SNOW);
        conditionsByCode.put(602, WeatherCondition.SNOW);
        conditionsByCode.put(611, WeatherCondition.SNOW);
        conditionsByCode.put(612, WeatherCondition.SNOW);
        conditionsByCode.put(615, WeatherCondition.SNOW);
        conditionsByCode.put(616, WeatherCondition.SNOW);
        conditionsByCode.put(620, WeatherCondition.SNOW);
        conditionsByCode.put(621, WeatherCondition.SNOW);
        conditionsByCode.put(622, WeatherCondition.SNOW);
        // Clear sky and clouds
        conditionsByCode.put(800, WeatherCondition.SKY_CLEAR);
        // 801 gets its own FEW_CLOUDS category while 802 to 804 share CLOUDS; 800 is SKY_CLEAR,
        // the same value unmapped codes get.
        conditionsByCode.put(801, WeatherCondition.FEW_CLOUDS);
        conditionsByCode.put(802, WeatherCondition.CLOUDS);
        conditionsByCode.put(803, WeatherCondition.CLOUDS);
        conditionsByCode.put(804, WeatherCondition.CLOUDS);
        // Mist, fog and others
        conditionsByCode.put(701, WeatherCondition.MIST);
        // The 7xx block splits three ways: 701 is MIST, 741 is FOG, and every other listed code
        // here is OTHER.
        conditionsByCode.put(711, WeatherCondition.OTHER);
        conditionsByCode.put(721, WeatherCondition.OTHER);
        conditionsByCode.put(731, WeatherCondition.OTHER);
        conditionsByCode.put(741, WeatherCondition.FOG);
        conditionsByCode.put(751, WeatherCondition.OTHER);
        conditionsByCode.put(761, WeatherCondition.OTHER);
        conditionsByCode.put(762, WeatherCondition.OTHER);
        conditionsByCode.put(771, WeatherCondition.OTHER);
        // Storm, wind, hail and others
        conditionsByCode.put(900, WeatherCondition.STORM);
        conditionsByCode.put(901, WeatherCondition.STORM);
        conditionsByCode.put(902, WeatherCondition.STORM);
        conditionsByCode.put(903, WeatherCondition.OTHER);
        conditionsByCode.put(904, WeatherCondition.OTHER);
        // 905 and 906 are the only codes mapped to WINDY and HAIL.
        conditionsByCode.put(905, WeatherCondition.WINDY);
        conditionsByCode.put(906, WeatherCondition.HAIL);
        conditionsByCode.put(951, WeatherCondition.OTHER);
        conditionsByCode.put(952, WeatherCondition.OTHER);
        conditionsByCode.put(953, WeatherCondition.OTHER);
        conditionsByCode.put(954, WeatherCondition.OTHER);
        conditionsByCode.put(955, WeatherCondition.OTHER);
        conditionsByCode.put(956, WeatherCondition.OTHER);
        conditionsByCode.put(957, WeatherCondition.OTHER);
        conditionsByCode.put(958, WeatherCondition.OTHER);
        conditionsByCode.put(959, WeatherCondition.OTHER);
        // 960 to 962 go back to STORM after the OTHER run from 951 to 959.
        conditionsByCode.put(960, WeatherCondition.STORM);
        conditionsByCode.put(961, WeatherCondition.STORM);
        conditionsByCode.put(962, WeatherCondition.STORM);
    }

    /**
     * Example: conditionFor(502) finds RAIN, while conditionFor(799) misses the table and returns
     * SKY_CLEAR. That is the same result as a real 800, so a SKY_CLEAR answer alone does not show
     * whether the code was listed.
     */
    public static WeatherCondition conditionFor(int weatherID) {
        // The int is boxed to an Integer key; a miss returns null, which the next line replaces.
        WeatherCondition condition = conditionsByCode.get(weatherID);
        return condition != null ? condition : WeatherCondition.SKY_CLEAR;  // unmapped codes fall back to clear sky
    }
}
