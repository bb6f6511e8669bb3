/*
 * Holds the app's shared connection state and user settings in one singleton, loaded from the
 * default shared preferences and reloaded key by key through the preference-change callback. Each
 * SetState call updates one flag, normally only when the value actually changes. It applies side
 * effects such as stopping the background service or taking a Wi-Fi lock, then posts a Message to
 * AHAActivity.MessageHandler whose what code names the flag. GetState reads three of the flags
 * back. The remaining methods persist account and sync details and compute the current cycle's
 * start and end dates as yyyyMMdd strings from a stored start day.
 */
package elleTor.android.AHA;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.util.Calendar;
import java.util.Date;

public class AHAState implements OnSharedPreferenceChangeListener {

    /**
     * Codes passed as arg2 to the IsInternetConnected branch of SetState and forwarded as
     * Message.arg2. Any value above zero forces the update and its message even when the connected
     * flag is unchanged.
     */
    public static final int AHA_ARG2_NONE = 0;
    public static final int AHA_ARG2_AUTH_ATTEMTING = 1;
    public static final int AHA_ARG2_AUTH_SUCCESSFULL = 2;
    public static final int AHA_ARG2_AUTH_NW_FAILURE = 3;
    public static final int AHA_ARG2_AUTH_HTTP_FAILURE = 4;
    public static final int AHA_ARG2_AUTH_OTHER_FAILURE = 5;

    public String statusMsg;
    /**
     * Milliseconds the service sleeps between polls; LoadSettings overwrites it from preferences,
     * whose default is also 30000.
     */
    public int IdleInterval = 30000;
    public String UserId;
    public String Password;
    public Time lastConnectedTime;
    public Time lastPollTime;
    public String AccountNumber;
    public long FUPLimit;
    public String RP;
    public String FU;
    public String PP;
    /**
     * Day of month on which a cycle starts, parsed from preferences with default 1. The
     * no-argument getCSD and getCED read it.
     */
    private int CSD;

    // State Objects
    public Boolean TakeWifiLock = false;
    public Boolean isWifiConnected = false;
    public Boolean networkValidated = false;
    public Boolean isInternetConnected = false;
    public Boolean AHAEnabled = true; // AHA is Enabled by default
    public int NWDetectionMethod = 1; // default network detection method

    // Singleton object
    public final static AHAState Instance = new AHAState();
    /**
     * Created lazily by the WifiLock branch of SetState and dropped after release, so a later
     * enable builds a fresh lock.
     */
    private WifiLock wifiLock;

    /***
     * Constructor
     */
    public AHAState() {
        Logger.i("AHAState.ctor: Constructor");
        statusMsg = "Not connected";
        isInternetConnected = false;
        lastConnectedTime = new Time();
        lastPollTime = new Time();
        // An empty key makes LoadSettings read every setting rather than one changed key.
        LoadSettings(null, "");
    }

    /*** Setter Functions */
    public void SetState(Boolean newValue, StateParam flag) {
        SetState(newValue, flag, AHA_ARG2_NONE);
    }

