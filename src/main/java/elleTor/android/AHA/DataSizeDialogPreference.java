/*
 * Preference dialog that edits a size as a number plus a unit spinner and persists it as a byte
 * count string. onSetInitialValue turns the stored bytes back into the number and unit that
 * onBindDialogView shows. When the user confirms, onDialogClosed converts the entry back to bytes.
 */
package elleTor.android.AHA;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

public class DataSizeDialogPreference extends DialogPreference {
	public TextView tvDataSize;
	public Spinner spDataSizeSuffix;
	private String initialDataSize;
	private int initialDataSuffixIndex;
	
	public DataSizeDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.data_size_dailog);
		initialDataSize="";
		initialDataSuffixIndex=0;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);		
		tvDataSize=(TextView)view.findViewById(R.id.tvDataSize);
		spDataSizeSuffix=(Spinner)view.findViewById(R.id.spDataSizeSuffix);
		tvDataSize.setText(initialDataSize);
		spDataSizeSuffix.setSelection(initialDataSuffixIndex);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult){
			initialDataSize=tvDataSize.getText().toString();
			// Text that is not a number saves 0 and clears the field for the next opening.
			Long size=0L;
			try {
				size=Long.parseLong(initialDataSize);
			} catch (NumberFormatException e) {
				initialDataSize="";
			}
			initialDataSuffixIndex=spDataSizeSuffix.getSelectedItemPosition();
			
			// Index i multiplies by 1024 i+1 times, so index 0 counts as KB: 2 with index 1 stores
			// 2097152.
			for(int i=0;i<=initialDataSuffixIndex;i++)
				size=size*1024;
			persistString(size.toString());
		}
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		// Without a restored value, the default is used, or "0" if none is given.
		String size=defaultValue!=null?defaultValue.toString():"0";
		if(restorePersistedValue){
			size = getPersistedString("0");
		}
		
		if(size!="0"){
	        // This reverses onDialogClosed, with at most four divisions: 2097152 divides twice to
	        // 2, so n is 2 and the index is 1. Results are rounded, so 1536 shows as 2 at index 0.
	        double s=Double.parseDouble(size);
	       
	        int n=0;
	        while(s>=1024 && n<4){
	            s/=1024;
	            n++;
	        }
	        
	        initialDataSize= Long.valueOf(Math.round(s)).toString();
	        initialDataSuffixIndex=n>0?n-1:0;
		}
		super.onSetInitialValue(restorePersistedValue, defaultValue);
	}
}
