/*
 * Supplies an ExpandableListView with friend groups and their friends. group holds one map per
 * group with its title under "group", and child holds, per group, one map per friend with keys
 * such as nick, uin and vfwebqq. Each row shows the nick, an avatar from AsyncImageLoader and a
 * checkbox that turns the robot on or off for that friend. The checkbox state is kept twice: in
 * isSelected, indexed the same way as child, and in the static QSet.robotFstatus keyed by uin,
 * which lives outside the adapter.
 */
package com.fenvovan.robots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovan.others.QSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FriendAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private List<Map<String, String>> group;
	private List<List<Map<String, Object>>> child;
	/**
	 * Holds one map per group, from child index to checked flag; it must match child in group
	 * count and sizes, since getChildView and getSelectedItem read it with the same indices.
	 */
	private List<HashMap<Integer, Boolean>> isSelected;
	private AsyncImageLoader imageTask;
	private int selectedGroupPosition=-1;
	private int selectedChildPosition=-1;
	public FriendAdapter(Context ctx,List<Map<String, String>> group,
			ExpandableListView listview,List<List<Map<String, Object>>> child) {
		inflater=LayoutInflater.from(ctx);
		this.group=group;
		this.child=child;
		imageTask = new AsyncImageLoader(ctx);
		
		isSelected=new ArrayList<HashMap<Integer,Boolean>>();
		initSelectedMap();
	}
	/**
	 * Replaces the data only; isSelected keeps its old shape, so the new lists need the same group
	 * and child counts unless ChooseAllFriend rebuilds it afterwards.
	 */
	public void setListViewData( List<Map<String, String>> group,
			List<List<Map<String, Object>>> child){
		this.group=group;
		this.child=child;
	}
	/**
	 * Rebuilds isSelected from scratch with every friend marked true, then refreshes the list;
	 * QSet.robotFstatus changes only as rows are bound and their checkboxes change.
	 */
	public void ChooseAllFriend(){
		isSelected.clear();
		for (int i=0; i<group.size(); i++) {
			HashMap<Integer, Boolean> cSelected=new HashMap<Integer, Boolean>();
			for(int j=0;j<child.get(i).size();j++){
				cSelected.put(j, true);
			}
			isSelected.add(cSelected);
		}
		this.notifyDataSetChanged();
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return child.get(groupPosition).get(childPosition).get("nick");
	}

	public Object getChildWithKey(int groupPosition, int childPosition,String key) {
		return child.get(groupPosition).get(childPosition).get(key);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int gp, final int cp, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// A fresh holder is built each time, but when a view is recycled it is replaced by the one
		// stored in the view's tag, and its checkbox is unchecked without a listener so that the
		// row is bound below as a new one.
		ViewHolder holder=new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.childs, null);
			holder.tv_nick=(TextView)convertView.findViewById(R.id.tv_nick);
			holder.tv_friend_status=(TextView)convertView.findViewById(R.id.tv_friend_status);
			holder.layout_child=(LinearLayout)convertView.findViewById(R.id.layout_friend_child);
			holder.checkbox=(CheckBox)convertView.findViewById(R.id.checkBox_choose_friend);
			holder.faceicon = (ImageView) convertView.findViewById(R.id.ivHead);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setChecked(false);
		}
		final ViewHolder holder2=holder;
		// uin is stored as a Long in the child map and turned here into the string key used by
		// QSet.robotFstatus.
		final String uin=String.valueOf((Long) child.get(gp).get(cp).get("uin"));
		final String vfwebqq=(String) child.get(gp).get(cp).get("vfwebqq");
		final String nick=(String) child.get(gp).get(cp).get("nick");
		//绑定 checkbox 状态
		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				isSelected.get(gp).put(cp, isChecked);
				QSet.robotFstatus.put(uin, isChecked);
				holder2.tv_friend_status.setText(isChecked?Html.fromHtml("机器人状态：<font color=\"#00731b\">开</font>")
						:Html.fromHtml("机器人状态：<font color=\"#7e0f00\">关</font>"));
			}
		});
		//设置 checkbox 初始状态
		if(QSet.robotFstatus.containsKey(uin)){
			// The listener above is already attached, so the setChecked calls here report through
			// it to isSelected and QSet.robotFstatus; CompoundButton only notifies when the
			// checked state actually changes.
			holder2.tv_friend_status.setText(QSet.robotFstatus.get(uin)?Html.fromHtml("机器人状态：<font color=\"#00731b\">开</font>")
					:Html.fromHtml("机器人状态：<font color=\"#7e0f00\">关</font>"));
			holder2.checkbox.setChecked(QSet.robotFstatus.get(uin));
		}else{
			// A friend seen for the first time defaults to robot off.
			QSet.robotFstatus.put(uin, false);
			holder2.tv_friend_status.setText(Html.fromHtml("机器人状态：<font color=\"#7e0f00\">关</font>"));
			holder2.checkbox.setChecked(false);
		}
		
		//设置交替色
		if(cp%2==0){//选择指定行
			// Even rows get a light grey and odd rows white; for example, cp 3 gives 3%2 = 1, so
			// that row is white.
			holder2.layout_child.setBackgroundColor(Color.rgb(250,250,250));
		}else {
			holder2.layout_child.setBackgroundColor(android.graphics.Color.rgb(255,255,255));
		}
		if(QSet.loadFriendImg){
			// Type 11 in the URL asks for the friend avatar, and the 0 and nick passed after it
			// name the cache file. A null return means the download is still pending, so the
			// default qq image is shown until the callback replaces it.
			Bitmap bm = imageTask.loadImage(holder2.faceicon, "http://face1.web.qq.com/cgi/svr/face/getface?cache=0"+"&type="+11+"&fid=0&uin="+uin+
					"&vfwebqq="+vfwebqq, nick, 0, new AsyncImageLoader.ImageCallBack() {
				@Override
				public void setImage(ImageView imageView, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
				}
			});
			if (bm != null) {
				holder2.faceicon.setImageBitmap(bm);
			} else {
				holder2.faceicon.setImageResource(R.drawable.qq);
			}
		}else{
			holder2.faceicon.setVisibility(View.GONE);
		}
		holder2.tv_nick.setText(nick);
		// Runs last, so the checkbox ends up showing the isSelected value for this position.
		holder2.checkbox.setChecked(isSelected.get(gp).get(cp));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return child.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group.get(groupPosition).get("group");
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder=new ViewHolder();
		if (convertView==null) {
			convertView = inflater.inflate(R.layout.groups, null);
			holder.tv_group=(TextView)convertView.findViewById(R.id.textGroup);
			convertView.setTag(holder);
			
		} else {
			holder=(ViewHolder) convertView.getTag();
		}
		holder.tv_group.setText(group.get(groupPosition).get("group"));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	public void setSelectedPosition(int groupPosition,int childPosition){
		this.selectedGroupPosition=groupPosition;
		this.selectedChildPosition=childPosition;
	}
	public void initSelectedMap(){
		for (int i=0; i<group.size(); i++) {
			HashMap<Integer, Boolean> cSelected=new HashMap<Integer, Boolean>();
			for(int j=0;j<child.get(i).size();j++){
				cSelected.put(j, false);
			}
			isSelected.add(cSelected);
		}
	}
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	/**
	 * Walks every group and child in order and copies the nick, uin and robot values of each
	 * checked friend into a new map.
	 */
	public List<HashMap<String, Object>> getSelectedItem(){
		List<HashMap<String, Object>> selected=new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item=null;
		for (int i=0; i<group.size(); i++) {
			for(int j=0;j<child.get(i).size();j++){
				item=new HashMap<String, Object>();
				if(isSelected.get(i).get(j)){
					item.put("nick", child.get(i).get(j).get("nick"));
					item.put("uin", String.valueOf(child.get(i).get(j).get("uin")));
					item.put("robot", child.get(i).get(j).get("robot"));
					selected.add(item);
				}
			}
		}
		return selected;
	}
	class ViewHolder{
		TextView tv_group;
		TextView tv_nick;
		TextView tv_friend_status;
		LinearLayout layout_child;
		CheckBox checkbox;
		ImageView faceicon;
	}
	
}
