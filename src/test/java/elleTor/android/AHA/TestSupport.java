package elleTor.android.AHA;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the phone does around the app, for the tests and the start. */
public final class TestSupport {

	public static final String SSID = "HomeNet";
	public static final int NETWORK_ID = 7;

	private TestSupport() {
	}

	/**
	 * Reports a connected Wi-Fi network as the phone does: connectivity and the Wi-Fi connection
	 * info, and, when broadcast is set, the STATE_CHANGE broadcast.
	 */
	public static NetworkInfo reportWifi(Context context, boolean broadcast) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ni);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(SSID);
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setNetworkId(NETWORK_ID);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		if (broadcast)
			context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		return ni;
	}
}
