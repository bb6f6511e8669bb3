/*
 * Keeps the shared AHAState flags and the AHASvc service in step with the device's Wi-Fi state.
 * onReceive handles system Wi-Fi broadcasts: it starts the service when a network connects, and
 * clears the connection flags and stops the service when Wi-Fi goes down. ValidateNetwork decides
 * whether the current network counts, based on AHAState.Instance.NWDetectionMethod, a per-network
 * database entry and an HTTP probe for a modem. wifiNetworkAllowedChanged and
 * DetectWifiAndValidateNetwork let other code re-run this after the user changes a network's
 * setting.
 */
package elleTor.android.AHA;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;

public class WifiStateMonitor extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.d("WifiStateMonitor.onReceive: Action is " + action );
		// Turning the Wi-Fi radio off clears all three flags at once, whether or not AHA is
		// enabled; network-level changes below are ignored while AHAEnabled is false.
		if ( action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) )
		{
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			Logger.d("WifiStateMonitor.onReceive: WifiState is " + wifiState );
			if ( wifiState == WifiManager.WIFI_STATE_DISABLED )
			{
				AHAState.Instance.SetState(false , AHAState.StateParam.WifiConnected );
				AHAState.Instance.SetState(false , AHAState.StateParam.IsNetworkDetectionValidated );
				AHAState.Instance.SetState(false , AHAState.StateParam.IsInternetConnected );
				AHAApplication.AppContext.stopService(new Intent(AHAApplication.AppContext, AHASvc.class));
			}
		}
		else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) )
		{
			if ( AHAState.Instance.AHAEnabled )
			{
				NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if ( ni != null )
				{
					NetworkInfo.State state = ni.getState();
					Logger.i("WifiStateMonitor.onReceive: Networkinfo.state = " + state.toString());
					// A connection sets only WifiConnected; the validation and internet flags keep
					// whatever value they had until something else updates them.
					if ( state == NetworkInfo.State.CONNECTED )
					{
						AHAState.Instance.SetState(true , AHAState.StateParam.WifiConnected );
						AHAApplication.AppContext.startService(new Intent(AHAApplication.AppContext, AHASvc.class));
					}
					else if ( state == NetworkInfo.State.DISCONNECTED)
					{
						AHAState.Instance.SetState(false , AHAState.StateParam.WifiConnected );
						AHAState.Instance.SetState(false , AHAState.StateParam.IsNetworkDetectionValidated );
						AHAState.Instance.SetState(false , AHAState.StateParam.IsInternetConnected );
						AHAApplication.AppContext.stopService(new Intent(AHAApplication.AppContext, AHASvc.class));
					}
				}
			}
		}
	}

	/**
	 * Acts only in detection mode 1 and only when nwId is the network the device is connected to
	 * now. Clearing the flags and stopping the service comes first, so that allowing the network
	 * (value true) restarts from a clean state through DetectWifiAndValidateNetwork.
	 */
	public static  void wifiNetworkAllowedChanged(int nwId, Boolean value)
	{
		if (AHAState.Instance.NWDetectionMethod == 1) {
			WifiManager wifiMgr = (WifiManager) AHAApplication.AppContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifi = wifiMgr.getConnectionInfo();
			if ( (wifi != null) && (nwId == wifi.getNetworkId()) )
			{
				AHAState.Instance.SetState(false , AHAState.StateParam.IsNetworkDetectionValidated );
				AHAState.Instance.SetState(false , AHAState.StateParam.IsInternetConnected );
				AHAApplication.AppContext.stopService(new Intent(AHAApplication.AppContext, AHASvc.class));
				if ( value )
				{
					DetectWifiAndValidateNetwork();
				}
			}
		}
	}

	/**
	 * Mode 1 looks the network up by id in AHAUsageDBHelper and runs the probe only when no entry
	 * exists; mode 0 probes every time; any other mode allows every network. A null connection
	 * info in mode 1 leaves the result false.
	 */
	public static Boolean ValidateNetwork()
	{
		Boolean nwAllowed = false;
		if ( AHAState.Instance.NWDetectionMethod == 1)
		{
			WifiManager wifiMgr = (WifiManager) AHAApplication.AppContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifi = wifiMgr.getConnectionInfo();
			if ( wifi != null )
			{
				nwAllowed = AHAUsageDBHelper.getInstance().getNWEnabled(wifi.getNetworkId());
				// If db does not have an entry for this network do a detect
				if ( nwAllowed == null )
				{
					// A found modem is stored as allowed, so later calls for this network skip the
					// probe. When no modem is found, nothing is stored, so each later validation
					// probes again and re-posts the prompt.
					if ( DetectHathwayModem() )
					{
						AHAUsageDBHelper.getInstance().addWifiNW(wifi.getNetworkId(), true);
						nwAllowed = true;
					}
					else
					{
						Intent notificationIntent = new Intent(AHAApplication.AppContext, AHAActivity.class);
						notificationIntent.putExtra(AHAActivity.EXTRA_SSID, wifi.getSSID());
						notificationIntent.putExtra(AHAActivity.EXTRA_NETWORK_ID, wifi.getNetworkId());
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// Request code 0 with FLAG_UPDATE_CURRENT means one PendingIntent is
						// shared, and its SSID and network-id extras are replaced by the latest
						// network.
						PendingIntent i = PendingIntent.getActivity(AHAApplication.AppContext,
								0 ,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(AHAApplication.AppContext)
										.setSmallIcon(R.drawable.ic_launcher)
										.setContentTitle("AHA WiFi N/W detected")
										.setContentText("Enable AHA for " + wifi.getSSID() + " ?");
						mBuilder.setContentIntent(i);
						Notification notification = mBuilder.build();
						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						notification.defaults |= Notification.DEFAULT_LIGHTS;
						notification.defaults |= Notification.DEFAULT_VIBRATE;
						notification.defaults |= Notification.DEFAULT_SOUND;
						NotificationManager mNotificationManager =
								(NotificationManager) AHAApplication.AppContext.getSystemService(Context.NOTIFICATION_SERVICE);
						// The fixed id 1 makes a new prompt replace any earlier one instead of
						// stacking up. The network counts as not allowed until the user answers.
						mNotificationManager.notify(1, notification);
						nwAllowed = false;
					}
				}
			}
		}
		else if ( AHAState.Instance.NWDetectionMethod == 0)
		{
			nwAllowed = DetectHathwayModem();
		}
		else
		{
			nwAllowed = true;
		}

		return nwAllowed;
	}

	private static Boolean DetectHathwayModem() {
		Logger.i("WifiStateMonitor.DetectHathwayModem: In Detect Hathway Modem" );
		HttpURLConnection urlConnection = null;
		URL url;
		Boolean detected = false;
		try {
			url = new URL("http://192.168.100.1/");
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setConnectTimeout(AHASvc.ConnectionTimeout);
			urlConnection.setReadTimeout(AHASvc.ReadTimeout);
			urlConnection.setRequestMethod("GET");
			int status = urlConnection.getResponseCode();
			// A 401 still counts as found, since a login-protected page shows a device answered at
			// that address.
			if ( ( status == HttpURLConnection.HTTP_OK ) || ( status == HttpURLConnection.HTTP_UNAUTHORIZED ) )
			{
				detected = true;
			}
			else
			{
				detected = false;
				Logger.i( "WifiStateMonitor.DetectHathwayModem: Modem detection failed ( " + status + ")");
			}
			// Setting the field to null after disconnecting stops the finally block from
			// disconnecting a second time. On an exception, detected keeps its initial false.
			urlConnection.disconnect();
			urlConnection = null;
		} catch (Exception e) {
			Logger.e("WifiStateMonitor.DetectHathwayModem: "+e.getMessage(), e);
		}
		finally
		{
			try
			{
				if ( urlConnection != null )
				{
					urlConnection.disconnect();
				}
			}catch (Exception e) {
				Logger.e("WifiStateMonitor.DetectHathwayModem: "+e.getMessage(), e);
			}
		}
		Logger.i( "WifiStateMonitor.DetectHathwayModem: " + ( detected ? "Modem detected" : "Modem not found") );
		return detected;
	}

	/**
	 * Checks the active network rather than the current Wi-Fi connection info, so a phone on
	 * mobile data gets its flags cleared. It does not stop a service that is already running.
	 */
	public static void DetectWifiAndValidateNetwork() {
		ConnectivityManager connMgr =
				(ConnectivityManager) AHAApplication.AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if ( ( networkInfo != null ) && ( networkInfo.getType() == ConnectivityManager.TYPE_WIFI ) )
		{
			AHAState.Instance.SetState(true , AHAState.StateParam.WifiConnected );
			AHAApplication.AppContext.startService(new Intent(AHAApplication.AppContext, AHASvc.class));
		}
		else
		{
			AHAState.Instance.SetState(false , AHAState.StateParam.WifiConnected );
			AHAState.Instance.SetState(false , AHAState.StateParam.IsNetworkDetectionValidated );
			AHAState.Instance.SetState(false , AHAState.StateParam.IsInternetConnected );
		}
	}
}
