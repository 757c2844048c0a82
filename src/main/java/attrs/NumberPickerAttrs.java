package attrs;

public final class NumberPickerAttrs {
    /** The attributes NumberPickerDialogPreference reads: index 0 the maximum, index 1 the minimum. */
    public static final int[] ATTRS = { android.R.attr.max, android.R.attr.min };
}
