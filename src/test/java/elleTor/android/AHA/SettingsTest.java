/*
 * Works the settings screen through its rows and dialogs as a user would. It checks that each
 * change reaches AHAState, SharedPreferences, the Wi-Fi lock count, or the started and stopped
 * services. setUp resets the app's static state and reports Wi-Fi without a broadcast. It then
 * sets up AHAActivity and opens AHAPreference from its settings menu item, so each test starts on
 * a newly built settings screen. The saved-networks and share tests build further activities from
 * the intents the screens queue.
 */
package elleTor.android.AHA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** The settings screen, saved networks, share. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;
	private ShadowApplication shadowApp;
	private AHAActivity main;
	private AHAPreference screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		TestSupport.reportWifi(app, false);
		main = Robolectric.setupActivity(AHAActivity.class);
		screen = openSettings();
	}

	private AHAPreference openSettings() {
		shadowOf(main).clickMenuItem(R.id.mnuItemSettings);
		// Robolectric only records the started intent, so the settings activity is built from that
		// intent here.
		Intent settings = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(AHAPreference.class, settings).setup().get();
	}

	/** Taps the row of the preference with this key or title, as the user does. */
	private Preference tap(String keyOrTitle) {
		ListView list = screen.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Preference p = (Preference) rows.getItem(i);
			// Matches a row on its key or, failing that, its title, taking the first match in list
			// order. It clicks the row through the ListView, which opens the preference's dialog
			// or toggles it, and idles the looper so the listeners run.
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
				list.performItemClick(null, i, i);
				TestSupport.idle();
				return p;
			}
		}
		// No matching row fails the test with the key or title that was sought.
		throw new AssertionError(keyOrTitle);
	}

	private Preference tap(int key) {
		return tap(app.getString(key));
	}

	private static void press(int button) {
		// Acts on the most recent dialog, so it must follow the tap that opened it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		TestSupport.idle();
	}

	private String stored(int key) {
		// Null means the key was never written, which is how a cancelled dialog shows up.
		return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), null);
	}

	@Test
	public void eachKindOfSettingTakesEffectInTheAppState() {
		((EditTextPreference) tap(R.string.prefUserIdKey)).getEditText().setText("bob");
		// The edit text holds the value only until OK commits it to the preferences; AHAState
		// picks it up from there.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("bob", AHAState.Instance.UserId);

		tap(R.string.prefNWDetectKey);
		// Picks the first entry of the list dialog, which maps to detection method 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.idle();
		assertEquals(0, AHAState.Instance.NWDetectionMethod);

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		tap(R.string.prefWifiLockKey);
		assertFalse(AHAState.Instance.TakeWifiLock);
		// The first tap turns the lock setting off. The second turns it back on and must acquire
		// exactly one more lock than the count taken while it was off.
		int released = shadowOf(wifi).getActiveLockCount();
		tap(R.string.prefWifiLockKey);
		assertEquals(released + 1, shadowOf(wifi).getActiveLockCount());

		// The flags are set first so the disable can be seen clearing them. Clearing the started
		// services means the later check sees only the restart.
		AHAState.Instance.networkValidated = AHAState.Instance.isInternetConnected = true;
		AHAState.Instance.isWifiConnected = true;
		shadowApp.clearStartedServices();
		tap(R.string.prefAutoAuthenticateKey);
		assertFalse(AHAState.Instance.AHAEnabled);
		assertNotNull(shadowApp.getNextStoppedService());
		// Disabling auto authentication stops the service and clears all three connection flags.
		assertFalse(AHAState.Instance.isWifiConnected || AHAState.Instance.networkValidated || AHAState.Instance.isInternetConnected);
		tap(R.string.prefAutoAuthenticateKey);
		assertTrue(AHAState.Instance.AHAEnabled);
		// Re-enabling sets the Wi-Fi flag again from the connection reported in setUp and starts
		// the service again.
		assertTrue(AHAState.Instance.isWifiConnected);
		assertNotNull(shadowApp.getNextStartedService());
	}

	@Test
	public void theCycleDayDialogStoresTheDayOnOkOnly() {
		NumPickerDialogPreference day = (NumPickerDialogPreference) tap(R.string.prefCycleStartDateKey);
		// The picker allows days 1 to 31, and the preview shows day 1 while nothing is stored.
		assertEquals(1, day.numPicker.getMinValue());
		assertEquals(31, day.numPicker.getMaxValue());
		assertEquals("Data cycle starts on 1 of every month", day.tvPreviewCycle.getText().toString());
		day.numPicker.setValue(20);
		// Cancel stores nothing, even though the picker moved to 20.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(stored(R.string.prefCycleStartDateKey));

		// tap returns the same preference object, so day still reaches its picker.
		tap(R.string.prefCycleStartDateKey);
		day.numPicker.setValue(15);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("15", stored(R.string.prefCycleStartDateKey));
		// getCSD() without an argument reads the stored day, so it must now match the start
		// computed for day 15.
		assertEquals(AHAState.Instance.getCSD(15), AHAState.Instance.getCSD());
	}

	@Test
	public void theDataLimitDialogStoresBytesAndShowsThemBackInTheirUnit() {
		DataSizeDialogPreference limit = (DataSizeDialogPreference) tap(R.string.prefFUPLimitKey);
		limit.tvDataSize.setText("3");
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(stored(R.string.prefFUPLimitKey));

		tap(R.string.prefFUPLimitKey);
		limit.tvDataSize.setText("2");
		// Suffix index 2 is GB, so 2 is stored as 2 << 30 = 2147483648 bytes.
		limit.spDataSizeSuffix.setSelection(2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(String.valueOf(2L << 30), stored(R.string.prefFUPLimitKey));
		assertEquals(2L << 30, AHAState.Instance.FUPLimit);

		// A newly opened screen must read the stored bytes back as 2 with GB selected.
		screen = openSettings();
		limit = (DataSizeDialogPreference) tap(R.string.prefFUPLimitKey);
		assertEquals("2", limit.tvDataSize.getText().toString());
		assertEquals("GB", limit.spDataSizeSuffix.getSelectedItem());
		// OK with an empty size stores a limit of 0.
		limit.tvDataSize.setText("");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, AHAState.Instance.FUPLimit);
	}

	@Test
	public void savedNetworksAreListedAndATapStoresAndRevalidates() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Two saved configurations in this order: one the database holds nothing about, then the
		// reported home network, which is stored as enabled below.
		for (String ssid : new String[] { "Cafe", TestSupport.SSID }) {
			WifiConfiguration c = new WifiConfiguration();
			c.SSID = "\"" + ssid + "\"";
			wifi.addNetwork(c);
		}
		AHAUsageDBHelper.getInstance().addWifiNW(TestSupport.NETWORK_ID, true);
		tap(app.getString(R.string.saved_networks));
		Intent open = shadowOf(screen).getNextStartedActivity();
		SavedNetworksActivity saved = Robolectric.buildActivity(SavedNetworksActivity.class, open).setup().get();
		ListView list = (ListView) saved.findViewById(R.id.lstViewSavedNW);
		// Rows are built straight from the adapter in the order the networks were added. Each
		// check mark follows the network's flag in the database.
		CheckedTextView cafe = (CheckedTextView) list.getAdapter().getView(0, null, list);
		CheckedTextView home = (CheckedTextView) list.getAdapter().getView(1, null, list);
		assertEquals("Cafe", cafe.getText().toString());
		assertFalse(cafe.isChecked());
		assertTrue(home.isChecked());

		shadowApp.clearStartedServices();
		// Checking a network other than the connected one stores id 0 as enabled and does not stop
		// the service.
		cafe.performClick();
		assertEquals(Boolean.TRUE, AHAUsageDBHelper.getInstance().getNWEnabled(0));
		assertNull(shadowApp.getNextStoppedService());

		AHAState.Instance.networkValidated = true;
		// Unchecking the connected network stores it as disabled, clears networkValidated and
		// stops the service without restarting it. Checking it again starts the service.
		home.performClick();
		assertEquals(Boolean.FALSE, AHAUsageDBHelper.getInstance().getNWEnabled(TestSupport.NETWORK_ID));
		assertFalse(AHAState.Instance.networkValidated);
		assertNotNull(shadowApp.getNextStoppedService());
		assertNull(shadowApp.getNextStartedService());
		home.performClick();
		assertTrue(home.isChecked());
		assertNotNull(shadowApp.getNextStartedService());
	}

	@Test
	public void shareOpensAChooserForThePlainTextIntent() {
		// The share item wraps a plain-text ACTION_SEND intent in a chooser; its text carries the
		// app's package id.
		shadowOf(main).clickMenuItem(R.id.mnuItemShare);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share AHA...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertNotNull(share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=elleTor.android.AHA"));
	}
}
