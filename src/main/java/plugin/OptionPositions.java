package plugin;

import android.widget.ArrayAdapter;

/**
 * One spinner choice: the label it shows and the value stored for it.
 */
public class OptionPositions {
    private final String label;
    private final int value;

    public OptionPositions(String label, int value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Position of the first choice holding value; 0, the first choice, when none does.
     */
    public static int findPosition(ArrayAdapter<OptionPositions> adapter, int value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).value == value)
                return i;
        }
        return 0;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