    /***
     * Setter Function
     */
    public void SetState(Boolean newValue, StateParam flag, int arg2) {

        Message msg;
        // Poll times are refreshed and announced on every call, with no change check, so the UI
        // can show each poll.
        if (flag == StateParam.LastPollTime) {
            lastPollTime.setToNow();
            msg = Message.obtain();
            // What codes posted by this method are 7 poll, 1 Wi-Fi, 2 validation, 3 internet and 4
            // enabled flag; arg1 carries the new value as 0 or 1.
            msg.what = 7;
            msg.arg1 = 1;
            AHAActivity.MessageHandler.sendMessage(msg);
        } else if (flag == StateParam.WifiConnected && isWifiConnected != newValue) {
            // true = Wifi is connected
            // false = Wifi is not connected
            isWifiConnected = newValue;
            msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = newValue == true ? 1 : 0;
            AHAActivity.MessageHandler.sendMessage(msg);
        } else if (flag == StateParam.IsNetworkDetectionValidated && networkValidated != newValue) {
            // true = Network Validated
            // false = Network Not Validated
            networkValidated = newValue;
            msg = Message.obtain();
            msg.what = 2;
            msg.arg1 = newValue == true ? 1 : 0;
            AHAActivity.MessageHandler.sendMessage(msg);
        } else if (flag == StateParam.IsInternetConnected
                && (isInternetConnected != newValue || arg2 > 0)) {
            // true = Internet is connected
            // false = Internet is not connected
            isInternetConnected = newValue;
            if (isInternetConnected)
                lastConnectedTime.setToNow();
            // With credentials set, the status text follows arg2. AHA_ARG2_AUTH_OTHER_FAILURE
            // matches no case, so a statusMsg the caller wrote just before is kept. For example,
            // the service stores the login page's error text and then passes code 5, and that text
            // is what the UI shows. Without credentials, the missing-credentials text wins
            // whatever arg2 is.
            if(!Instance.UserId.equals("") && !Instance.Password.equals("")) {
                if (arg2 == AHA_ARG2_AUTH_ATTEMTING) {
                    statusMsg = "Attempting Authentication";
                } else if (arg2 == AHA_ARG2_AUTH_SUCCESSFULL) {
                    statusMsg = "Connected to Internet";
                } else if (arg2 == AHA_ARG2_AUTH_HTTP_FAILURE) {
                    statusMsg = "Hathway server failure.";
                } else if (arg2 == AHA_ARG2_AUTH_NW_FAILURE) {
                    statusMsg = "Hathway network failure.";
                } else if (arg2 == AHA_ARG2_NONE) {
                    statusMsg = "Not connected";
                }
            }
            else
                statusMsg = "Hathway user id or password not defined";
            msg = Message.obtain();
            msg.what = 3;
            msg.arg1 = newValue == true ? 1 : 0;
            msg.arg2 = arg2;
            AHAActivity.MessageHandler.sendMessage(msg);
        } else if (flag == StateParam.AHAEnabled && AHAEnabled != newValue) {
            // true = AHA is enabled
            // false = AHA is not enabled
            if (newValue == false) {
                // Disabling stops the background service and clears the three connectivity flags,
                // each posting its own message, before the enabled-flag message goes out.
                AHAApplication.AppContext.stopService(new Intent(AHAApplication.AppContext, AHASvc.class));
                Instance.SetState(false, StateParam.WifiConnected);
                Instance.SetState(false, StateParam.IsNetworkDetectionValidated);
                Instance.SetState(false, StateParam.IsInternetConnected);
            } else {
                WifiStateMonitor.DetectWifiAndValidateNetwork();
            }
            AHAEnabled = newValue;

            // broadcast the state
            msg = Message.obtain();
            msg.what = 4;
            msg.arg1 = newValue == true ? 1 : 0;
            AHAActivity.MessageHandler.sendMessage(msg);

        } else if (flag == StateParam.WifiLock && TakeWifiLock != newValue) {
            // true = Keeps Wifi active even when screen is off, at loss of battery
            // false = wifi hibernates, saves battery, AHA hibernates too
            if (newValue == false) {
                // Only a held lock is released; the reference is cleared so the next enable
                // creates a new lock.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                    wifiLock = null;
                }
            } else {
                if (wifiLock == null) {
                    WifiManager wm = (WifiManager) AHAApplication.AppContext
                            .getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AHAWifiLock");
                }
                if (wifiLock != null && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            }
            // Assigned after the lock work, so the change check in the condition compares against
            // the last applied value.
            TakeWifiLock = newValue;
        }
    }

    public void SetState(int newValue, StateParam flag) {
        SetState(newValue, flag, AHA_ARG2_NONE);
    }

    public void SetState(int newValue, StateParam flag, int arg2) {
        // Only NetworkDetectionMethod is handled; other flags are ignored. Switching to method 2
        // while enabled, on Wi-Fi and not yet validated stops the running service and reruns
        // detection. The new value is then stored and announced with what code 6.
        if (flag == StateParam.NetworkDetectionMethod && NWDetectionMethod != newValue) {
            if (newValue == 2 && AHAEnabled && isWifiConnected && !networkValidated) {
                AHAApplication.AppContext.stopService(new Intent(AHAApplication.AppContext, AHASvc.class));
                WifiStateMonitor.DetectWifiAndValidateNetwork();
            }
            NWDetectionMethod = newValue;
            Message msg = Message.obtain();
            msg.what = 6;
            msg.arg1 = newValue;
            AHAActivity.MessageHandler.sendMessage(msg);
        }
    }

    /***
     * Getter Function
     * */
    public Boolean GetState(StateParam flag) {
        // Only the three connectivity flags are readable here; any other StateParam returns false.
        if (flag == StateParam.WifiConnected) {
            return isWifiConnected;
        } else if (flag == StateParam.IsNetworkDetectionValidated) {
            return networkValidated;
        } else if (flag == StateParam.IsInternetConnected) {
            return isInternetConnected;
        }

        return false;
    }

