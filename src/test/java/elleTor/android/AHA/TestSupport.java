package elleTor.android.AHA;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.ProviderStandIn;

/** What the phone and the user do around the app, for the tests and the start. */
public final class TestSupport {

	public static final String SSID = "HomeNet";
	public static final int NETWORK_ID = 1;

	private TestSupport() {
	}

	/**
	 * Robolectric makes a new application for every test but keeps the app's static state: the
	 * settings and flags are loaded anew and the database helper is made again for the new one.
	 */
	public static void resetApp() throws Exception {
		Field db = AHAUsageDBHelper.class.getDeclaredField("Instance");
		db.setAccessible(true);
		db.set(null, null);
		AHAState s = AHAState.Instance;
		s.LoadSettings(null, "");
		s.isWifiConnected = s.networkValidated = s.isInternetConnected = false;
		s.statusMsg = "Not connected";
	}

	/** The provider stand-in on the proxy port that every test JVM is given. */
	public static ProviderStandIn standIn(boolean modem, boolean portalUp) throws Exception {
		return new ProviderStandIn(Path.of("stubs/provider/accounts.txt"), modem, portalUp)
				.start(Integer.getInteger("http.proxyPort"));
	}

	/** Stores settings as the settings screen does: key resource, value, in pairs. */
	public static void settings(Object... pairs) {
		Context c = RuntimeEnvironment.getApplication();
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
		for (int i = 0; i < pairs.length; i += 2) {
			String key = c.getString((Integer) pairs[i]);
			if (pairs[i + 1] instanceof Boolean)
				e.putBoolean(key, (Boolean) pairs[i + 1]);
			else
				e.putString(key, String.valueOf(pairs[i + 1]));
		}
		e.commit();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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

	/**
	 * Runs AHASvc as Android does for one start: the service is created and its onHandleIntent runs
	 * on a worker thread up to the end of its first poll; the loop is then let end, and the main
	 * looper delivers what the service posted.
	 */
	public static void runServiceOnce() throws Exception {
		final AHASvc svc = Robolectric.buildService(AHASvc.class).create().get();
		Thread worker = new Thread(() -> svc.onHandleIntent(new Intent()));
		AHAState.Instance.IdleInterval = 600000;
		worker.start();
		for (int waited = 0; worker.isAlive() && !Arrays.toString(worker.getStackTrace()).contains("Thread.sleep"); waited++) {
			assertTrue("the service's first poll ends", waited < 1500);
			Thread.sleep(20);
		}
		Boolean enabled = AHAState.Instance.AHAEnabled;
		AHAState.Instance.AHAEnabled = false;
		worker.interrupt();
		worker.join();
		AHAState.Instance.AHAEnabled = enabled;
		idle();
	}
}
