/*
 * Binds each installed-plugin map to a recycled plug_item row showing title, version and
 * description. Both buttons act on the row's own item. Settings starts PlugSettingActivity with
 * the item's name and title. Remove asks the hosting MainActivity to drop the entry at this
 * position, so the context must be that activity.
 */
package com.fenvovan.robots;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 已安装插件列表：标题、版本、说明，设置和删除按钮
 */
public class PlugsAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> listItems;

	public PlugsAdapter(Context ctx, List<Map<String, Object>> listItems) {
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means the item layout's root layout parameters are not
			// applied here.
			convertView = inflater.inflate(R.layout.plug_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_plug_title);
			holder.version = (TextView) convertView.findViewById(R.id.tv_plug_version);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_plug_desc);
			holder.btnSetting = (Button) convertView.findViewById(R.id.btn_plug_setting);
			holder.btnRemove = (Button) convertView.findViewById(R.id.btn_plug_remove);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The keys read are title, versionName, desc and name, and title and desc must hold
		// Strings or the cast throws.
		final Map<String, Object> item = listItems.get(position);
		holder.title.setText((String) item.get("title"));
		holder.version.setText("版本：" + item.get("versionName"));
		holder.desc.setText((String) item.get("desc"));
		holder.btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PlugSettingActivity.class);
				intent.putExtra("name", (String) item.get("name"));
				intent.putExtra("title", (String) item.get("title"));
				context.startActivity(intent);
			}
		});
		// The listener is replaced on each bind, so a reused row removes the entry it now shows,
		// not the one it first held.
		holder.btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) context).removePlug(position);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView version;
		TextView desc;
		Button btnSetting;
		Button btnRemove;
	}
}