    /***
     * Load Settings; an empty key loads all of them
     */
    public void LoadSettings(SharedPreferences sp, String key) {
        try {
            // A non-empty key means a single preference changed. In that case only the matching
            // field is reloaded, and unmatched keys are ignored.
            Boolean spChanged = !key.equals("");
            // load data
            if (sp == null)
                sp = PreferenceManager
                        .getDefaultSharedPreferences(AHAApplication.AppContext);

            Resources rs = AHAApplication.AppContext.getResources();
            // The full load assigns AHAEnabled and NWDetectionMethod directly, without their
            // SetState side effects or messages. It routes the Wi-Fi lock through SetState at the
            // end, so the lock is actually taken or released.
            if (!spChanged) {
                UserId = sp.getString(rs.getString(R.string.prefUserIdKey), "");
                Password = sp.getString(rs.getString(R.string.prefPasswordKey), "");
                String strVal = sp.getString(rs.getString(R.string.prefIntervalKey), "30000");
                // Numeric settings are stored as strings and parsed here. A non-numeric value
                // throws, is logged by the catch below, and leaves this and every later field of
                // the full load unchanged, including the Wi-Fi lock step.
                IdleInterval = Integer.parseInt(strVal);
                AHAEnabled = sp.getBoolean(rs.getString(R.string.prefAutoAuthenticateKey),
                        true);
                strVal = sp.getString(rs.getString(R.string.prefNWDetectKey), "1");
                NWDetectionMethod = Integer.parseInt(strVal);
                // Defaults to true, so when the preference is absent the lock is taken, because
                // TakeWifiLock starts false.
                Boolean wifiLock = sp.getBoolean(rs.getString(R.string.prefWifiLockKey), true);
                AccountNumber = sp.getString(rs.getString(R.string.prefAccountKey), "");
                strVal = sp.getString(rs.getString(R.string.prefCycleStartDateKey), "1");
                CSD = Integer.parseInt(strVal);
                strVal = sp.getString(rs.getString(R.string.prefFUPLimitKey), "0");
                FUPLimit = Long.parseLong(strVal);
                RP = sp.getString("rp", "");
                FU = sp.getString("fu", "");
                PP = sp.getString("pp", "");

                SetState(wifiLock, StateParam.WifiLock);
            } else if (key.equals(rs.getString(R.string.prefUserIdKey))) {
                UserId = sp.getString(rs.getString(R.string.prefUserIdKey), "");
            } else if (key.equals(rs.getString(R.string.prefPasswordKey))) {
                Password = sp.getString(rs.getString(R.string.prefPasswordKey), "");
            } else if (key.equals(rs.getString(R.string.prefIntervalKey))) {
                String strVal = sp.getString(rs.getString(R.string.prefIntervalKey), "30000");
                IdleInterval = Integer.parseInt(strVal);
            } else if (key.equals(rs.getString(R.string.prefAutoAuthenticateKey))) {
                Boolean ahaEnabled = sp.getBoolean(
                        rs.getString(R.string.prefAutoAuthenticateKey), true);
                // Changes to the enabled, Wi-Fi lock and detection preferences go through SetState
                // so their side effects and messages happen. The other keys only update fields.
                SetState(ahaEnabled, StateParam.AHAEnabled);
            } else if (key.equals(rs.getString(R.string.prefWifiLockKey))) {
                Boolean wifiLock = sp.getBoolean(rs.getString(R.string.prefWifiLockKey), true);
                SetState(wifiLock, StateParam.WifiLock);
            } else if (key.equals(rs.getString(R.string.prefNWDetectKey))) {
                String strVal = sp.getString(rs.getString(R.string.prefNWDetectKey), "1");
                int val = Integer.parseInt(strVal);
                SetState(val, StateParam.NetworkDetectionMethod);
            } else if (key.equals(rs.getString(R.string.prefFUPLimitKey))) {
                String strVal = sp.getString(rs.getString(R.string.prefFUPLimitKey), "0");
                FUPLimit = Long.parseLong(strVal);
            } else if (key.equals(rs.getString(R.string.prefCycleStartDateKey))) {
                String strVal = sp.getString(rs.getString(R.string.prefCycleStartDateKey), "1");
                CSD = Integer.parseInt(strVal);
            } else if (key.equals(rs.getString(R.string.prefAccountKey))) {
                AccountNumber = sp.getString(rs.getString(R.string.prefAccountKey), "");
            }

        } catch (Exception ex) {
            Logger.e(ex.getMessage(), ex);
        }
    }

    public enum StateParam {
        WifiConnected,
        IsNetworkDetectionValidated,
        IsInternetConnected,
        LastConnectedTime,
        AHAEnabled,
        WifiLock,
        NetworkDetectionMethod,
        LastPollTime,
    }

