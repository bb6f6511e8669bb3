/*
 * Binds a list of NetworkSSID objects to rows that each hold one checkable label. Each row's view
 * carries its NetworkSSID as its tag, so the one shared onClick can find the model behind the
 * tapped row. onClick flips the check and writes the new state into that model.
 */
package elleTor.android.AHA;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class NetworkListAdapter extends ArrayAdapter<NetworkSSID> implements
		View.OnClickListener {

	public NetworkListAdapter(Context context, ArrayList<NetworkSSID> objects) {
		// Passes resource 0 because getView inflates its own row layout instead of using
		// ArrayAdapter's.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NetworkSSID net = getItem(position);

		// Recycled rows are reused, so the text, tag, check state and listener are all set again
		// on every bind to point the row at its current item.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_saved_nw, parent, false);

		CheckedTextView cbNWItem = (CheckedTextView) convertView
				.findViewById(R.id.cbNWItem);
		cbNWItem.setText(net.getSSID());
		cbNWItem.setTag(net);
		cbNWItem.setChecked(net.getAutoAuthEnabled());
		cbNWItem.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View sender) {
		CheckedTextView cbView = (CheckedTextView) sender;
		NetworkSSID itemNet = (NetworkSSID) sender.getTag();
		// CheckedTextView does not flip itself when tapped, so it is toggled here before the new
		// state is read.
		cbView.toggle();
		Boolean en = cbView.isChecked();
		itemNet.setAutoAuthEnabled(en);

	}

}
