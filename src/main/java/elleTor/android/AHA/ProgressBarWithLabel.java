/*
 * Compound view that stacks a horizontal progress bar above a row of two small text labels, one
 * aligned left and one aligned right. The constructor builds all the child views with code. The
 * public setters only pass values on to the matching child, so the bar and labels can be changed
 * from outside without reaching into the layout.
 */
package elleTor.android.AHA;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressBarWithLabel extends LinearLayout {

	private ProgressBar pBar;
	private TextView tvLeftText;
	private TextView tvRightText;
	
	/**
	 * Shared by every instance; each child takes the next number, so ids never repeat within the
	 * process. For example, the first instance's children get 1, 2 and 3, and the second
	 * instance's get 4, 5 and 6.
	 */
	private static int childId = 1;

	public ProgressBarWithLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		
		// The view's own attrs are passed to each child, so attributes set on this view in XML are
		// also read by the bar and the text views.
		pBar = new ProgressBar(context, attrs,
				android.R.attr.progressBarStyleHorizontal);
		pBar.setId(childId ++);
		pBar.setIndeterminate(false);
		pBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.custom_progress_bar_horizontal));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		addView(pBar, params);

		LinearLayout subLayout = new LinearLayout(context, attrs);
		subLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		tvLeftText = new TextView(context, attrs);
		tvLeftText.setTextAppearance(context, R.style.Text_Small);
		tvLeftText.setId(childId ++);
		// Set after setTextAppearance, so this 12sp size overrides any size the style defines.
		tvLeftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 );
		tvLeftText.setGravity( Gravity.LEFT);
		// The left label wraps its content. The right label fills the remaining width and uses
		// right gravity, which pushes its text to the far edge.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		subLayout.addView(tvLeftText, params1);

		tvRightText = new TextView(context, attrs);
		tvRightText.setTextAppearance(context, R.style.Text_Small);
		tvRightText.setId(childId ++);
		tvRightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 );
		tvRightText.setGravity( Gravity.RIGHT);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		subLayout.addView(tvRightText, params2);

		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addView(subLayout, params3);

	}

	/**
	 * Progress is measured against this max. With setMax(200) and setProgress(50), the bar shows a
	 * quarter full.
	 */
	public void setMax(int max) {
		pBar.setMax(max);
	}
	
	public void setProgress(int progress)
	{
		pBar.setProgress(progress);
	}	
	
	public void setLeftText(String val)
	{
		tvLeftText.setText(val);
	}
	
	public void setRightText(String val)
	{
		tvRightText.setText(val);
	}

}
