/*
 * A shared abstract base for dialog-backed preferences; both constructors only pass the inflation
 * attributes, and an optional default style, to DialogPreference.
 */
package common;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public abstract class DialogPreferenceBase extends DialogPreference {
    public DialogPreferenceBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogPreferenceBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
