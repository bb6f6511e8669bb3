/*
 * Drives the app's Wi-Fi receiver, its network validation and its network prompt under
 * Robolectric, checking the shared AHAState.Instance flags, services started or stopped, stored
 * network choices, the notification and dialogs. Each test starts from TestSupport.resetApp in
 * setUp, and tests that need the provider's HTTP answers start a ProviderStandIn, which tearDown
 * stops. Wi-Fi changes are sent as broadcasts, each followed by TestSupport.idle so the receivers
 * have run before anything is asserted. Validation is tested by calling
 * WifiStateMonitor.ValidateNetwork directly, and the prompt by building AHAActivity and handing it
 * an intent with the SSID and network id extras.
 */
package elleTor.android.AHA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.ProviderStandIn;

/** Wi-Fi events, network validation by detection method, the network prompt. */
@RunWith(RobolectricTestRunner.class)
public class WifiAndValidationTest {

	private Application app;
	private ShadowApplication shadowApp;
	private ProviderStandIn standIn;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		// Clearing here means getNextStartedService in a test sees only services started after
		// setup.
		shadowApp.clearStartedServices();
	}

	@After
	public void tearDown() {
		// standIn stays null in tests that never start one, so this check lets tearDown run after
		// every test.
		if (standIn != null)
			standIn.stop();
	}

	private void startStandIn(boolean modem) throws Exception {
		tearDown();
		standIn = TestSupport.standIn(modem, true);
	}

	private static void assertFlagsCleared() {
		assertFalse(AHAState.Instance.isWifiConnected);
		assertFalse(AHAState.Instance.networkValidated);
		assertFalse(AHAState.Instance.isInternetConnected);
	}

	private void broadcastState(NetworkInfo.State state) {
		// Builds a Wi-Fi NetworkInfo in the given state for the network-state broadcast; the idle
		// call below runs the receivers before this method returns.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		TestSupport.idle();
	}

	@Test
	public void wifiEventsSetFlagsAndStartOrStopTheService() {
		TestSupport.reportWifi(app, true);
		TestSupport.idle();
		assertTrue(AHAState.Instance.isWifiConnected);
		assertEquals(AHASvc.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

		// Both flags are set by hand so the disconnect below is shown to clear all three flags,
		// not only isWifiConnected.
		AHAState.Instance.networkValidated = AHAState.Instance.isInternetConnected = true;
		broadcastState(NetworkInfo.State.DISCONNECTED);
		assertFlagsCleared();
		assertEquals(AHASvc.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

		broadcastState(NetworkInfo.State.CONNECTED);
		// After reconnecting, the flags are set again and started services cleared, so the
		// Wi-Fi-disabled broadcast is shown to clear the flags and stop the service on its own.
		AHAState.Instance.networkValidated = AHAState.Instance.isInternetConnected = true;
		shadowApp.clearStartedServices();
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		TestSupport.idle();
		assertFlagsCleared();
		assertNotNull(shadowApp.getNextStoppedService());
	}

	@Test
	public void connectAndDisconnectAreIgnoredWhileAutoAuthenticationIsOff() {
		TestSupport.settings(R.string.prefAutoAuthenticateKey, false);
		shadowApp.clearStartedServices();
		broadcastState(NetworkInfo.State.CONNECTED);
		assertFalse(AHAState.Instance.isWifiConnected);
		assertNull(shadowApp.getNextStartedService());

		// Setting the flag by hand shows that, with auto-authentication off, a disconnect leaves
		// it set, just as the connect above left it unset and started no service.
		AHAState.Instance.isWifiConnected = true;
		broadcastState(NetworkInfo.State.DISCONNECTED);
		assertTrue(AHAState.Instance.isWifiConnected);
	}

	@Test
	public void theServiceValidatesAnUnknownNetworkByItsModemAndStoresIt() throws Exception {
		startStandIn(true);
		TestSupport.reportWifi(app, true);
		TestSupport.runServiceOnce();
		assertTrue(AHAState.Instance.networkValidated);
		assertEquals(Boolean.TRUE, AHAUsageDBHelper.getInstance().getNWEnabled(TestSupport.NETWORK_ID));
	}

	@Test
	public void modemDetectionFindsTheModemOnlyWhenItAnswers() throws Exception {
		AHAState.Instance.NWDetectionMethod = 0;
		startStandIn(true);
		assertTrue(WifiStateMonitor.ValidateNetwork());
		startStandIn(false);
		assertFalse(WifiStateMonitor.ValidateNetwork());
		tearDown();
		assertFalse(WifiStateMonitor.ValidateNetwork());
	}

	@Test
	public void allowedListUsesTheStoredChoiceBeforeProbing() throws Exception {
		TestSupport.reportWifi(app, false);
		startStandIn(false);
		// The stored choice decides before any probe: allowed passes with no modem, and the denied
		// choice below fails even with a modem answering.
		AHAUsageDBHelper.getInstance().addWifiNW(TestSupport.NETWORK_ID, true);
		assertTrue(WifiStateMonitor.ValidateNetwork());
		startStandIn(true);
		AHAUsageDBHelper.getInstance().addWifiNW(TestSupport.NETWORK_ID, false);
		assertFalse(WifiStateMonitor.ValidateNetwork());
	}

	@Test
	public void anUnknownNetworkWithoutModemIsPromptedAndNotStored() throws Exception {
		TestSupport.reportWifi(app, false);
		startStandIn(false);
		assertFalse(WifiStateMonitor.ValidateNetwork());
		assertNull(AHAUsageDBHelper.getInstance().getNWEnabled(TestSupport.NETWORK_ID));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("AHA WiFi N/W detected", shadowOf(n).getContentTitle().toString());
		Intent prompt = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AHAActivity.class.getName(), prompt.getComponent().getClassName());
		// The SSID extra is expected wrapped in double quotes.
		assertEquals("\"" + TestSupport.SSID + "\"", prompt.getStringExtra(AHAActivity.EXTRA_SSID));
		assertEquals(TestSupport.NETWORK_ID, prompt.getIntExtra(AHAActivity.EXTRA_NETWORK_ID, -1));
	}

	@Test
	public void skippedDetectionAllowsEveryNetwork() {
		AHAState.Instance.NWDetectionMethod = 2;
		assertTrue(WifiStateMonitor.ValidateNetwork());
	}

	private AlertDialog prompt(Intent intent) {
		ActivityController<AHAActivity> main = Robolectric.buildActivity(AHAActivity.class).setup();
		main.newIntent(intent);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Intent promptIntent() {
		// Network id 9 differs from TestSupport.NETWORK_ID, so the choice the dialog stores is
		// read back under its own id.
		return new Intent().putExtra(AHAActivity.EXTRA_SSID, TestSupport.SSID).putExtra(AHAActivity.EXTRA_NETWORK_ID, 9);
	}

	@Test
	public void thePromptStoresYesAsAllowedAndRevalidates() {
		TestSupport.reportWifi(app, false);
		AlertDialog dialog = prompt(promptIntent());
		assertEquals("Add WiFi Network?", shadowOf(dialog).getTitle().toString());
		// Clearing before the click means any service seen afterwards was started by the Yes
		// button's revalidation.
		shadowApp.clearStartedServices();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(Boolean.TRUE, AHAUsageDBHelper.getInstance().getNWEnabled(9));
		assertNotNull(shadowApp.getNextStartedService());
		assertEquals("Added wifi network.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePromptStoresNeverAsDenied() {
		prompt(promptIntent()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals(Boolean.FALSE, AHAUsageDBHelper.getInstance().getNWEnabled(9));
	}

	@Test
	public void anIntentWithoutBothExtrasOpensNoPrompt() {
		// An intent with the SSID but no network id leaves getLatestAlertDialog returning null.
		assertNull(prompt(new Intent().putExtra(AHAActivity.EXTRA_SSID, TestSupport.SSID)));
	}
}
