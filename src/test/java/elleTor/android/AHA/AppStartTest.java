/*
 * Checks what the app does when its process starts, before any screen, in two cases: a Wi-Fi
 * connection already reported to the phone, and none. Robolectric builds the application named in
 * each test's Config, so the Wi-Fi case runs a subclass that reports Wi-Fi first and then lets
 * AHAApplication start.
 */
package elleTor.android.AHA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app started by its host from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** The app on a phone that is on Wi-Fi when the process starts. */
	public static class OnWifi extends AHAApplication {
		@Override
		public void onCreate() {
			// No broadcast is sent, so the application has to read the connection from the phone's
			// state during its own onCreate, which is why this runs before super.onCreate().
			TestSupport.reportWifi(this, false);
			super.onCreate();
		}
	}

	@Test
	@Config(application = OnWifi.class)
	public void startedOnWifiStartsTheServiceAndShowsWifiOn() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AHASvc.class.getName(), started.getComponent().getClassName());
		assertTrue(AHAState.Instance.isWifiConnected);
		AHAActivity main = Robolectric.setupActivity(AHAActivity.class);
		assertEquals("Wifi On", ((TextView) main.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void startedOffWifiClearsTheFlagsAndShowsWifiOff() {
		// With nothing reported, no service start is queued, all three connection flags stay false
		// and the screen shows Wi-Fi off.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertFalse(AHAState.Instance.isWifiConnected);
		assertFalse(AHAState.Instance.networkValidated);
		assertFalse(AHAState.Instance.isInternetConnected);
		AHAActivity main = Robolectric.setupActivity(AHAActivity.class);
		assertEquals("Wifi Off", ((TextView) main.findViewById(R.id.textView1)).getText().toString());
	}
}
