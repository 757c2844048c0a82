/*
 * Maps weather conditions to numeric codes and to string resource ids in both directions. Each
 * constant holds a code from 1 to 13, and three static maps built once in the static initializer
 * serve the lookups: resource id to condition, condition to resource id, and code to condition.
 * The code map is filled from values(), so a new constant gets a code lookup automatically,
 * whereas both resource maps need an explicit line per constant.
 */
package weather.request;

import com.zenrotro.meteotask.R;

import java.util.HashMap;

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
        conditionByResId.put(R.string.thunderstorm, THUNDERSTORM);
        conditionByResId.put(R.string.drizzle, DRIZZLE);
        conditionByResId.put(R.string.rain, RAIN);
        conditionByResId.put(R.string.snow, SNOW);
        conditionByResId.put(R.string.sky_clear, SKY_CLEAR);
        conditionByResId.put(R.string.clouds, CLOUDS);
        conditionByResId.put(R.string.mist, MIST);
        conditionByResId.put(R.string.other, OTHER);
        conditionByResId.put(R.string.storm, STORM);
        conditionByResId.put(R.string.windy, WINDY);
        conditionByResId.put(R.string.hail, HAIL);
        conditionByResId.put(R.string.fog, FOG);
        conditionByResId.put(R.string.few_clouds, FEW_CLOUDS);

        resIdByCondition.put(THUNDERSTORM, R.string.thunderstorm);
        resIdByCondition.put(DRIZZLE, R.string.drizzle);
        resIdByCondition.put(RAIN, R.string.rain);
        resIdByCondition.put(SNOW, R.string.snow);
        resIdByCondition.put(SKY_CLEAR, R.string.sky_clear);
        resIdByCondition.put(CLOUDS, R.string.clouds);
        resIdByCondition.put(MIST, R.string.mist);
        resIdByCondition.put(OTHER, R.string.other);
        resIdByCondition.put(STORM, R.string.storm);
        resIdByCondition.put(WINDY, R.string.windy);
        resIdByCondition.put(HAIL, R.string.hail);
        resIdByCondition.put(FOG, R.string.fog);
        resIdByCondition.put(FEW_CLOUDS, R.string.few_clouds);

        // Runs after all constants are constructed, so values() already holds every condition.
        for (WeatherCondition condition : values()) {
            conditionByCode.put(condition.code, condition);
        }
    }

    private int code;

    WeatherCondition(int code) {
        this.code = code;
    }

    /**
     * Falls back to the sky_clear string when the condition has no entry, including a null
     * argument.
     */
    public static int getStringRes(WeatherCondition condition) {
        Integer key = resIdByCondition.get(condition);

        if (key == null) {
            return R.string.sky_clear;
        }

        return key;
    }

    /**
     * Returns null for codes outside 1 to 13, e.g. 0 or 14.
     */
    public static WeatherCondition fromCode(int code) {
        return conditionByCode.get(code);
    }

    /**
     * Returns null when the resource id is not one of the thirteen mapped strings.
     */
    public static WeatherCondition fromResId(int resId) {
        return conditionByResId.get(resId);
    }

    /**
     * Boxes the stored int code.
     */
    public Integer getCode() {
        return this.code;
    }
}
