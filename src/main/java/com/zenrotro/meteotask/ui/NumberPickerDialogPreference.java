/*
 * A dialog preference that stores one int chosen with a NumberPicker. The bounds come from styled
 * attributes, with 0 and 100 as fallbacks, and the value is persisted as an int. Opening the
 * dialog binds the bounds and the current value to the picker. On a positive close, the picked
 * value passes through the change listener before it is saved. Bounds and value survive recreation
 * through the SavedState parcel.
 */
package com.zenrotro.meteotask.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrotro.meteotask.R;

import attrs.NumberPickerAttrs;

import common.DialogPreferenceBase;

public class NumberPickerDialogPreference extends DialogPreferenceBase {
	private NumberPicker picker;
	
	/**
	 * Inclusive picker bounds; value is what getValue returns and what the dialog opens with.
	 */
	private int minValue;
	private int maxValue;
	private int value;
	
	public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}
	
	public NumberPickerDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}
	
	private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, NumberPickerAttrs.ATTRS, 0, 0);
        
        // index 1 holds the minimum, index 0 the maximum
        minValue = array.getInteger(1, 0);
        maxValue = array.getInteger(0, 100);
        array.recycle();
        
        // The layout must contain the np_title TextView and the number_picker view used in
        // onBindDialogView.
        setDialogLayoutResource(R.layout.number_picker_layout);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }
    
    public void setValue(int value) {
    	this.value = value;
    	
    	// Persists the value, then notifyChanged lets the preference screen refresh its display.
    	persistInt(value);
    	notifyChanged();
    }
    
    public int getValue() {
    	return value;
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray arr, int ind) {
    	// A default value missing from XML becomes 0.
    	return arr.getInt(ind, 0);
    }
    
    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);
    	
    	((TextView)view.findViewById(R.id.np_title)).setText(getDialogMessage());
    	
        picker = view.findViewById(R.id.number_picker);
        
        picker.setMaxValue(maxValue);
        picker.setMinValue(minValue);
        // NumberPicker keeps its value within the range, so a stored value outside it is shown at
        // the nearest bound.
        picker.setValue(value);
    }
    
    @Override
    protected void onDialogClosed(boolean status) {
    	super.onDialogClosed(status);
    	
    	// status is true only for the positive button. Cancelling leaves the stored value
    	// untouched.
    	if(status) {
    		int val = picker.getValue();
            // A change listener that returns false vetoes the change, and the old value stays.
            if (callChangeListener(val)) {
                setValue(val);
            }
        }
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        
        myState.minValue = minValue;
        myState.maxValue = maxValue;
        myState.value = value;
        
        return myState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; any other state, or null, goes straight to the
        // parent.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        
        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        
        minValue = myState.minValue;
        maxValue = myState.maxValue;
        value = myState.value;
    }
    
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // restore means a persisted value exists; 0 is used if it cannot be read. Otherwise the
        // XML default is adopted and written at once.
        if (restore)
            value = getPersistedInt(0);
        else {
            value = (Integer)defaultValue;
            persistInt(value);
        }
    }
    
    /**
     * The fields must be read in the same order they are written: min, max, value.
     */
    private static class SavedState extends BaseSavedState {
        int minValue;
        int maxValue;
        int value;
        
        public SavedState(Parcel source) {
            super(source);
            
            minValue = source.readInt();
            maxValue = source.readInt();
            value = source.readInt();
        }
        
        public SavedState(Parcelable superState) {
            super(superState);
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            
            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(value);
        }
        
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
