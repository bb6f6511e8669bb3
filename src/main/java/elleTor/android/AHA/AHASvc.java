/*
 * Runs as a background service that keeps the user logged in to a network that requires a web form
 * login. After validating the network, it polls while AHAState.Instance.AHAEnabled stays true,
 * sleeping IdleInterval between rounds. Each round sends an HTTP HEAD to a fixed external site. A
 * missing Server header, or the value "Webserver", is treated as not connected, so the stored
 * credentials are posted to a login form with Jsoup and the returned page is checked for error
 * cells. Every outcome is reported through AHAState.SetState with an AHA_ARG2 code, which sets the
 * status text and notifies the activity.
 */
package elleTor.android.AHA;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AHASvc extends IntentService {
	
	/**
	 * Milliseconds; used as the HEAD connect timeout and as the Jsoup login timeout.
	 */
	public static final int ConnectionTimeout = 60000;
	/**
	 * Milliseconds allowed for reading the HEAD response.
	 */
	public static final int ReadTimeout = 5000;

    public AHASvc() {
        super("AHA Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if its process is killed while it
        // is started.
        return Service.START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Runs on the IntentService worker thread and, because of the loop below, occupies it
		// until the enabled flag turns false.
		Log.d(AHAApplication.Tag, "Starting Service...");
		
		//validate the n/w first
		if(!WifiStateMonitor.ValidateNetwork())
		{
			// A failed validation clears both flags and returns without polling.
			AHAState.Instance.SetState(false, AHAState.StateParam.IsNetworkDetectionValidated);
			AHAState.Instance.SetState(false, AHAState.StateParam.IsInternetConnected);
			return;
		}

		AHAState.Instance.SetState(true, AHAState.StateParam.IsNetworkDetectionValidated);
		// Passes no auth code, so the not-connected text and message appear only if the flag was
		// true before.
		AHAState.Instance.SetState(false, AHAState.StateParam.IsInternetConnected);
		
		Boolean firstRun = true;
		// The flag is checked only before each round, so after disabling, one pending sleep and
		// one autoAuth can still run, and autoAuth then skips the login. Exceptions, including an
		// interrupted sleep, are logged and the loop carries on.
		while (AHAState.Instance.AHAEnabled) {
			try {
				if (firstRun)
					firstRun = false;
				else
					Thread.sleep(AHAState.Instance.IdleInterval);

				autoAuth();
			}
			catch (Exception ex) {
				Logger.e(ex.getMessage(), ex);
			}
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("Service Stopped");
    }
	
	// Using HTTP head to check if you are logged in. 
	private void autoAuth() {
        HttpURLConnection httpCon = null;
        try {
            // Each poll is announced first, even when credentials are missing.
            AHAState.Instance.SetState(true, AHAState.StateParam.LastPollTime);
            if(!AHAState.Instance.UserId.equals("") && !AHAState.Instance.Password.equals("")) {
                // check the network at regular interval
                URL url = new URL("http://www.google.com/");
                httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setRequestMethod("HEAD");
                // Redirects are not followed, so a redirecting response is inspected as is rather
                // than the page it points to.
                httpCon.setInstanceFollowRedirects(false);
                httpCon.setConnectTimeout(AHASvc.ConnectionTimeout);
                httpCon.setReadTimeout(AHASvc.ReadTimeout);	

                // Reading a header makes the connection send the request. The connection is closed
                // and nulled right after, so the finally block acts only when this step throws.
                String server = httpCon.getHeaderField("Server");
                httpCon.disconnect(); httpCon = null;
                Logger.d("HTTP head webserver " + server);

                // The !AHAEnabled term sends a disabled state into this branch, where the inner
                // check does nothing, so a disabled state never reaches the connected branch. In
                // that connected branch, the state is set only on a change from disconnected, so
                // steady polls send no repeat messages.
                if (server == null || server.equals("Webserver") || !AHAState.Instance.AHAEnabled) {
                    if (AHAState.Instance.AHAEnabled) {
                        // we are not connected to the internet
                        Logger.i("Attempting Authentication");
                        AHAState.Instance.SetState(false, AHAState.StateParam.IsInternetConnected, 
                            AHAState.AHA_ARG2_AUTH_ATTEMTING);

                        // Form posting is required to authenticate. Using Jsoup API to just do that.
                        Connection.Response res = Jsoup .connect("http://203.0.113.60/bsp/login.do?action=doLoginSubmit&flowId=UserLogin")
                                        .method(Connection.Method.POST)
                                        .followRedirects(false)
                                        .ignoreHttpErrors(true)
                                        .timeout(AHASvc.ConnectionTimeout)
                                        .userAgent("Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.0; Trident/5.0)")
                                        .header("ContentType", "application/x-www-form-urlencoded")
                                        .header("Accept", "text/html, application/xhtml+xml, */*")
                                        .data("username", AHAState.Instance.UserId, "password", AHAState.Instance.Password, "&Submit", "++Login++").execute();

                        // With redirects off and HTTP errors not thrown, any non-200 status, a
                        // redirect included, counts as a server failure. Only a 200 page is parsed
                        // for table cells under the error class.
                        if (res.statusCode() == HttpURLConnection.HTTP_OK) {
                            // look for an error message on the returned page
                            Elements elms = res.parse().select(".error td"); 
                            if (elms != null && !elms.isEmpty()) {
                                // The status text is written before the SetState call because
                                // AHA_ARG2_AUTH_OTHER_FAILURE leaves statusMsg untouched. The
                                // page's reason, minus any "null: " prefix, is therefore what gets
                                // shown.
                                AHAState.Instance.statusMsg = "Failed to authenticate. Unknown reason.";
                                Element elm = elms.get(0);
                                if(elm != null && elm.hasText()) {
                                    // we have reason for failure present
                                    AHAState.Instance.statusMsg = elm.text().replace("null: ", "");
                                }

                                AHAState.Instance.SetState(false, AHAState.StateParam.IsInternetConnected, 
                                    AHAState.AHA_ARG2_AUTH_OTHER_FAILURE);
                            } // error encountered
                            else {
                                Logger.i("Connected");
                                AHAState.Instance.SetState(true, AHAState.StateParam.IsInternetConnected,
                                    AHAState.AHA_ARG2_AUTH_SUCCESSFULL);
                            }
                        }
                        else {
                            Logger.d("Authentication failed " +  res.statusCode());
                            AHAState.Instance.SetState(false, AHAState.StateParam.IsInternetConnected, 
                                AHAState.AHA_ARG2_AUTH_HTTP_FAILURE);
                        }
                    } // AHA is enabled
                } // internet is not connected
                else {
                    // we are connected to internet
                    if (!AHAState.Instance.isInternetConnected) {
                        // previous state is not connected
                        // inform the user that now we are connected
                        AHAState.Instance.SetState(true, AHAState.StateParam.IsInternetConnected,
                            AHAState.AHA_ARG2_AUTH_SUCCESSFULL);
                    }
                }
            } // credentials are present
            else {
                // With credentials missing, AHAState replaces the status with its
                // missing-credentials text regardless of the code passed.
                Logger.i("Credentials missing");
                AHAState.Instance.SetState(false, AHAState.StateParam.IsInternetConnected, 
                    AHAState.AHA_ARG2_AUTH_OTHER_FAILURE);
            }

        }
        catch (Exception ex) {
            // Any failure in this round, such as a timeout, an unreachable host or a parse error,
            // is reported as a network failure.
            Logger.e(ex.getMessage(), ex);

            AHAState.Instance.SetState(false, AHAState.StateParam.IsInternetConnected, 
                AHAState.AHA_ARG2_AUTH_NW_FAILURE);
        }
        finally {
            // httpCon is non-null here only when an exception occurred between opening the
            // connection and the early disconnect.
            if(httpCon != null) { 
                try {
                    httpCon.disconnect();
                }
                catch(Exception err) {
                    Logger.e(err.getMessage(), err);
                }
            }
        }
	}	
}
