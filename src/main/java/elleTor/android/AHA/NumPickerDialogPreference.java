/*
 * Dialog preference for picking a day of the month from 1 to 31; it stores the choice as a string.
 * onSetInitialValue loads the stored or default value into initialSelectedNumValue.
 * onBindDialogView seeds the picker and the preview line from that value. onValueChange refreshes
 * the preview as the user scrolls. onDialogClosed saves the picker's value only when the dialog is
 * confirmed.
 */
package elleTor.android.AHA;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class NumPickerDialogPreference extends DialogPreference implements
		NumberPicker.OnValueChangeListener {

	public NumberPicker numPicker;
	public TextView tvPreviewCycle;

	/**
	 * Starts at 1 so the picker has a value inside its range even when nothing has been stored or
	 * supplied.
	 */
	private Integer initialSelectedNumValue;

	public NumPickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.num_picker_dailog);

		initialSelectedNumValue = 1;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		numPicker = (NumberPicker) view.findViewById(R.id.numPicker);
		tvPreviewCycle = (TextView) view.findViewById(R.id.tvPreviewCycle);

		// The range is fixed at 1 to 31; a stored value outside it is handed to the picker as is.
		numPicker.setMinValue(1);
		numPicker.setMaxValue(31);
		numPicker.setValue(this.initialSelectedNumValue);

		// The preview is filled before the listener is attached, so it shows the starting value
		// without waiting for a scroll.
		setPreviewPeriod(this.initialSelectedNumValue);

		numPicker.setOnValueChangedListener(this);

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) 
		{
		  // Only a confirmed dialog changes the value; a cancelled one keeps the earlier value,
		  // which the next opening shows again.
		  this.initialSelectedNumValue = numPicker.getValue()	;
		  this.persistString(this.initialSelectedNumValue.toString());	 	
		}
		
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String value;

		if (defaultValue != null)
			value = defaultValue.toString();
		else
			value = "0";

		// When restoring, the persisted string replaces the default, with "0" as the fallback. For
		// example, a stored "15" becomes 15, and the picker opens at 15.
		if (restoreValue)
			value = this.getPersistedString("0");

		if (value != "0")
			this.initialSelectedNumValue = Integer.parseInt(value);

		super.onSetInitialValue(restoreValue, defaultValue);
	}

	private void setPreviewPeriod(Integer value) {
		// Null until the dialog view has been bound, so the preview is skipped if this runs before
		// the dialog opens.
		if (tvPreviewCycle != null)
			tvPreviewCycle.setText("Data cycle starts on " + value
					+ " of every month");
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		setPreviewPeriod(newVal);
	}
}
