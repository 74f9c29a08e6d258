/*
 * An ArrayAdapter for BluetoothDevice items that lets the base adapter build each row, then
 * enlarges its text to 20. Every constructor passes straight through to ArrayAdapter and then
 * calls init, which does nothing.
 */
package de.zallerio.laptime;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class BTArrayAdapter extends ArrayAdapter {

	BTArrayAdapter(final Context context, final int textViewResourceId) {
		super(context, textViewResourceId);
		init(context);
	}

	BTArrayAdapter(final Context context, final int resource,
			final int textViewResourceId) {
		super(context, resource, textViewResourceId);
		init(context);
	}

	BTArrayAdapter(Context context, final int textViewResourceId,
			final BluetoothDevice[] objects) {
		super(context, textViewResourceId, objects);
		init(context);
	}

	BTArrayAdapter(Context context, final int resource, final int textViewResourceId,
			final BluetoothDevice[] objects) {
		super(context, resource, textViewResourceId, objects);
		init(context);
	}

	BTArrayAdapter(Context context, final int textViewResourceId,
			final List<BluetoothDevice> objects) {
		super(context, textViewResourceId, objects);
		init(context);
	}

	BTArrayAdapter(Context context, final int resource,
			final int textViewResourceId, final List<BluetoothDevice> objects) {
		super(context, resource, textViewResourceId, objects);
		init(context);
	}

	@Override
	public BluetoothDevice getItem(final int position) {
		// The adapter is raw, so this cast throws ClassCastException if a non-BluetoothDevice item
		// is added.
		return (BluetoothDevice) super.getItem(position);
	}

	private void init(Context context) {
	}

	@Override
	public View getView(int position, View cnvtView, ViewGroup prnt) {
		// The cast works only when the row view returned by the base adapter is itself a TextView.
		TextView view = (TextView) super.getView(position, cnvtView, prnt);
		// A one-argument setTextSize takes scaled pixels (sp).
		view.setTextSize(20);
		return view;
	}
}
