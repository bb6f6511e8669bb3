package elleTor.android.AHA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app on its host. Robolectric creates AHAApplication from the manifest and
 * AHAActivity is shown. The start then does the phone's part: the optional user id and password
 * go into the settings, a connected Wi-Fi network is reported, the AHASvc that the app asks for
 * runs, and the main looper runs for a few seconds before the main screen's texts are printed.
 * Arguments: [user id] [password].
 */
public class AHAStart {

	public static void main(String[] args) {
		System.setProperty("aha.start.args", String.join("\n", args));
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void start() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
			AHAActivity main = Robolectric.setupActivity(AHAActivity.class);
			String[] args = System.getProperty("aha.start.args").split("\n");
			if (args.length >= 2)
				TestSupport.settings(R.string.prefUserIdKey, args[0], R.string.prefPasswordKey, args[1]);
			TestSupport.reportWifi(app, true);
			TestSupport.idle();
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null)
				Robolectric.buildService(AHASvc.class, service).create().startCommand(0, 1);
			for (int i = 0; i < 50; i++) {
				Thread.sleep(100);
				TestSupport.idle();
			}
			print(main.findViewById(android.R.id.content));
		}
	}

	static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
