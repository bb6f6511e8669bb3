package elleTor.android.AHA;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class AHAUsageActivity extends AHABaseActivityWithAd {

    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_JS_ENABLED="EXTRA_JS_ENABLED";

    private WebView webview;
    private ProgressBar pBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // this activity can display auto interstitial ad
        autoDisplayInterstitialAd = true;

        // Set the user interface layout for this Activity
        // The layout file is defined in the project res/layout/usage.xml file
        setContentView(R.layout.usage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize member variables.
        webview = (WebView)findViewById(R.id.webview);
        pBar = (ProgressBar)findViewById(R.id.pB1);
        pBar.setIndeterminate(true);
        showProgressBar(true);

        // Set a WebViewClient that will receive various notifications and requests.
        // This will allow us to receive a callback when a page has finished loading and when a loading 
        // error has occurred.
        webview.setWebViewClient(new WebViewClient() {

            @Override
             public void onPageFinished(WebView view, String url)
             {
                 showProgressBar(false);
             }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle the error
                Logger.e(description);
                // Show a reload hint instead of the error page.
                view.loadData("<b>reload</b>", "text/html", null);
            }
        });

        // get data
        Intent i = getIntent();
        if(i.hasExtra(EXTRA_URL)) {
            webview.loadUrl(i.getStringExtra(EXTRA_URL));
        }
        
        if(i.hasExtra(EXTRA_JS_ENABLED)) {
            if(i.getBooleanExtra(EXTRA_JS_ENABLED, false)) {
                //enable JS
                webview.getSettings().setJavaScriptEnabled(true);
            }
        }
    }
    
    private void showProgressBar(Boolean show)
    {
        if(show) {
            pBar.setVisibility(View.VISIBLE);
            webview.setVisibility(View.GONE);
        }
        else
        {
           pBar.setVisibility(View.GONE);
           webview.setVisibility(View.VISIBLE); 
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_usage, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean ret = true;
        switch (item.getItemId()) {
            case R.id.mnuItemRefresh:
                showProgressBar(true);
                webview.reload();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }
}
