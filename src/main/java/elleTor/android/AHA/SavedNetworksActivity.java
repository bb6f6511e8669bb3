/*
 * Lists the saved Wi-Fi networks. The DB helper fills nwList, and the list is wrapped in a
 * NetworkListAdapter. Ticking a row in that adapter writes the change back through each
 * NetworkSSID.
 */
package elleTor.android.AHA;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class SavedNetworksActivity extends AHABaseActivityWithAd {

	private ArrayList<NetworkSSID> nwList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_saved_nw);

		nwList = new ArrayList<NetworkSSID>();
		// getNWInfo fills the list that is passed in, so the list must be created before this
		// call.
		AHAUsageDBHelper.getInstance().getNWInfo(nwList);

		NetworkListAdapter adapter = new NetworkListAdapter(this, nwList);
		ListView lstViewSavedNW = (ListView) findViewById(R.id.lstViewSavedNW);

		lstViewSavedNW.setAdapter(adapter);
	}
}
