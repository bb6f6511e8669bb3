/*
 * Publishes the application context in a static field for toasts and static helpers, registers
 * AHAState for default shared-preference changes, and runs a first wifi detection at startup. It
 * also creates an analytics tracker lazily on first request.
 */
package elleTor.android.AHA;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AHAApplication extends Application
{
	public static String Tag = "AHA";
	
	public static int GENERAL_TRACKER = 0;
	public static Context AppContext;
	private Tracker mTracker;
	 
    @Override
    public void onCreate()
    {
        super.onCreate();
        // ToastText reads AppContext, so it must not be called before this line runs.
        AppContext = getApplicationContext();
        Logger.i("Application AppContext set");
        PreferenceManager.getDefaultSharedPreferences(AppContext).registerOnSharedPreferenceChangeListener(AHAState.Instance);
        WifiStateMonitor.DetectWifiAndValidateNetwork();
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getTracker()
    {
        // The synchronized method lets only one caller create the tracker; later calls reuse it.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.analytics);
            }
        return mTracker;
    }
    
    public static void ToastText(final String text, final int duration)
    {
    	Toast.makeText(AppContext, text, duration).show();
    }
    
}
