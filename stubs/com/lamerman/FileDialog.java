// Stand-in for the file picker com.lamerman.FileDialog, outside code that no registry serves.
// Written from its one caller (LapTimeActivity, menu "Abspielen"): it lists the files in
// START_PATH whose extension is in FORMAT_FILTER; a pick answers RESULT_OK with the file's full
// path in RESULT_PATH, Back answers RESULT_CANCELED. No folder browsing, no new-file mode.
package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

/**
 * Filters the start folder once in onCreate, sorts the matching files and shows their names; a
 * tapped row's position indexes that same sorted array to return the file's absolute path.
 */
public class FileDialog extends ListActivity {

	private File[] files = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> formats = Arrays.asList(getIntent().getStringArrayExtra("FORMAT_FILTER"));
		files = new File(getIntent().getStringExtra("START_PATH")).listFiles(new FileFilter() {
			public boolean accept(File file) {
				String name = file.getName();
				return file.isFile() && formats.contains(name.substring(name.lastIndexOf('.') + 1));
			}
		});
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++)
			names[i] = files[i].getName();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", files[position].getAbsolutePath()));
		finish();
	}
}
