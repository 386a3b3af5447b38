/*
 * ArrayAdapter of Option rows whose getView fills tv_file_name and tv_file_data itself, so the row
 * layout must contain both ids.
 */
package com.ralrorix.android.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvovan.robots.R;

import java.util.List;

/**
 * 文件列表：每行显示名称和说明
 */
public class FileArrayAdapter extends ArrayAdapter<Option> {
	private int id;

	public FileArrayAdapter(Context context, int textViewResourceId, List<Option> objects) {
		super(context, textViewResourceId, objects);
		// The constructor argument is kept as the row layout to inflate, not as a TextView id.
		id = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflating against parent without attaching gives the row the parent's layout
			// parameters.
			v = LayoutInflater.from(getContext()).inflate(id, parent, false);
		}
		Option o = getItem(position);
		((TextView) v.findViewById(R.id.tv_file_name)).setText(o.getName());
		((TextView) v.findViewById(R.id.tv_file_data)).setText(o.getData());
		return v;
	}
}
