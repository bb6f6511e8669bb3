/*
 * Runs AHASvc for one poll against ProviderStandIn and reads the outcome from the main screen's
 * text views. The user id and password are stored the way the settings screen stores them. Each
 * test first resets the app's static state and reports a Wi-Fi connection with its broadcast, then
 * sets up AHAActivity. The status-line test skips the service: it writes AHAState fields and posts
 * the three flag messages to AHAActivity.MessageHandler itself.
 */
package elleTor.android.AHA;

import static org.junit.Assert.assertEquals;

import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ProviderStandIn;

/** Auto authentication against the provider stand-in, the main screen's status. */
@RunWith(RobolectricTestRunner.class)
public class AuthAndStatusTest {

	private ProviderStandIn standIn;
	private AHAActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		TestSupport.reportWifi(RuntimeEnvironment.getApplication(), true);
		main = Robolectric.setupActivity(AHAActivity.class);
	}

	@After
	public void tearDown() {
		// Null when a test never started one or stopped it itself, as failuresBecomeTheStatus does
		// before its network-failure step.
		if (standIn != null)
			standIn.stop();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void runWith(String user, String password) throws Exception {
		TestSupport.settings(R.string.prefUserIdKey, user, R.string.prefPasswordKey, password);
		TestSupport.runServiceOnce();
	}

	@Test
	public void theRightPairLogsTheLineInAndTheScreenShowsInternetOn() throws Exception {
		standIn = TestSupport.standIn(true, true);
		// A fixed clock, so the expected time is one known value; the poll time and the
		// authentication time must both show this same HH:mm:ss.
		long now = 1796000000000L;
		SystemClock.setCurrentTimeMillis(now);
		String time = new SimpleDateFormat("HH:mm:ss").format(new Date(now));
		runWith("alice", "alice-pass");
		assertEquals("On", text(R.id.textView3));
		assertEquals("Connected to Internet", text(R.id.textView6));
		assertEquals("Last Poll Time: " + time, text(R.id.textView8));
		assertEquals("Last Authentication Time: " + time, text(R.id.textView5));
	}

	@Test
	public void failuresBecomeTheStatus() throws Exception {
		// Marks the reported network as enabled in the database before any of the polls below.
		AHAUsageDBHelper.getInstance().addWifiNW(TestSupport.NETWORK_ID, true);
		standIn = TestSupport.standIn(true, true);
		runWith("alice", "wrong");
		assertEquals("Invalid password.", text(R.id.textView6));
		assertEquals("Off", text(R.id.textView3));

		standIn.stop();
		// A new instance with portalUp false turns the same right pair into the server-failure
		// status.
		standIn = TestSupport.standIn(true, false);
		runWith("alice", "alice-pass");
		assertEquals("Hathway server failure.", text(R.id.textView6));

		standIn.stop();
		// Nothing listens on the proxy port any more, so the poll fails to connect and the status
		// becomes the network-failure text.
		standIn = null;
		runWith("alice", "alice-pass");
		assertEquals("Hathway network failure.", text(R.id.textView6));

		// Empty strings count as an undefined user id and password.
		runWith("", "");
		assertEquals("Hathway user id or password not defined", text(R.id.textView6));
	}

	@Test
	public void aLineAlreadyOnlineIsNotLoggedInAgain() throws Exception {
		AHAUsageDBHelper.getInstance().addWifiNW(TestSupport.NETWORK_ID, true);
		standIn = TestSupport.standIn(true, true);
		// Another account logs the line in directly before the service runs. The status then shows
		// connected even though the service holds a wrong password, so the service makes no login
		// of its own.
		Jsoup.connect("http://" + ProviderStandIn.PORTAL + "/bsp/login.do").data("username", "bob", "password", "bob-pass").post();
		runWith("alice", "wrong");
		assertEquals("Connected to Internet", text(R.id.textView6));
		assertEquals("On", text(R.id.textView3));
	}

	/**
	 * show sets the AHAState fields that the status line reads. It then posts messages 1, 2 and 3,
	 * carrying the Wi-Fi, validated and online flags as arg1 (1 or 0). Idling the main looper lets
	 * the handler redraw.
	 */
	private void show(boolean enabled, boolean wifi, boolean validated, boolean online, int method) {
		AHAState s = AHAState.Instance;
		s.AHAEnabled = enabled;
		s.isWifiConnected = wifi;
		s.networkValidated = validated;
		s.isInternetConnected = online;
		s.NWDetectionMethod = method;
		s.statusMsg = "the status";
		for (int flag = 1; flag <= 3; flag++)
			Message.obtain(AHAActivity.MessageHandler, flag, (flag == 1 ? wifi : flag == 2 ? validated : online) ? 1 : 0, 0).sendToTarget();
		TestSupport.idle();
	}

	@Test
	public void theStatusLineShowsTheFirstUnmetCondition() {
		// The status line shows the first unmet condition, checked in this order: disabled comes
		// first, even when every flag is true; then no Wi-Fi; then not validated.
		show(false, true, true, true, 1);
		assertEquals("Auto Authentication is disabled!", text(R.id.textView6));
		show(true, false, false, false, 1);
		assertEquals("Not connected to a WIFI network.", text(R.id.textView6));
		assertEquals("Wifi Off", text(R.id.textView1));
		// When the network is not validated, the text depends on NWDetectionMethod: method 1 gives
		// the denied text and Denied, method 0 the modem-not-detected text and Not Detected.
		show(true, true, false, false, 1);
		assertEquals("Authentication denied on this WiFi network", text(R.id.textView6));
		assertEquals("Wifi On", text(R.id.textView1));
		assertEquals("Denied", text(R.id.textView2));
		show(true, true, false, false, 0);
		assertEquals("Hathway modem not detected", text(R.id.textView6));
		assertEquals("Not Detected", text(R.id.textView2));
		// Once every condition except online holds, statusMsg itself is shown. Its colour is
		// 0xffff0000 while offline and 0xff2f4f2f once online.
		show(true, true, true, false, 0);
		assertEquals("the status", text(R.id.textView6));
		assertEquals(0xffff0000, ((TextView) main.findViewById(R.id.textView6)).getCurrentTextColor());
		assertEquals("Detected", text(R.id.textView2));
		assertEquals("Off", text(R.id.textView3));
		// Method 2 shows Skipped on the detection line; method 1 with a validated network shows
		// Allowed.
		show(true, true, true, true, 2);
		assertEquals("the status", text(R.id.textView6));
		assertEquals(0xff2f4f2f, ((TextView) main.findViewById(R.id.textView6)).getCurrentTextColor());
		assertEquals("Skipped", text(R.id.textView2));
		assertEquals("On", text(R.id.textView3));
		show(true, true, true, true, 1);
		assertEquals("Allowed", text(R.id.textView2));
	}
}
