package weather.request;

import com.zenrotro.meteotask.R;

import java.util.HashMap;

/**
 * Each condition has a fixed numeric code and a display string resource, with lookups both ways.
 */
public enum WeatherCondition {
    THUNDERSTORM(1),
    DRIZZLE(2),
    RAIN(3),
    SNOW(4),
    SKY_CLEAR(5),
    CLOUDS(6),
    MIST(7),
    OTHER(8),
    STORM(9), WINDY(10), HAIL(11), FOG(12), FEW_CLOUDS(13);

    private static HashMap<Integer, WeatherCondition> conditionByResId = new HashMap<>();

    private static HashMap<WeatherCondition, Integer> resIdByCondition = new HashMap<>();

    private static HashMap<Integer, WeatherCondition> conditionByCode = new HashMap<>();

    static {
        Integer thunderstorm = R.string.thunderstorm;
        conditionByResId.put(thunderstorm, THUNDERSTORM);

        Integer drizzle = R.string.drizzle;
        conditionByResId.put(drizzle, DRIZZLE);

        Integer rain = R.string.rain;
        conditionByResId.put(rain, RAIN);

        Integer snow = R.string.snow;
        conditionByResId.put(snow, SNOW);

        Integer clear = R.string.sky_clear;
        conditionByResId.put(clear, SKY_CLEAR);

        Integer clouds = R.string.clouds;
        conditionByResId.put(clouds, CLOUDS);

        Integer mist = R.string.mist;
        conditionByResId.put(mist, MIST);

        Integer other = R.string.other;
        conditionByResId.put(other, OTHER);

        conditionByResId.put(R.string.storm, STORM);
        conditionByResId.put(R.string.windy, WINDY);
        conditionByResId.put(R.string.hail, HAIL);
        conditionByResId.put(R.string.fog, FOG);
        conditionByResId.put(R.string.few_clouds, FEW_CLOUDS);

        resIdByCondition.put(THUNDERSTORM, thunderstorm);
        resIdByCondition.put(DRIZZLE, drizzle);
        resIdByCondition.put(RAIN, rain);
        resIdByCondition.put(SNOW, snow);
        resIdByCondition.put(SKY_CLEAR, clear);
        resIdByCondition.put(CLOUDS, clouds);
        resIdByCondition.put(MIST, mist);
        resIdByCondition.put(OTHER, other);
        resIdByCondition.put(STORM, R.string.storm);
        resIdByCondition.put(WINDY, R.string.windy);
        resIdByCondition.put(HAIL, R.string.hail);
        resIdByCondition.put(FOG, R.string.fog);
        resIdByCondition.put(FEW_CLOUDS, R.string.few_clouds);

        // Runs after the constants exist, so every constant gets a code entry automatically.
        for (WeatherCondition condition : values()) {
            conditionByCode.put(condition.code, condition);
        }
    }

    private int code;

    WeatherCondition(int code) {
        this.code = code;
    }

    /**
     * Never fails: null or unmapped conditions get the sky_clear string.
     */
    public static int getStringRes(WeatherCondition condition) {
        Integer key = resIdByCondition.get(condition);

        if (key == null) {
            return R.string.sky_clear;
        }

        return key;
    }

    /**
     * Codes run 1 to 13 and are not ordinals, e.g. RAIN is 3 with ordinal 2; unknown codes return
     * null.
     */
    public static WeatherCondition fromCode(int code) {
        return conditionByCode.get(code);
    }

    /**
     * The argument is a string resource id; ids outside the mapped set return null.
     */
    public static WeatherCondition fromResId(int code) {
        return conditionByResId.get(code);
    }

    public Integer getCode() {
        return this.code;
    }
}