    public void setLastUsageSyncAt(Date date) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AHAApplication.AppContext);
        // Stored as epoch milliseconds; commit writes synchronously.
        sp.edit().putLong("LastUsageSyncAt", date.getTime()).commit();
    }

    public void setAccountDetails(String acct, String RP, String FU, String PP) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AHAApplication.AppContext);
        Resources rs = AHAApplication.AppContext.getResources();
        String key = rs.getString(R.string.prefAccountKey);
        this.AccountNumber = acct;
        this.RP = RP;
        this.FU = FU;
        this.PP = PP;
        // The fields and the stored preferences are updated together, and the preferences are
        // written in one commit.
        sp.edit().putString(key, acct).putString("rp", RP).putString("fu", FU).putString("pp", PP).commit();
    }

    public String getCSD() {
        return getCSD(CSD);
    }

    /**
     * Returns the current cycle's start as yyyyMMdd. If today is before the start day, the cycle
     * began last month, wrapping January back to December of the previous year. A start day the
     * month lacks rolls to the 1st of the next month. Example: start day 30, today day 5 of March,
     * month becomes 2, February has no 30th, so the result is March 1st.
     */
    public String getCSD(int cycleStartDay) {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        // Gregorian leap rule: divisible by 400, or by 4 but not by 100.
        Boolean isLeapYear = ((year % 400 == 0) || (year % 100 != 0 && year % 4 == 0));

        if (day < cycleStartDay) {
            if (month == 1) {
                year = year - 1;   // handle year
                month = 12;
            } else {
                month = month - 1;
            }
        }

        // handle start date
        if (month == 2 && (cycleStartDay == 29 && !isLeapYear || cycleStartDay > 29)) {
            // feb  non leapyear
            cycleStartDay = 1;
            month = month + 1;
        } else if ((month == 4 || month == 6 || month == 9 || month == 11) && cycleStartDay == 31) {
            cycleStartDay = 1;
            month = month + 1;
        }

        return String.format("%04d%02d%02d", year, month, cycleStartDay);
    }

    public String getCED() {
        return getCED(CSD);
    }

    /**
     * Returns the current cycle's last day as yyyyMMdd. From the start day onward the cycle ends
     * next month, on the day before the start day, with February capped at 28 or 29. A start day
     * of 1 instead gives the last day of the current month. Examples: start 15 and today day 20 of
     * March gives April 14. Start 1 and today day 20 of April steps to May, back to April, and
     * gives April 30.
     */
    public String getCED(int cycleStartDay) {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;  // jan - ZERO
        int year = c.get(Calendar.YEAR);
        Boolean isLeapYear = ((year % 400 == 0) || (year % 100 != 0 && year % 4 == 0));

        if (day >= cycleStartDay) {
            if (month == 12) {
                year = year + 1;   // handle year
                month = 1;
            } else {
                month = month + 1;
            }
        }

        // handle end date
        int endDay;
        if (cycleStartDay > 1) {
            if (month == 2 && cycleStartDay >= 30) {
                // feb
                if (isLeapYear)
                    endDay = 29;    // leap year
                else
                    endDay = 28;    // non leap year
            } else {
                endDay = cycleStartDay - 1;
            }
        } else {
            endDay = 31;
            if (month == 1) {
                year = year - 1;   // handle year
                month = 12;
            } else {
                month = month - 1;
            }

            if (month == 2) {
                // feb
                if (isLeapYear)
                    endDay = 29;    // leap year
                else
                    endDay = 28;    // non leap year
            } else if (month == 4 || month == 6 || month == 9 || month == 11) {
                endDay = 30;
            }
        }

        return String.format("%04d%02d%02d", year, month, endDay);
    }

    /***
     * getLastUsageSyncAt
     */
    public Date getLastUsageSyncAt() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AHAApplication.AppContext);
        long val = sp.getLong("LastUsageSyncAt", -1);
        // -1 marks a missing value, so callers get null until a sync time has been stored.
        return val > -1 ? new Date(val) : null;
    }

    public String getUserId() {
        // Null or empty ids give an empty string; otherwise the id is lowercased and a fixed
        // domain suffix is removed.
        if (UserId != null && !UserId.equals("")) {
            return Instance.UserId
                    .toLowerCase()
                    .replace("@hathway.com", "");
        } else {
            return "";
        }
    }

     @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloads only the changed key, with the same routing as LoadSettings.
        LoadSettings(sharedPreferences, key);
    }
}
