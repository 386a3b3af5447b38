/*
 * Binds each map in the store list to a recycled plugdl_item row held in a ViewHolder. The row
 * shows title, version, description, price and install status. The download button passes the
 * item's url and price to the hosting PlugDownloadActivity, so the adapter must be built with that
 * activity as its context.
 */
package com.fenvovan.robots;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 插件商店列表：标题、版本、说明、价格、是否已安装，下载按钮
 */
public class PlugdownloadAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> listItems;

	public PlugdownloadAdapter(Context ctx, List<Map<String, Object>> listItems) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.plugdl_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_plugdl_title);
			holder.version = (TextView) convertView.findViewById(R.id.tv_plugdl_version);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_plugdl_desc);
			holder.price = (TextView) convertView.findViewById(R.id.tv_plugdl_price);
			holder.installed = (TextView) convertView.findViewById(R.id.tv_plugdl_installed);
			holder.btnDownload = (Button) convertView.findViewById(R.id.btn_plugdl_download);
			// The holder is kept in the view's tag, so a recycled row skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Map<String, Object> item = listItems.get(position);
		// These values are unboxed directly, so every item needs an Integer under "price" and a
		// Boolean under "installed", and a missing key throws.
		final int price = (Integer) item.get("price");
		holder.title.setText((String) item.get("title"));
		holder.version.setText("版本：" + item.get("versionName"));
		holder.desc.setText((String) item.get("desc"));
		// Zero shows the free label; any other value, such as 50, shows that number followed by
		// the points suffix.
		holder.price.setText(price == 0 ? "免费" : price + "积分");
		holder.installed.setText((Boolean) item.get("installed") ? "已安装" : "未安装");
		// The listener is set again on every bind because rows are reused, and the closure
		// captures this position's item and price.
		holder.btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlugDownloadActivity) context).Download((String) item.get("url"), price);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView version;
		TextView desc;
		TextView price;
		TextView installed;
		Button btnDownload;
	}
}
