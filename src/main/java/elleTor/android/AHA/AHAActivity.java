/*
 * Drives the main screen, which shows wifi, network-validation and internet status, a
 * billing-cycle summary, and menu actions for sharing and settings. Status updates arrive through
 * the static MessageHandler: msg.what becomes the SetDisplay flag and msg.arg1 its detail. They
 * are drawn only while Instance is set, which happens in onCreate and onResume and is cleared in
 * onPause. onResume registers the activity as the usage loader's post-fetch listener and redraws
 * all three indicators. afterFetch rebuilds the cycle and data bars once a sync started by
 * syncUsage completes, and onNewIntent asks whether to remember a wifi network for automatic
 * authentication.
 */
package elleTor.android.AHA;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class AHAActivity extends AHABaseActivityWithAd implements IAHAPostUsageFetchListener
{
	/**
	 * Intent extra keys read by onNewIntent; both must be present before the prompt is shown.
	 */
	public static final String EXTRA_SSID = "SSID";
	public static final String EXTRA_NETWORK_ID = "NetworkId";
	
	/**
	 * Activity currently in the foreground, or null while paused, so handler messages that arrive
	 * while the screen is hidden are dropped.
	 */
	private static AHAActivity Instance;
	private static final int DarkGreenColor = Color.parseColor("#2F4F2F");
	
	/**
	 * Static handler that other components post status messages to; it runs on the thread that
	 * loaded this class.
	 */
	public static Handler MessageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(Instance!=null)
				Instance.SetDisplay(msg.what, msg.arg1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before the layout is built so handler messages can reach this activity from the
		// start.
		Instance = this;
		setContentView(R.layout.main);
		requestInterstitialAd();
		initAccountSummaryView();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A missing intent, a missing extra or an empty SSID leaves the screen unchanged.
		if(intent == null || 
				!intent.hasExtra(EXTRA_SSID) || 
				!intent.hasExtra(EXTRA_NETWORK_ID))
			return;
		final String ssid = intent.getExtras().getString(EXTRA_SSID);
		if(ssid == null || ssid.equals(""))
			return;

		final int netId = intent.getExtras().getInt(EXTRA_NETWORK_ID);
		new AlertDialog.
		Builder(this).
		setTitle("Add WiFi Network?").
		setMessage("Do want to automatic authenticate on "+ssid+" ?").
		setPositiveButton("Yes", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Yes stores the network as allowed, then reruns detection so the newly allowed
				// network is validated right away.
				AHAUsageDBHelper.getInstance().addWifiNW(netId, true);
				WifiStateMonitor.DetectWifiAndValidateNetwork();
				AHAApplication.ToastText("Added wifi network.", Toast.LENGTH_SHORT);
			}}).
		setNegativeButton("Never", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Never stores the network as not allowed and runs no detection.
				AHAUsageDBHelper.getInstance().addWifiNW(netId, false);
			}}).
		setIcon(android.R.drawable.ic_dialog_alert).
		show();
	}
	/**
	 * Opens the system chooser with a plain-text subject and body so the user picks the app to
	 * share through.
	 */
	private void share()
	{
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		  sharingIntent.setType("text/plain");
		  String shareSub = "Auto Hathway Authentication";
		  sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
		  String shareBody = "Try \"Auto Hathway Authentication\" application https://play.google.com/store/apps/details?id=elleTor.android.AHA";
		  sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		  startActivity(Intent.createChooser(sharingIntent, "Share AHA..."));
	}
	/**
	 * Fills the days bar and the data bar from the stored cycle dates and usage limit, then the
	 * last-sync label. Without a cycle start date both bars are left untouched, and a date that
	 * fails to parse skips only the days bar.
	 */
	private void initAccountSummaryView()
	{
		String CSD = AHAState.Instance.getCSD(); //cycle start date
		if(CSD != null)
		{
			Calendar cal = Calendar.getInstance();
			try 
			{
				ProgressBarWithLabel pBarDays = (ProgressBarWithLabel)findViewById(R.id.pBarDays);
				Date csd = AHAUsageLoader.DateFormat.parse(CSD);
				Date ced = AHAUsageLoader.DateFormat.parse(AHAState.Instance.getCED()); //cycle expiry date
				// The +1 counts the start day itself, so on the first day of the cycle prog is 1
				// rather than 0.
				int maxDays = AHAUsageLoader.getDateDiffInDays(ced, csd)+1;
				int prog = AHAUsageLoader.getDateDiffInDays(cal.getTime(), csd)+1;
				pBarDays.setMax(maxDays);
				pBarDays.setProgress(prog);
				// Integer arithmetic truncates: prog 10 of maxDays 30 gives 1000/30, shown as 33%.
				pBarDays.setLeftText((prog*100/maxDays)+"%");
				pBarDays.setRightText(prog+" of "+maxDays+" Days");
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
			
			// The data bar is drawn only for a positive limit, which also keeps the division below
			// from dividing by zero.
			if(AHAState.Instance.FUPLimit > 0)
			{
				String today = AHAUsageLoader.DateFormat.format(cal.getTime());
				// Usage over the range from the cycle start date to today; a null result leaves
				// the data bar as it is.
				DailyDataUsage u = new UsageDataPoint(CSD, today, "Utilised").getUsage();
				if(u!=null)
				{
					Long total = u.getTotal();
					// Percent of the limit as a double: a total of 150 against a limit of 1000
					// gives 15.0, shown as 15.0% and drawn as progress 15 of 100.
					double util = (total*100.0)/AHAState.Instance.FUPLimit;
					ProgressBarWithLabel pBarData = (ProgressBarWithLabel)findViewById(R.id.pBarData);
					pBarData.setMax(100);
					pBarData.setProgress((int)util);
					pBarData.setLeftText(String.format("%.1f",util)+"%");
					pBarData.setRightText(DailyDataUsage.formatSize(total)+"/"+DailyDataUsage.formatSize(AHAState.Instance.FUPLimit));
				}
			}

		}
		Date lastSyncAt = AHAState.Instance.getLastUsageSyncAt();
		String txt = "Usage Sync At: ";
		if(lastSyncAt!= null)
		{
			// Relative time down to minutes; anything older than a week is shown as a full date
			// and time instead.
			txt+=DateUtils.getRelativeDateTimeString(this, lastSyncAt.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,0);
			((TextView)findViewById(R.id.tvLastRefreshAt)).setText(txt);
		}
		else 
		{
			txt+="Never";
			((TextView)findViewById(R.id.tvLastRefreshAt)).setText(txt);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_options, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Share and settings are handled here and return true; any other item is passed to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;
		Intent i;
		switch (item.getItemId()) 
		{
        case R.id.mnuItemShare:
        	share();
            break;
        case R.id.mnuItemSettings:
			i = new Intent(this, AHAPreference.class);
        	startActivity(i);
            break;
        default:
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Cleared so handler messages are ignored while the activity is not visible.
		Instance = null;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Instance = this;
		// Registered on every resume so afterFetch refreshes this screen when a usage fetch
		// completes.
		AHAUsageLoader.getInstance().setPostUsageFetchListener(this);
		// 1: wifi connectivity, 2: network validation status, 3: internet connectivity
		SetDisplay(1, AHAState.Instance.isWifiConnected);
		SetDisplay(2, AHAState.Instance.networkValidated);
		SetDisplay(3, AHAState.Instance.isInternetConnected);
		// Rebuilt on resume so the bars and sync time pick up changes made while the screen was
		// away.
		initAccountSummaryView();
	}
	
	/**
	 * Reports the first condition that fails, in order: disabled, no wifi, network not validated,
	 * no internet. Only when all of them pass is the status message shown in green. Detection
	 * method 1 reports a denial, and any other method reports the modem as not detected.
	 */
	private void setStatusText()
	{
		TextView txtStatus = (TextView)findViewById(R.id.textView6);
		
		if(!AHAState.Instance.AHAEnabled)
		{
			txtStatus.setText("Auto Authentication is disabled!");
			txtStatus.setTextColor(Color.RED);
		}
		else if(!AHAState.Instance.isWifiConnected)
		{
			txtStatus.setText("Not connected to a WIFI network.");
			txtStatus.setTextColor(Color.RED);
		}
		else if(!AHAState.Instance.networkValidated)
		{
			if(AHAState.Instance.NWDetectionMethod == 1)
				txtStatus.setText("Authentication denied on this WiFi network");
			else 
				txtStatus.setText("Hathway modem not detected");
			txtStatus.setTextColor(Color.RED);
		}
		else if(!AHAState.Instance.isInternetConnected)
		{
			txtStatus.setText(AHAState.Instance.statusMsg);
			txtStatus.setTextColor(Color.RED);
		}
		else
		{
			txtStatus.setText(AHAState.Instance.statusMsg);
			txtStatus.setTextColor(DarkGreenColor);
		}
			
	}
	
	/**
	 * Maps true to detail 1 and false to detail 0.
	 */
	public void SetDisplay(int flag, Boolean val)
	{
		SetDisplay(flag, val?1:0);
	}
	/**
	 * Flags: 1 wifi connectivity, 2 network validation status, 3 internet connectivity,
	 * 6 network detection method (detail holds the method), 7 last poll time.
	 * Detection methods: 0 modem detection, 1 allowed network list, other skipped.
	 */
	public void SetDisplay(int flag, int detail)
	{
		// Only detail 1 counts as true. For flag 6 the detail is the detection method, so the icon
		// set below follows the validation state instead.
		final Boolean value = detail == 1;
		
		TextView txt;
		// Flag 7 ignores the detail and reads the last poll time from shared state.
		if(7 == flag)
		{
			txt = (TextView)findViewById(R.id.textView8);
			txt.setText("Last Poll Time: "+AHAState.Instance.lastPollTime.format("%H:%M:%S"));
			
		}
		else if(1 == flag)
		{
			// The status line is refreshed for flags 1, 2, 3 and 6, since each can change which
			// condition fails first.
			setStatusText();
			
			txt = (TextView)findViewById(R.id.textView1);
			txt.setText(value ? "Wifi On" : "Wifi Off");
			txt.setTextColor(value ? DarkGreenColor : Color.RED);
			txt.setCompoundDrawablesWithIntrinsicBounds(0, value? R.drawable.wifi_on : R.drawable.wifi_off, 0, 0);
		}
		else if (2 == flag 
				|| 6 == flag)
		{
			setStatusText();
			txt = (TextView)findViewById(R.id.textView2);
			if(2 == flag )
			{
				// For flag 2 the wording follows the stored detection method, and any method other
				// than 0 or 1 shows Skipped in green whatever the value.
				if(AHAState.Instance.NWDetectionMethod == 0)
				{
					txt.setText(value ? "Detected" : "Not Detected");
					txt.setTextColor(value ? DarkGreenColor : Color.RED);
				}
				else if(AHAState.Instance.NWDetectionMethod == 1)
				{
					txt.setText(value ? "Allowed" : "Denied");
					txt.setTextColor(value ? DarkGreenColor : Color.RED);
				}
				else
				{
					txt.setText("Skipped");
					txt.setTextColor(DarkGreenColor);
				}
			}
			else if (6 == flag)
			{
				// For flag 6 the detail selects the wording, while pass or fail comes from the
				// stored validation result.
				if(detail == 0)
				{
					txt.setText(AHAState.Instance.networkValidated ? "Detected" : "Not Detected");
					txt.setTextColor(AHAState.Instance.networkValidated ? DarkGreenColor : Color.RED);
				}
				else if(detail == 1)
				{
					txt.setText(AHAState.Instance.networkValidated ? "Allowed" : "Denied");
					txt.setTextColor(AHAState.Instance.networkValidated ? DarkGreenColor : Color.RED);
				}
				else
				{
					txt.setText("Skipped");
					txt.setTextColor(DarkGreenColor);
				}
					
			}
			
			// Example: flag 6 with detail 1 makes value true, but the icon still shows invalid
			// when networkValidated is false.
			txt.setCompoundDrawablesWithIntrinsicBounds(0, (6 == flag ? AHAState.Instance.networkValidated : value)? R.drawable.wifi_nw_valid : R.drawable.wifi_nw_invalid, 0, 0);
		}
		else if(3 == flag)
		{
			setStatusText();
			txt = (TextView)findViewById(R.id.textView3);
			txt.setText(value ? "On" : "Off");
			txt.setTextColor(value ? DarkGreenColor : Color.RED);
			txt.setCompoundDrawablesWithIntrinsicBounds(0, value? R.drawable.internet_on : R.drawable.internet_off, 0, 0);
			
			txt = (TextView)findViewById(R.id.textView5);
			// Shows Not Yet until a connection time has been recorded.
			txt.setText("Last Authentication Time: "+(AHAState.Instance.lastConnectedTime==null ? "Not Yet" : AHAState.Instance.lastConnectedTime.format("%H:%M:%S")));
		}
	}
	
	public void showUsage (View v)
	{
		// Opens the usage report page for the configured user id in AHAUsageActivity; with an
		// empty id it only shows a toast.
		if(!AHAState.Instance.getUserId().equals(""))
		{
			Intent i = new Intent(getApplicationContext(),	AHAUsageActivity.class);
			String uname = AHAState.Instance.getUserId();
			String url = "http://mqr.hathway.com/mqsweb/Reports/ServiceUsageReport.asp?USERNAME="+uname;
			i.putExtra(AHAUsageActivity.EXTRA_URL, 
					url
					);
			startActivity(i);
		}
		else
		{
			AHAApplication.ToastText("Please set hathway user id in settings first.", Toast.LENGTH_SHORT);
		}
	}
	
	public void showUsageSummary(View v)
	{
		startActivity(new Intent(this, AHAUsageSummaryActivity.class));
	}
	public void syncUsage(View v)
	{
		String username = AHAState.Instance.getUserId();
		if(username.equals(""))
		{
			AHAApplication.ToastText("Please set hathway user id in settings first.", Toast.LENGTH_SHORT);
		}
		else
		{
			// The result comes back through afterFetch, registered in onResume, with the two
			// remaining arguments passed as empty strings.
			AHAUsageLoader.getInstance().fetchDataUsage(username, "",  "");
			showInterstitialAd();
		}
	}

	@Override
	public void afterFetch(Integer result)
	{
		// Redraws the bars and sync time with the freshly fetched usage.
		initAccountSummaryView();
	}
}
