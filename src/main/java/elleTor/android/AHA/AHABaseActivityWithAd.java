package elleTor.android.AHA;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Base of the app's screens: an action bar, and an interstitial ad that a screen requests and
 * shows, or that is shown as soon as it has loaded on screens that set autoDisplayInterstitialAd.
 */
public class AHABaseActivityWithAd extends AppCompatActivity {

	protected Boolean autoDisplayInterstitialAd = false;
	private InterstitialAd interstitialAd;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (autoDisplayInterstitialAd)
			requestInterstitialAd();
	}

	public void requestInterstitialAd() {
		if (interstitialAd == null) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (autoDisplayInterstitialAd)
						showInterstitialAd();
				}
			});
		}
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	public void showInterstitialAd() {
		if (interstitialAd != null && interstitialAd.isLoaded())
			interstitialAd.show();
	}
}
