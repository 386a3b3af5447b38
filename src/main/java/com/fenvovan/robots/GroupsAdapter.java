/*
 * Turns a flat list of chat groups, each a map with name, gid, uin and vfwebqq, into rows. Each
 * row shows the group name, an optional avatar and a checkbox that turns the robot on or off for
 * that group. The checkbox state lives in isSelected, one flag per position, and in the static
 * QSet.robotGstatus keyed by gid.
 */
package com.fenvovan.robots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovan.others.QSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> listItems;
	/**
	 * Holds one flag per row, filled with false by initSelectedMap; its length must equal
	 * listItems, since positions index both.
	 */
	private List<Boolean> isSelected;
	private AsyncImageLoader imageTask;
	public GroupsAdapter(Context ctx, final List<Map<String, Object>> listItems) {
		inflater = LayoutInflater.from(ctx);
		isSelected=new ArrayList<Boolean>();
		this.listItems = listItems;
		imageTask = new AsyncImageLoader(ctx);
		initSelectedMap();
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grouplist, null);
			holder.groupname = (TextView) convertView.findViewById(R.id.tv_groupTitle);
			holder.tv_group_status = (TextView) convertView.findViewById(R.id.tv_group_status);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout_group);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkBox_choose_group);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivGHead);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ViewHolder holder2=holder;
		final String uin=(String) listItems.get(position).get("uin");
		final String vfwebqq=(String) listItems.get(position).get("vfwebqq");
		// gid is turned into the string key used in QSet.robotGstatus, whatever type the map
		// holds.
		final String gid=String.valueOf(listItems.get(position).get("gid"));
		final String name=(String) listItems.get(position).get("name");
		// Attached before setChecked below, so a state change made while binding is written back
		// to isSelected and QSet.robotGstatus.
		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				isSelected.set(position, isChecked);
				holder2.tv_group_status.setText(isChecked?Html.fromHtml("机器人状态：<font color=\"#00731b\">开</font>")
						:Html.fromHtml("机器人状态：<font color=\"#7e0f00\">关</font>"));
				QSet.robotGstatus.put(gid, isChecked);
			}
		});
		if(QSet.loadGroupImg){
			// Type 14 asks for the group avatar, and the 1 with the name picks the cache file.
			// Until the download calls back, a null result shows the default qun image.
			Bitmap bm = imageTask.loadImage(holder2.icon, "http://face7.web.qq.com/cgi/svr/face/getface?cache=0"+"&type="+14+"&fid=0&uin="+uin+
					"&vfwebqq="+vfwebqq, name, 1, new AsyncImageLoader.ImageCallBack() {
				@Override
				public void setImage(ImageView imageView, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
				}
			});
			if (bm != null) {
				holder2.icon.setImageBitmap(bm);
			} else {
				holder2.icon.setImageResource(R.drawable.qun);
			}
		}else{
			// With group avatars turned off, the icon is removed from the layout with GONE.
			holder2.icon.setVisibility(View.GONE);
		}
		holder2.groupname.setText(name);
		if(QSet.robotGstatus.containsKey(gid)){
			holder2.checkbox.setChecked(QSet.robotGstatus.get(gid));
			holder2.tv_group_status.setText((QSet.robotGstatus.get(gid)?Html.fromHtml("机器人状态：<font color=\"#00731b\">开</font>")
					:Html.fromHtml("机器人状态：<font color=\"#7e0f00\">关</font>")));
		}else{
			// A group seen for the first time is recorded as robot off.
			QSet.robotGstatus.put(gid, false);
			holder2.checkbox.setChecked(false);
			holder2.tv_group_status.setText(Html.fromHtml("机器人状态：<font color=\"#7e0f00\">关</font>"));
		}
		//设置交替色
		if(position%2==0){//选择指定行
			holder2.layout.setBackgroundColor(Color.rgb(250,250, 250));
		}else {
			holder2.layout.setBackgroundColor(android.graphics.Color.rgb(255,255, 255));
		}
		return convertView;
	}
	//初始化群状态
	public void  initSelectedMap(){
		// Appends one false per item without clearing first; the constructor calls it once, on an
		// empty list.
		for(int i=0;i<listItems.size();i++){
			isSelected.add(false);
		}
	}
	class ViewHolder {
		ImageView icon;
		TextView tv_group_status;
		TextView groupname;
		CheckBox checkbox;
		LinearLayout layout;
	}
	
}
