/*
 * Holds one saved Wi-Fi network's id, SSID, BSSID and auto-auth flag. Setting the flag to a new
 * value writes it through to AHAUsageDBHelper and notifies WifiStateMonitor with the network id.
 */
package elleTor.android.AHA;

public class NetworkSSID {

	public NetworkSSID(int networkId, String ssid, String bssid,
			Boolean autoAuthEnabled) {
		this._networkId = networkId;
		this._ssid = ssid;
		this._bssid = bssid;
		this._autoAuthEnabled = autoAuthEnabled;
	}

	private Boolean _autoAuthEnabled;
	private int _networkId;
	private String _ssid;
	private String _bssid;

	public int getNetworkId() {
		return _networkId;
	}

	public String getSSID() {
		return _ssid;
	}

	public String getBSSID() {
		return _bssid;
	}

	public Boolean getAutoAuthEnabled() {
		return _autoAuthEnabled;
	}

	public void setAutoAuthEnabled(Boolean newValue) {
		if (newValue != this._autoAuthEnabled) {
			// The field is updated before the database write and the monitor call, so both receive
			// the new value.
			this._autoAuthEnabled = newValue;
			AHAUsageDBHelper.getInstance().addWifiNW(this._networkId,
					this._autoAuthEnabled);
			WifiStateMonitor.wifiNetworkAllowedChanged(this._networkId,
					this._autoAuthEnabled);
		}
	}
}
