/*
 * Keeps a shared SQLite helper over two tables. One holds daily usage rows with an eight-character
 * date column and download and upload totals. The other holds Wi-Fi network ids, each with an
 * enabled flag. addWifiNW reads the current flag through getNWEnabled before writing. getNWInfo
 * merges the stored flags with the device's configured Wi-Fi networks into a list the caller
 * supplies. Most methods close the database they opened before returning, so no connection stays
 * open between calls.
 */
package elleTor.android.AHA;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AHAUsageDBHelper extends SQLiteOpenHelper {    
    /**
     * Shared by every caller, including the loader; it is built on AHAApplication.AppContext, so
     * that context must be set before the first getInstance call.
     */
    private static AHAUsageDBHelper Instance = null;
    private static final String DATABASE_NAME = "AHADataUsage.db";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_USAGE = "usage";
    public static final String COLUMN_DATE = "D";
    public static final String COLUMN_DOWNLOAD = "DL";
    public static final String COLUMN_UPLOAD = "UL";

    private static final String COLUMN_NETWORK_ID="networkId";
    private static final String COLUMN_NW_ENABLED="enabled";
    private static final String TABLE_WIFI_BSSID_TABLE = "wifi_bssid";

    protected AHAUsageDBHelper() {
        super(AHAApplication.AppContext, DATABASE_NAME, null, DATABASE_VERSION);
        Instance=this;
    }

    public static AHAUsageDBHelper getInstance(){
      if(Instance==null)
         Instance=new AHAUsageDBHelper();

      return Instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
      // The usage table has no key, so the same date can be stored more than once unless callers
      // delete it first.
      String DATABASE_CREATE = "create table " + TABLE_USAGE+ "(D varchar(8) , DL long ,UL long );";
      database.execSQL(DATABASE_CREATE);
      
      DATABASE_CREATE = "create table " + TABLE_WIFI_BSSID_TABLE+ "("+COLUMN_NETWORK_ID+" integer NOT NULL, "+COLUMN_NW_ENABLED+" integer NOT NULL);";
      database.execSQL(DATABASE_CREATE);
    }

    /**
     * The version is 1 and no migration runs, so raising DATABASE_VERSION would leave existing
     * tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes every usage row but keeps the Wi-Fi table, and does not close the database.
     */
    public void clearDataUsage(){
    	AHAUsageDBHelper.getInstance().getWritableDatabase().delete(TABLE_USAGE, null, null);
    }
    
    
    /***
     * Inserts the network or updates its enabled flag when it has changed.
     * @param networkId
     * @param autoAuthEnabled
     */
    public void addWifiNW(int networkId, Boolean autoAuthEnabled){
    	SQLiteDatabase db=null;
    	try{
    		// The lookup runs before getWritableDatabase because getNWEnabled closes the shared
    		// database it opened, so the handle used below is obtained after that close.
    		Boolean dbEnabled=getNWEnabled(networkId);
    		
    		db = this.getWritableDatabase();

    		int en=autoAuthEnabled?1:0;
    		// null means there is no row, so one is inserted; a different stored flag updates
    		// every row with this id; an equal flag writes nothing.
    		if(dbEnabled==null){
	    		ContentValues values = new ContentValues();
	    		values.put(COLUMN_NETWORK_ID, networkId);
	    	    values.put(COLUMN_NW_ENABLED, en);
	    	    db.insert(TABLE_WIFI_BSSID_TABLE,null, values);
    		}else if(dbEnabled!=autoAuthEnabled){
    			ContentValues values= new ContentValues();
    			values.put(COLUMN_NW_ENABLED, en);
    			db.update(TABLE_WIFI_BSSID_TABLE, values, COLUMN_NETWORK_ID + "=" + networkId, null);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		if (db != null)
             db.close();
        }
    }
    
    /***
     * @param networkId
     * @return null if the network has no entry
     */
    public Boolean getNWEnabled(int networkId){
    	SQLiteDatabase db=null;
    	Cursor cursor=null;
    	Boolean rslt=null;
    	try {
    		db = AHAUsageDBHelper.getInstance().getReadableDatabase();
    		// If several rows share the id, the loop keeps the last one read; any failure leaves
    		// rslt null, the same as a missing network.
    		cursor= db.query(TABLE_WIFI_BSSID_TABLE,new String[] {COLUMN_NW_ENABLED}, COLUMN_NETWORK_ID + " = " + networkId, null, null, null, null);
    		cursor.moveToFirst();
    		while (!cursor.isAfterLast()) {
    			int en=cursor.getInt(0);
    			rslt=en==1?true:false;
    			cursor.moveToNext();
    		}
    		cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (db != null)
	            db.close();
	    }
		return rslt;
    }
    
    public void deleteWifiNW(int networkId){
    	SQLiteDatabase db=null;
    	try {
    		db = this.getWritableDatabase();
    		db.delete(TABLE_WIFI_BSSID_TABLE, COLUMN_NETWORK_ID + " = " + networkId, null);
    	} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (db != null)
             db.close();
        }
    }
    
    /**
     * Stored networks no longer configured on the device are not added. A configured network with
     * no stored row, or with a stored 0, is reported as disabled. Any exception, including from a
     * null configured-network list, stops filling lst and is only printed.
     */
    public void getNWInfo(ArrayList<NetworkSSID> lst){
    	try{
    		Map<Integer,Boolean> savedNetworkIds=new HashMap<Integer,Boolean>();
    		
    		SQLiteDatabase db = AHAUsageDBHelper.getInstance().getReadableDatabase();
    		Cursor cursor= db.query(TABLE_WIFI_BSSID_TABLE,new String[] {COLUMN_NETWORK_ID,COLUMN_NW_ENABLED}, null, null, null, null, null);
    		cursor.moveToFirst();
    		while (!cursor.isAfterLast()) {
    			int en=cursor.getInt(1);
    			savedNetworkIds.put(cursor.getInt(0),en==1?true:false);
    			cursor.moveToNext();
    		}
    		cursor.close();
    		db.close();

    		WifiManager wifiManager = (WifiManager) AHAApplication.AppContext.getSystemService(Context.WIFI_SERVICE);
    		List<WifiConfiguration> lstWifiNw=wifiManager.getConfiguredNetworks();
    		for(int i=0;i< lstWifiNw.size();i++){
    			WifiConfiguration wifiConfig=lstWifiNw.get(i);
    			Integer netId=wifiConfig.networkId;
    			String ssid=wifiConfig.SSID;
    			// Configured SSIDs come wrapped in double quotes, so Home in quotes becomes Home.
    			if(ssid!=null)
    				ssid=ssid.replace("\"", "");
    			NetworkSSID nwItem=new NetworkSSID(netId,ssid, wifiConfig.BSSID,
    					savedNetworkIds.containsKey(netId)&& savedNetworkIds.get(netId)?true:false);
    			lst.add(nwItem);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
