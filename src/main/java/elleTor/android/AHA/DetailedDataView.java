/*
 * Shows a two-column table of per-day usage for the date range named in the launching intent's
 * extras. onCreate reads the from, to and label strings and builds a UsageDataPoint. It calls
 * LoadData on that object and passes each returned day to addRow, which appends one TableRow to
 * the table. addRow relies on tbDataDetail and lparam, which onCreate sets before its loop runs.
 * If the intent carries no DATA_POINT_FROM extra, the title is left alone and the table stays
 * empty.
 */
package elleTor.android.AHA;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

public class DetailedDataView extends AHABaseActivityWithAd {

	private TableLayout tbDataDetail;
	private TableLayout.LayoutParams lparam;

	public final static String DATA_POINT_LABEL = "DATA_POINT_LABEL";
	public final static String DATA_POINT_FROM = "DATA_POINT_FROM";
	public final static String DATA_POINT_TO = "DATA_POINT_TO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.autoDisplayInterstitialAd = true;
		setContentView(R.layout.detailed_data_view);
		tbDataDetail = (TableLayout) findViewById(R.id.tbDataDetail);

		Intent datapointIntent = getIntent();
		// Only the from key is checked here; the to and label extras are read as given, so either
		// may be null.
		if (datapointIntent != null
				&& datapointIntent.hasExtra(DATA_POINT_FROM)) {
			Bundle bundle = datapointIntent.getExtras();
			String from = bundle.getString(DATA_POINT_FROM);
			String to = bundle.getString(DATA_POINT_TO);
			String lbl = bundle.getString(DATA_POINT_LABEL);

			UsageDataPoint u = new UsageDataPoint(from, to, lbl);
			List<DailyDataUsage> ds = u.LoadData();

			this.setTitle("Usage: " + lbl);

			lparam = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			int evenBackColor = getResources().getColor(
					R.color.table_even_row_background);
			int oddBackColor = getResources().getColor(
					R.color.table_odd_row_background);
			// Rows keep the order LoadData returns, which is newest day first, and their colours
			// alternate: index 0 gets the even colour, 1 the odd, 2 the even again.
			for (int i = 0; i < ds.size(); i++) {
				addRow(ds.get(i).getLabel(), ds.get(i).getFormatedTotal(),
						i % 2 == 0 ? evenBackColor : oddBackColor);
			}

		}
	}

	/**
	 * Needs lparam and tbDataDetail to be set already, so it can only be called after onCreate has
	 * reached this point.
	 */
	private void addRow(String date, String total, int backColor) {
		TableRow tr = new TableRow(this);

		tr.setLayoutParams(lparam);

		TextView tvDate = new TextView(this);
		tvDate.setText(date);
		tvDate.setBackgroundColor(backColor);
		tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// The padding on the two cells mirrors each other, 5 on the outer edge and 2 elsewhere, so
		// the date sits off the left border and the total off the right border.
		tvDate.setPadding(5, 2, 2, 2);
		tvDate.setGravity(Gravity.LEFT);
		tr.addView(tvDate);

		TextView tvTotal = new TextView(this);
		tvTotal.setText(total);
		tvTotal.setBackgroundColor(backColor);
		tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvTotal.setGravity(Gravity.RIGHT);
		tvTotal.setPadding(2, 2, 5, 2);
		tr.addView(tvTotal);

		tbDataDetail.addView(tr, lparam);
	}

}
