/*
 * Shows five usage summaries in a list: today, yesterday, the last seven days, the span from the
 * date getCSD returns, and all time. A menu item starts a sync. The activity registers itself as
 * the loader's post-fetch listener on resume. A sync shows the progress bar, and afterFetch
 * reloads each summary's usage and redraws the list before hiding the bar. Tapping a summary opens
 * DetailedDataView with that summary's range and label.
 */
package elleTor.android.AHA;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Calendar;

public class AHAUsageSummaryActivity extends AHABaseActivityWithAd implements IAHAPostUsageFetchListener, AdapterView.OnItemClickListener{

    private ProgressBar _pBar;
    private ListView _lstViewDataPoints;
    private UsageDataPoint[] _dataPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoDisplayInterstitialAd=true;
        setContentView(R.layout.usage_summary);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        _pBar = (ProgressBar)findViewById(R.id.pB1);
        _lstViewDataPoints = (ListView)findViewById(R.id.lstViewDataPoints);
        _lstViewDataPoints.setOnItemClickListener(this);
        // The adapter is built synchronously, so the progress bar is shown and hidden within this
        // one call.
        showProgressBar(true);
        _lstViewDataPoints.setAdapter(new AHADataPointAdapter(this, getDataPoints()));
        showProgressBar(false);
    }

    private void showProgressBar(Boolean show){
        if (show){
            _pBar.setVisibility(View.VISIBLE);
            _lstViewDataPoints.setVisibility(View.GONE);
        }else{
            _pBar.setVisibility(View.GONE);
            _lstViewDataPoints.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Set again on each resume so the loader reports to this activity after another listener
        // replaced it.
        AHAUsageLoader.getInstance().setPostUsageFetchListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_usage_summary, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mnuItemSyncUsage:
                String username=AHAState.Instance.getUserId();
                // An empty user id skips the fetch and asks the user to set it; the date arguments
                // are passed empty.
                if(!username.equals("")) {
                    showProgressBar(true);
                    AHAUsageLoader.getInstance().fetchDataUsage(username, "", "");
                    showInterstitialAd();
                }else {
                    AHAApplication.ToastText("Please set hathway user id in settings first.", Toast.LENGTH_SHORT);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void afterFetch(Integer result) {
        // getDataPoints returns the existing array here, so the ranges keep the dates computed
        // when it was first built; each point then reloads with getUsage(true) before the list is
        // redrawn.
        getDataPoints();
        for(int i=0;i<_dataPoints.length;i++)
            _dataPoints[i].getUsage(true);
        ((BaseAdapter)_lstViewDataPoints.getAdapter()).notifyDataSetChanged();
        showProgressBar(false);
    }

    private UsageDataPoint[] getDataPoints() {
        if(_dataPoints==null) {
            String csd = AHAState.Instance.getCSD();
            _dataPoints = new UsageDataPoint[5];
            Calendar cal = Calendar.getInstance();
            String today = AHAUsageLoader.DateFormat.format(cal.getTime());
            _dataPoints[0]=new UsageDataPoint(today,today,"TODAY SO FAR");
            cal.add(Calendar.DATE, -1);
            String yesterday = AHAUsageLoader.DateFormat.format(cal.getTime());
            _dataPoints[1]=new UsageDataPoint(yesterday,yesterday,"YESTERDAY");
            // After subtracting 1 and then 5 days, weekStart is six days before today, so the week
            // spans seven days including today.
            cal.add(Calendar.DATE, -5);

            String weekStart= AHAUsageLoader.DateFormat.format(cal.getTime()) ;
            // yyyyMMdd strings compare in date order, so a start on or before the date from getCSD
            // is moved to that date.
            if(weekStart.compareTo(csd)<=0)
                weekStart=csd;
            _dataPoints[2]=new UsageDataPoint(weekStart,today,"THIS WEEK");
            _dataPoints[3]=new UsageDataPoint(csd,today,"THIS MONTH");
            _dataPoints[4]=new UsageDataPoint(null,today,"ALL TIME");
        }
        return _dataPoints;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only positions inside the array open the detail view; FLAG_ACTIVITY_SINGLE_TOP reuses a
        // DetailedDataView already on top rather than stacking another.
        if(id>=0 && position<_dataPoints.length) {
            UsageDataPoint u=_dataPoints[position];
            Intent intent = new Intent(this, DetailedDataView.class);
            intent.putExtra(DetailedDataView.DATA_POINT_FROM, u.getFrom());
            intent.putExtra(DetailedDataView.DATA_POINT_TO, u.getTo());
            intent.putExtra(DetailedDataView.DATA_POINT_LABEL, u.getLabel());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
}
