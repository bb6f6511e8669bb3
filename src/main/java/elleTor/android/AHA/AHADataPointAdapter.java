/*
 * Draws one list row per usage data point, reusing a recycled row view when the list passes one
 * and inflating a new one otherwise. Each row shows the label, the date range and the formatted
 * download, upload and total. The download and upload fields split the row width in proportion to
 * their share of the total.
 */
package elleTor.android.AHA;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adapter showing the download, upload and total usage of each {@link UsageDataPoint}.
 */
public class AHADataPointAdapter extends BaseAdapter
{
	private LayoutInflater _inflater;
	private Activity _activity;
	private UsageDataPoint[] _dataPoints; 

	public AHADataPointAdapter(final Activity activity, final UsageDataPoint[] dataPoints) 
	{
		_activity = activity;
		_dataPoints = dataPoints;
	}

	@Override
	public View getView(final int index, View view, final ViewGroup container) 
	{
		// The inflater is fetched from the activity on first use and kept for later rows.
		if (_inflater == null)
			_inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(view == null)
			view = _inflater.inflate(R.layout.data_point_layout, container, false);
		DailyDataUsage u = _dataPoints[index].getUsage();
		((TextView)view.findViewById(R.id.tvTitle)).setText(u.getLabel());
		((TextView)view.findViewById(R.id.tvDateRange)).setText(_dataPoints[index].getDateRange());
		
		// share of upload in the total, used to size the download/upload bars
		float weight = u.getTotal() > 0 ? ((float)u.getUpload())/u.getTotal() : 0; 
		TextView tv = ((TextView)view.findViewById(R.id.tvDownload));
		// The weights sum to 1: an upload of 25 in a total of 100 gives weight 0.25, so the
		// download takes 0.75 of the width. A zero total gives the download the whole row.
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1-weight));
		tv.setText(u.getFormatedDownload());

		tv = ((TextView)view.findViewById(R.id.tvUpload));
		tv.setText(u.getFormatedUpload());
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
		
		((TextView)view.findViewById(R.id.tvDateRange)).setText(_dataPoints[index].getDateRange());
		((TextView)view.findViewById(R.id.tvTotalUsage)).setText(u.getFormatedTotal());
		return view;
	}

	@Override
	public int getCount() 
	{
		// The row count equals the array length, and getItem and getView index straight into it.
		return _dataPoints.length;
	}

	@Override
	public Object getItem(final int id) 
	{
		return _dataPoints[id];
	}

	@Override
	public long getItemId(final int id) 
	{
		// Rows have no stable ids; every item reports 0.
		return 0;
	}
}
