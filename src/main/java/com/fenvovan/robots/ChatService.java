/*
 * A background Android service that polls a web chat channel on a worker thread and turns each
 * polled event into an automatic action or reply. The loop started in onCreate waits until onBind
 * has supplied clientid, psessionid and vfwebqq, then dispatches each event by its poll_type to
 * the private, session, group, system and group-join handlers. The text handlers call autoReply,
 * which in groups applies banned-word penalties stored in the SQLite user table, answers built-in
 * and plugin # commands from QSet.plug, and otherwise falls back to matchWord for a chat reply.
 * Replies are posted on short-lived threads by the three Send*Reply methods. Settings, the
 * database and the HTTP client all live in the static QSet, and the msgType field carries
 * autoReply's routing decision back to ManageGroupMessage.
 */
package com.fenvovan.robots;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenvovan.others.QSet;
import com.fenvovan.robots.plug.Plug;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class ChatService extends Service  {
	private NotificationManager nManager;
	private Notification notification;
	private static final int ID=1;
	private IBinder binder=new LocalBinder();
	/**
	 * Volatile because onBind writes these session values on the main thread while the poll thread
	 * and the sender threads read them.
	 */
	private volatile String clientid;
	private volatile String psessionid;
	private volatile String vfwebqq;
	/**
	 * Routing codes for msgType: SystemMsg lets ManageGroupMessage send the reply as a session
	 * message when QSet.sendsess is set, while NormalMsg always sends it to the group.
	 */
	private static final int SystemMsg=0;
	private static final int NormalMsg=1;
	/**
	 * Static and created in onCreate; splitWords depends on it, so word segmentation only works
	 * once the service has been created.
	 */
	private static Analyzer analyzer;
	private int msgType=-1;
	/**
	 * Public static flag that keeps the poll loop running; onDestroy and a kick_message both clear
	 * it, and onCreate sets it again because a previous instance may have left it false.
	 */
	public static volatile boolean running=true;
	Random rand=new Random();
	/**
	 * Per-group chat on/off flag keyed by group code; autoReply adds a group as true the first
	 * time it handles a message from it, so every get() on this map comes after that put.
	 */
	private HashMap<String,Boolean> robotchatset=new HashMap<String,Boolean>();
	private Handler myHandler=new Handler(){
		// Runs on the thread that built the service, so the poll thread posts here to show UI:
		// what 0 shows the forced-offline toast, and what 1 shows a plugin notice as a system
		// alert with a one-second vibration.
		@Override  
	    public void handleMessage(Message msg) { 
	       switch(msg.what){
	       case 0:
			   Toast.makeText(ChatService.this, "您的帐号在另一地方登录，您已被迫下线", Toast.LENGTH_LONG).show();
			   break;	   
	       case 1:
	    	   AlertDialog alert=new AlertDialog.Builder(getApplicationContext()).setTitle("通知").setMessage(msg.getData().getString("message")).setPositiveButton("关闭",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
	    	   // A dialog built from the application context has no activity window, so the
	    	   // system-alert window type is what allows show() to work from a service.
	    	   alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.show();
				Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);
				break;
	       }  
	    }  
	};
	//收群聊消息
	private void ManageGroupMessage(JSONObject msg) {
		// The sender's text is built by joining every content element from index 1 onward; element
		// 0 is skipped, and non-string elements are added as their JSON text.
		try {
			String from_uin = String.valueOf(msg.getLong("from_uin"));
			String group_code=String.valueOf(msg.getLong("group_code"));//群号
			String send_uin=String.valueOf(msg.getLong("send_uin"));//发送人
			JSONArray content = msg.getJSONArray("content");
			String RecvStr="";
			for(int i=1;i<content.length();i++){
				RecvStr+=content.getString(i).toString();
			}
			
			RecvStr=RecvStr.trim();
			// Boolean.TRUE.equals treats a group missing from robotGstatus the same as one
			// switched off, so no reply is made.
			if(Boolean.TRUE.equals(QSet.robotGstatus.get(from_uin))){				
				// Set before the call only as a default; for group messages autoReply sets
				// SystemMsg straight away and sets NormalMsg again only after a successful kick.
				msgType=NormalMsg;
				String reply=autoReply(RecvStr,"group_message",send_uin,group_code);
				if(reply!=null){
					
					// Trace: an ordinary reply leaves msgType at SystemMsg, so with QSet.sendsess
					// on it goes privately to the sender as a session message, while the kick
					// announcement (NormalMsg) always goes to the group.
					if(msgType==NormalMsg){
							System.out.println("发群消息");
							SendGReply(reply,from_uin);
					}else{
						if(QSet.sendsess){
							SendSessReply(reply,from_uin,send_uin);
						}else{
							System.out.println("发群消息");
							SendGReply(reply,from_uin);
						}
					}
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}				
	}

	//私聊消息处理
	private void ManageMessage(JSONObject msg) {
		// Only the last element of content is used as the text; an empty array makes getString(-1)
		// throw a JSONException, which is caught and printed.
		try {
		
			String send_uin = String.valueOf(msg.getLong("from_uin"));
			JSONArray msg_contentary=msg.getJSONArray("content");
			String msg_content=msg_contentary.getString(msg_contentary.length()-1).trim();
				// Replies are made only to friends whose robotFstatus entry is TRUE; the "message"
				// type sends autoReply straight to matchWord, with no commands or penalties.
				if (Boolean.TRUE.equals(QSet.robotFstatus.get(send_uin))) {
					String reply=autoReply(msg_content,"message",String.valueOf(send_uin),null);
					if(reply!=null){
					SendFReply(reply,send_uin);
					}
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	//临时对话
	private void ManageSessMessage(JSONObject msg) {
		try {
			// Session messages have no per-user on/off check here; the reply goes back through
			// SendSessReply using the event's id field as the session id.
			String send_uin = String.valueOf(msg.getLong("from_uin"));
			String rec_uin = String.valueOf(msg.getLong("id"));
			JSONArray msg_contentary=msg.getJSONArray("content");
			int i=msg_contentary.length();
			String msg_content=msg_contentary.getString(i-1).trim();
				msg_content=autoReply(msg_content,"message",String.valueOf(send_uin),rec_uin);
				if(msg_content!=null)
					SendSessReply(msg_content,rec_uin,send_uin);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	//系统通知消息处理
	private void ManageSysMessage(JSONObject msg) {
		try {
		   String type = msg.getString("type");
		   String user = msg.getString("msg");
		   String account = msg.getString("account");
			// An allow-word list such as "hi|hello" becomes the regex "(.*hi|.*hello).*", so a
			// request is accepted when its text contains any of the words; the words are inserted
			// as regex, not as literal text.
			if(type.equals("verify_required")&&QSet.AutoAllowFriend){
System.out.println("验证加好友");
				String[] fanAllowWordstrs=QSet.fanAllowWord.split("\\|");
				String pattern="";
				for(String fanAllowWord:fanAllowWordstrs){
					pattern+=".*"+fanAllowWord+"|";
				}
				pattern=pattern.substring(0,pattern.length()-1);
				// A request that fails the word match is left alone here, because the deny branch
				// is only reached when AutoAllowFriend is off.
				if(user.matches("("+pattern+").*")){			
					// The account goes in as a bare JSON number and vfwebqq as a quoted string,
					// inside a hand-built r= form value.
					String params="r={\"account\":"+account+",\"vfwebqq\":\""+vfwebqq+"\"}";
					QSet.webqq.postUrl("http://s.web2.qq.com/api/allow_added_request2", params);
				}		
			}else if(type.equals("verify_required")&&QSet.AutoDeny){
				String params="r={\"account\":"+account+",\"msg\":\""+QSet.DenyFansMsg+"\",\"vfwebqq\":\""+vfwebqq+"\"}";
				QSet.webqq.postUrl("http://s.web2.qq.com/api/deny_added_request2", params);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//发送私聊回复
	private void SendFReply(final String sendData,final String sendid) {		
		// Each reply gets its own thread so the poll loop is not held up by the send; failures are
		// only printed.
		new Thread(new Runnable(){
			@Override
			public void run(){							
				Random random=new Random();
				// A random message id between 900 and 1899 is drawn for each send, because every
				// call creates a new Random.
				int MsgId=random.nextInt(1000)+900;
				
				try{					
					JSONObject params=new JSONObject();
					QSet.webqq.updateRefer("http://d.web2.qq.com/proxy.html?v=20110331002&callback=1&id=3");
					params.put("to", sendid);
					System.out.println("发个人消息");
					params.put("face", 0);
					JSONArray content=new JSONArray();
					content.put(sendData);					
					JSONArray font=new JSONArray();
					font.put("font");
					JSONObject font_detail=new JSONObject().put("name","宋体").put("size","12");
					JSONArray font_style=new JSONArray();
					font_style.put(0).put(0).put(0);
					font_detail.put("style",font_style);
					font_detail.put("color", "000000");
					font.put(font_detail);
					content.put(font);
					// The content array (text followed by a font descriptor) is sent as a JSON
					// string inside params, and the whole params object is then URL-encoded as the
					// r field.
					params.put("content", content.toString());
					params.put("msg_id", MsgId);
					MsgId+=1;
					params.put("clientid",clientid);
					params.put("psessionid",psessionid);
					// clientid and psessionid are sent both inside r and as separate form fields.
					String postData="r="+URLEncoder.encode(params.toString())+"&clientid="+clientid+"&psessionid="+psessionid;
					QSet.webqq.postUrl("http://d.web2.qq.com/channel/send_buddy_msg2", postData);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	//发送群回复
	private void SendGReply(final String sendData,final String gid) {			
		// Builds the same payload as SendFReply but with group_uin, font size 10 and a random
		// msg_id below 10000000.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					
					JSONObject params=new JSONObject();
					params.put("group_uin",gid);
					JSONArray content=new JSONArray();
					content.put(sendData);					
					JSONArray font=new JSONArray();
					font.put("font");
					JSONObject font_detail=new JSONObject().put("name","宋体").put("size","10");
					JSONArray font_style=new JSONArray();
					font_style.put(0).put(0).put(0);
					font_detail.put("style",font_style);
					font_detail.put("color", "000000");
					font.put(font_detail);
					content.put(font);
					
					params.put("content", content.toString());
					params.put("msg_id", new Random().nextInt(10000000));
					params.put("clientid",clientid);
					params.put("psessionid",psessionid);
					String postData="r="+URLEncoder.encode(params.toString())+"&clientid="+clientid+"&psessionid="+psessionid;
					System.out.println(postData);
					QSet.webqq.updateRefer("http://d.web2.qq.com/proxy.html?v=20110331002&callback=1&id=3");
					QSet.webqq.postUrl("http://d.web2.qq.com/channel/send_qun_msg2", postData);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	//发送会话回复
	private void SendSessReply(final String sendData,final String sess_id,final String sendid) {		
		// Sending takes two requests: a GET for the session signature, then the post, which
		// carries that value as group_sig.
		new Thread(new Runnable(){
			@Override
			public void run(){							
				Random random=new Random();
				int MsgId=random.nextInt(1000)+900;
				
				try{					
					JSONObject params=new JSONObject();
					String url="http://d.web2.qq.com/channel/get_c2cmsg_sig2"+"?id="+sess_id+"&to_uin="+sendid+"&service_type=0"+"&clientid="+clientid+"&psessionid="+psessionid+"&t="+System.currentTimeMillis();
					String vurl=QSet.webqq.HttpGet(url);
					JSONObject json=new JSONObject(vurl);
					// When the signature request returns a non-zero retcode, nothing is sent and
					// nothing is logged.
					if(json.getInt("retcode")==0){
					String v=json.getJSONObject("result").getString("value");
					
					QSet.webqq.updateRefer("http://d.web2.qq.com/proxy.html?v=20110331002&callback=1&id=3");
					params.put("to",sendid);
					params.put("group_sig", v);
					params.put("face", 0);
					JSONArray content=new JSONArray();
					content.put(sendData);					
					JSONArray font=new JSONArray();
					font.put("font");
					JSONObject font_detail=new JSONObject().put("name","宋体").put("size","12");
					JSONArray font_style=new JSONArray();
					font_style.put(0).put(0).put(0);
					font_detail.put("style",font_style);
					font_detail.put("color", "000000");
					font.put(font_detail);
					content.put(font);
					params.put("content", content.toString());
					params.put("msg_id", MsgId);
					MsgId+=1;
					params.put("service_type", 0);
					params.put("clientid",clientid);
					params.put("psessionid",psessionid);
					String postData="r="+URLEncoder.encode(params.toString())+"&clientid="+clientid+"&psessionid="+psessionid;
					QSet.webqq.postUrl("http://d.web2.qq.com/channel/send_sess_msg2", postData);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	//自动回复部分，包括机器人部分
	private String autoReply(String msg,String type,String send_id,String group_id){
		// Returns the reply text or null for no reply. Only "group_message" goes through penalties
		// and commands; every other type goes straight to matchWord.
		msg=msg.trim();
		String result=null;
		 if(type.equals("group_message")){
			 msgType=SystemMsg;
			 if(!robotchatset.containsKey(group_id)){
				 robotchatset.put(group_id, true);
			 }
				 if(checkBanWord(msg)){
					
						// Each of these lookups is a blocking HTTP request made on the poll
						// thread: two number lookups plus a fetch of the full member list.
						String group_num=getRealGroupNum(group_id);
						String send_num=getRealQQNum(send_id);
						HashMap<String,Object> sender_info=getSenderInfo(send_num,group_num);
						String sender_name=(String)sender_info.get("nick");
						// This flag is the robot's own creator or manager status in the group, not
						// the sender's, so penalties apply only where the robot can remove
						// members; otherwise the message goes on to command handling.
						boolean isAdmin=Boolean.TRUE.equals(sender_info.get("robotisadmin"));
						if(isAdmin){
							Cursor c=QSet.db.rawQuery("SELECT * FROM user where qq=? and gid=?", new String[] { String.valueOf(send_num), String.valueOf(group_num) });
							int warn=0;
							int coin=0;
							// For a known member, warn is raised locally to match the SQL update,
							// and coin is read before the deduction, so the reported balance is
							// coin minus penaltyWord.
							if(c.moveToNext()){
								warn=c.getInt(c.getColumnIndex("warn"))+1;
								coin=c.getInt(c.getColumnIndex("coin"));
								String update="update user set warn=warn+1,coin=coin-"+QSet.penaltyWord+" where qq=? and gid=?";
								QSet.db.execSQL(update,new Object[] { send_num, group_num });	
								
								// Example: with warnTimesWord 3, the third offence gives warn 3,
								// so removal is tried; a first offence adds a row with warn 1
								// instead and never reaches this check.
								if(warn>=QSet.warnTimesWord){
									QSet.webqq.updateRefer("http://s.web2.qq.com/proxy.html?v=20110412001&callback=1&id=3");
									String post=QSet.webqq.postUrl("http://qinfo.clt.qq.com/cgi-bin/qun_info/delete_group_member", "gc="+group_num+"&bkn="+QSet.G_TK+"&ul="+send_num);
									// Success is judged only by the response starting with
									// {"ec":0. The member's row is then deleted, so their warning
									// count and balance start over, and NormalMsg routes the
									// announcement to the group.
									if(post.startsWith("{\"ec\":0")){
										c.close();
										String delete="DELETE FROM user where qq=? and gid=?";
										QSet.db.execSQL(delete,new Object[] { send_num, group_num });																	
										msgType=NormalMsg;
										return sender_name+"赢得了一张飞机票，大家欢送他起飞~";				
									}
									else{
										c.close();
									}
								}
							}else{
								warn=1;
								coin=QSet.DefaultMoney;
								// A new offender's row starts at DefaultMoney already minus the
								// penalty, with a warn count of 1.
								QSet.db.execSQL("INSERT INTO user VALUES (NULL,?,?, ?, ?,?,?,?,?)",new Object[] { send_num,group_num,sender_name, "1", "0",coin-QSet.penaltyWord,"0", "0" });						
							}
							c.close();
							// Example: coin 100, penaltyWord 10 and warn 2 report 2 warnings, 10
							// deducted and 90 left; with warnTimesWord 3 the next line adds 1
							// chance remaining.
							result=sender_name+"你已受到"+String.valueOf(warn)+"条警告\r\n扣除"+QSet.CoinName+QSet.penaltyWord+",剩余"+QSet.CoinName+":"+String.valueOf(coin-QSet.penaltyWord)+"\r\n";
							if(QSet.warnTimesWord>0){
								result+="还有"+String.valueOf(QSet.warnTimesWord-warn)+"次机会，"+QSet.robotname+"将自动把你移出群,请文明用语，不要发表广告内容!";
							}
							return result;
						}
					 
				 }
				 
				 // A bare sign-in word without '#' gets only a hint telling the user to use the #
				 // command form.
				 if(msg.equals("签到")){
						result="每日签到，请发送[#签到]";
						return result;
					}else if(msg.equals("#开启聊天功能")||msg.equals("#说话")){
						String group_num=getRealGroupNum(group_id);
						String send_num=getRealQQNum(send_id);
						HashMap<String,Object> sender_info=getSenderInfo(send_num,group_num);
						String sender_name=(String)sender_info.get("nick");
						// The permission check uses the global allctrlrobot setting, not the
						// sender's role, so either every member can switch chat on and off or none
						// can.
						if(!QSet.allctrlrobot){
							result=sender_name+" 操作失败，你没权限开启"+QSet.robotname+"聊天功能";
						}else{
							if(robotchatset.get(group_id)){
								result=sender_name+" "+QSet.robotname+"聊天功能已开启，无须重复发送";
							}else{
								robotchatset.put(group_id,true);
								result=sender_name+"操作成功，"+QSet.robotname+"聊天功能已开启";
							}					
						}
						return result;
					}else if(msg.equals("#关闭聊天功能")||msg.equals("#闭嘴")){
						String group_num=getRealGroupNum(group_id);
						String send_num=getRealQQNum(send_id);
						HashMap<String,Object> sender_info=getSenderInfo(send_num,group_num);
						String sender_name=(String)sender_info.get("nick");
						if(!QSet.allctrlrobot){
							result=sender_name+" 操作失败，你没权限关闭"+QSet.robotname+"聊天功能";
						}else{
							if(!robotchatset.get(group_id)){
								result=sender_name+" "+QSet.robotname+"聊天功能已关闭，无须重复发送";
							}else{
								robotchatset.put(group_id,false);
								result=sender_name+"操作成功，"+QSet.robotname+"聊天功能已关闭";
							}					
						}
						return result;	
					}else if(msg.equals("#等级")){
						String group_num=getRealGroupNum(group_id);
						String send_num=getRealQQNum(send_id);
						HashMap<String,Object> sender_info=getSenderInfo(send_num,group_num);
						Cursor c=QSet.db.rawQuery("SELECT * FROM user where qq=? and gid=?", new String[] { String.valueOf(send_num), String.valueOf(group_num) });
						String coinrank="";
						// The cursor is closed before getCoinPlace opens its own query over the
						// same table.
						if(c.moveToNext()){							
							int coin=c.getInt(c.getColumnIndex("coin"));
							c.close();
							int rank=getCoinPlace(send_num,group_num);
							coinrank=" 排名:"+rank+" ";
							coinrank+=QSet.CoinName+":"+coin;
							result=sender_info.get("nick")+"你的等级为〖"+getRank(coin)+"〗"+coinrank;									
						}else{
							// A member with no row yet is added with DefaultMoney and no warnings,
							// then ranked like anyone else.
							c.close();
							int coin=QSet.DefaultMoney;
							QSet.db.execSQL("INSERT INTO user VALUES (NULL,?,?, ?, ?,?,?,?,?)",new Object[] { send_num,group_num,(String)sender_info.get("nick"), "0", "0",coin,0,0});
							int rank=getCoinPlace(send_num,group_num);
							coinrank=" 排名:"+rank+" ";
							coinrank+=QSet.CoinName+":"+coin;
							result=sender_info.get("nick")+"你的等级为〖"+getRank(coin)+"〗"+coinrank;									
								
						}																		
						return result;
					}else if(msg.equals("#黑名单")){							
						String banlist="";
						int doit=0;
						// The query has no group filter, so every banlist row is listed, with its
						// bantime shown in milliseconds as yyyy-MM-dd.
						Cursor c=QSet.db.rawQuery("SELECT * FROM banlist", null);
						while(c.moveToNext()){
							banlist=banlist+c.getString(c.getColumnIndex("banqq"))+"  加黑日期："+transferLongToDate("yyyy-MM-dd",Long.valueOf(c.getLong(c.getColumnIndex("bantime"))))+"\n";	
							doit=1;						
						}
						c.close();
						if(doit==0){
							result="黑名单列表为空";
						}else{
							result="本群黑名单如下:\n"+banlist;
						}
						return result;
					}else if(msg.equals("#帮助")||msg.equals("#功能")){
						
						result="◆────功能列表────◆\n"+"【查看等级】　指令: #等级\n ";
						// Lists only plugins whose "boolean:enable" setting is true, printing
						// their PlugName(), while the dispatch below looks plugins up by map key.
						for (Map.Entry<String, Plug> entry : QSet.plug.entrySet()) {
								if((Boolean)QSet.plug.get(entry.getKey()).GetSetting().get("boolean:enable")){
								result+="【"+QSet.plug.get(entry.getKey()).getTitle()+"】　指令: #"+QSet.plug.get(entry.getKey()).PlugName()+"\n";
								}
	                    }                       	
						return result+="发送[#指令 帮助]查看详细使用说明\n如[#签到 帮助]";									
					}
					// 带参数的插件指令，如 "#指令 参数"
					Pattern p=Pattern.compile("[＃|#]([^\\s]*)\\s([^\"]+)");
					Matcher m=p.matcher(msg);
					if(m.find()){
						String cmd=m.group(1);
						String param=m.group(2).trim();
						String group_num=getRealGroupNum(group_id);
						String send_num=getRealQQNum(send_id);		
						HashMap<String,Object> sender_info=getSenderInfo(send_num,group_num);
						// Unknown commands or plugins without commands fall through to the
						// no-parameter form and then to chat; a known but disabled plugin gets the
						// "feature not enabled" reply.
						if(QSet.plug.containsKey(cmd)&&QSet.plug.get(cmd).hasCommond()){
						if((Boolean)QSet.plug.get(cmd).GetSetting().get("boolean:enable")){
							
						result=QSet.plug.get(m.group(1)).out(sender_info,param);
						
						// A reply of "[notic]Hi[/notic]done" shows "Hi" in a system alert through
						// myHandler and sends "done" to the chat; the pattern has no DOTALL, so a
						// notice containing a line break is not split out.
						if(result.startsWith("[notic]")){
							Matcher m1 = Pattern.compile("\\[notic\\](.*)\\[/notic\\]").matcher(result);
			     			if(m1.find()){
			     				System.out.println(m.group(1));
			     				int end=result.indexOf("[/notic]");
			     				if(end!=-1){
			     					result=result.substring(end+"[/notic]".length(),result.length());
			     					Bundle bundle = new Bundle();
			     					bundle.putString("message",m1.group(1));
			     					Message msg1 = new Message();
			     					msg1.setData(bundle);
			     					msg1.what=1;
			     					myHandler.sendMessage(msg1);
			     				}               
			     			}	               
						}
						return result;
						}
						return (String)sender_info.get("nick")+"　【"+m.group(1)+"】功能未开启";
							
						}
						
					}
					// 不带参数的插件指令，如 "#指令"
					Pattern p1=Pattern.compile("[＃|#](.+)");
					Matcher m1=p1.matcher(msg);
					if(m1.find()){
						// The map check uses the trimmed command, but the out() call below looks
						// the plugin up by the untrimmed group.
						String cmd=m1.group(1).trim();
						String group_num=getRealGroupNum(group_id);
						String send_num=getRealQQNum(send_id);		
						HashMap<String,Object> sender_info=getSenderInfo(send_num,group_num);
						if(QSet.plug.containsKey(cmd)&&QSet.plug.get(cmd).hasCommond()){
						if((Boolean)QSet.plug.get(cmd).GetSetting().get("boolean:enable")){
							
						result=QSet.plug.get(m1.group(1)).out(sender_info,"");
						
						if(result.startsWith("[notic]")){
							Matcher m2 = Pattern.compile("\\[notic\\](.*)\\[/notic\\]").matcher(result);
			     			if(m2.find()){
			     				System.out.println(m1.group(1));
			     				int end=result.indexOf("[/notic]");
			     				if(end!=-1){
			     					result=result.substring(end+"[/notic]".length(),result.length());
			     					Bundle bundle = new Bundle();
			     					bundle.putString("message",m2.group(1));
			     					Message msg1 = new Message();
			     					msg1.setData(bundle);
			     					msg1.what=1;
			     					myHandler.sendMessage(msg1);
			     				}               
			     			}	               
						}
						return result;
						}
						return (String)sender_info.get("nick")+"　【"+cmd+"】功能未开启";
							
						}
						
					}
					
					
	                // Chat replies are given only while the group's flag is on. With Usepound set,
	                // only messages starting with '#' are answered, with the '#' removed before
	                // matching, so "#hello" that is not a plugin command is matched as "hello".
	                if(robotchatset.get(group_id)){
	                	if(!QSet.Usepound){
	                		result=matchWord(msg);
						}else{
							if(msg.startsWith("#")){
							result=matchWord(msg.substring(1,msg.length()));
							}
						}
	                	
	                }
		 }else{
			 result=matchWord(msg);
		 }
		 return result;
	}

	/**
	 * Uses the same alternation pattern as the friend allow-words: with refuseWord "ad|spam", any
	 * message containing "ad" or "spam" counts as banned; a warnings switch that is off makes
	 * every message pass.
	 */
	private boolean checkBanWord(String msg) {
		if(!QSet.sendWarnWord)
			return false;
		
		String[] refuseWordstrs=QSet.refuseWord.split("\\|");
		String pattern="";
		for(String refuseword:refuseWordstrs){
			pattern+=".*"+refuseword+"|";
		}
		pattern=pattern.substring(0,pattern.length()-1);
		if(msg.matches("("+pattern+").*")){
			return true;
		}		
		return false;
	}
	/**
	 * QSet.Rank holds entries of a name followed by "min~max". The first range with min ≤ coin <
	 * max wins, so with "Bronze 0~100" and "Silver 100~500" a coin of 100 gives Silver; null is
	 * returned when no range fits.
	 */
	private String getRank(int mycoin){
		Pattern p=Pattern.compile("([^\\n\\s]*)\\s*(\\d+)~(\\d+)",Pattern.DOTALL);
		Matcher m=p.matcher(QSet.Rank);
		String myRank=null;
		while (m.find()) {
			int min=Integer.parseInt(m.group(2));
			int max=Integer.parseInt(m.group(3));
			boolean is=(mycoin>=min)&(mycoin<max);
			if(is){
				myRank=m.group(1);
				break;
			}
		}
		return myRank;
	}
	/**
	 * Rows are read from the lowest coin up while a counter counts down from the total. With 5
	 * members and the sender second lowest, the counter ends at 3 and the result is 4, so the
	 * richest member is 1; a sender not in the table also gets 1.
	 */
	private int getCoinPlace(String send_num,String group_num){
		String sql="select * from user where"+" gid = ?"+" order by coin asc";
		Cursor c=QSet.db.rawQuery(sql, new String[] { String.valueOf(group_num) });
		int count=c.getCount();
		   while(c.moveToNext()) {
		    count--;
		    if(c.getString(c.getColumnIndex("qq")).equals(send_num)){
		     break;
		    }
		       
		   }
		   c.close();
		return count+1;
		
	}
	/**
	 * Turns the session's group code into the real group number through a lookup of type 4; any
	 * failed request or parse is silently swallowed and the method returns "0".
	 */
	private String getRealGroupNum(String gid) {
		String url="http://s.web2.qq.com/api/get_friend_uin2"+"?tuin="+gid+"&verifysession=&type=4"+"&code=&vfwebqq="+vfwebqq+"&t="+System.currentTimeMillis();
		String gnum="0";
		String gnumResult=QSet.webqq.HttpGet(url);
		try {
			JSONObject g=new JSONObject(gnumResult);
			JSONObject f=new JSONObject(g.getString("result"));
			gnum=f.getString("account");
		
		} catch (Exception e) {			
		}
		return gnum;
	}
	
	/**
	 * Same lookup with type 1 for a member uin; returns null when the request or the parse fails.
	 */
	private String getRealQQNum(String uin) {
		String url="http://s.web2.qq.com/api/get_friend_uin2"+"?tuin="+uin+"&verifysession=&type=1"+"&code=&vfwebqq="+vfwebqq+"&t="+System.currentTimeMillis();
		String qqnum=null;
		String qqnumResult=QSet.webqq.HttpGet(url);
		try {
			JSONObject q=new JSONObject(qqnumResult);
			JSONObject f=new JSONObject(q.getString("result"));
			qqnum=f.getString("account");
		
		} catch (Exception e) {			
		}
		return qqnum;
	}
	
	/**
	 * Returns a map with the sender's bracketed nick, senderisadmin, groupnum and uin, plus the
	 * robot's own robotisadmin, robotnick and robotnum. An empty map is returned when the response
	 * lacks the callback wrapper, in which case callers print a null nick and no penalties apply.
	 */
	private HashMap<String,Object> getSenderInfo(String send_id,String group_id) {
		String url="http://qun.qzone.qq.com/cgi-bin/get_group_member?uin="+QSet.robotQQ+"&groupid="+group_id+"&random="+QSet.webqq.randNumber()+"&g_tk="+QSet.G_TK;
		String nameResult=QSet.webqq.HttpGet(url);
		
		HashMap<String,Object> sender=new HashMap<String,Object>();
		if(nameResult!=null&&nameResult.indexOf("_Callback")>-1){
			// The member list arrives wrapped in a callback; the JSON is cut from its {"alpha"
			// start up to the last four characters, which removes the wrapper.
			nameResult=nameResult.substring(nameResult.indexOf("{\"alpha"), nameResult.length()-4);
			try {
				JSONObject n=new JSONObject(nameResult);
				if(n.has("item")){
				JSONArray items=n.getJSONArray("item");	
				String sender_name="";
				for(int i=0;i<items.length();i++){
					JSONObject items_detail=items.getJSONObject(i);
					if(String.valueOf(items_detail.getString("uin")).equals(send_id)){
						sender_name="【"+items_detail.getString("nick")+"】";
						// Only the &nbsp; and &amp; entities are unescaped in the sender's nick,
						// whereas the robot's nick is URL-decoded instead.
						sender_name=sender_name.replace("&nbsp;", " ");
						sender_name=sender_name.replace("&amp;", "&");
						sender.put("senderisadmin", items_detail.getInt("iscreator")==1||items_detail.getInt("ismanager")==1);
						sender.put("groupnum",group_id);
						sender.put("uin",send_id);
						sender.put("nick",sender_name);
						break;
					}
				}
				String robot_name="";
				for(int i=0;i<items.length();i++){
					JSONObject items_detail=items.getJSONObject(i);
					if(String.valueOf(items_detail.getString("uin")).equals(QSet.robotQQ)){
						robot_name="【"+items_detail.getString("nick")+"】";
						robot_name=URLDecoder.decode(robot_name);
						sender.put("robotisadmin", items_detail.getInt("iscreator")==1||items_detail.getInt("ismanager")==1);
						sender.put("robotnick",robot_name);
						sender.put("robotnum",items_detail.getString("uin"));
						break;		
					}
				 }
				
			}
			} catch (Exception e) {	
				e.printStackTrace();
			}		
		}
		return sender;
	}
	/**
	 * Returns null when nothing matches and notmatchreply is set; otherwise a miss gets a random
	 * entry from the '|'-separated unknowch list.
	 */
	private String matchWord(String msg) {
		String result = null;
		if(QSet.usenetword){
			
			// In network mode the text and QSet.imei are posted to a remote chat endpoint, and an
			// empty reply or the literal string "null" counts as no answer.
			String params="source="+URLEncoder.encode(msg)+"&uid="+QSet.imei;
			result=QSet.webqq.postUrl("http://chatbot.example/robot/autochat/test.php", params);
			if(result==null||result.equals("null")){
				result = null;
			}else{
				result=expandPlaceholders(result);
				return result;
			}
			if (result==null)
			{
				if(!QSet.notmatchreply){
					String robotreply[]=QSet.unknowch.split("\\|");
					result=expandPlaceholders(robotreply[new Random().nextInt(robotreply.length)]);
				}					
			}
			return result;
		}
		String reply = null;
		// LIKE '%'+msg matches stored prompts that end with the message, and order by random()
		// picks one at random among several matches; '%' or '_' typed in the message also act as
		// wildcards.
		Cursor c = QSet.db.rawQuery("SELECT * FROM ciku where chat1 like ? order by random()", new String[] { "%" + msg });
		if (c.moveToNext()) {
			reply= c.getString(c.getColumnIndex("chat2"));
		} else {
			if(QSet.UseFenCi){
				 System.out.println("继续分词查找");
				// splitWords ends with a trailing comma, which split(",") drops; tokens are sorted
				// by length, so the loop tries the longest token first.
				String major=splitWords(msg);
				String[] strsf=major.split(",");
				MyString[] strs=new MyString[strsf.length];
				for (int i =0; i < strsf.length; i++){
					strs[i]=new MyString(strsf[i]);
				}
				Arrays.sort(strs);
				for(int i=strs.length-1;i>=0;i--){
					c.close();
					// Each token is used as the whole LIKE pattern with no wildcards, so it
					// matches only prompts equal to the token; the previous cursor is closed
					// before each new query.
					c=QSet.db.rawQuery("SELECT * FROM ciku where chat1 like ? order by random()", new String[] { strs[i].text });
					if(c.moveToNext()){
						reply=c.getString(c.getColumnIndex("chat2"));
						break;
					}
				}		
			}
		}
		c.close();
		if (reply == null)
		{
			if(!QSet.notmatchreply){
				String robotreply[]=QSet.unknowch.split("\\|");
				result=expandPlaceholders(robotreply[new Random().nextInt(robotreply.length)]);
			}				
		}else{
			result=expandPlaceholders(reply);
		}
		return result;
	}
	
	
	/**
	 * 显示通知
	 */
	private void showNotification() {
		// 创建一个Notification
		Notification notification = new Notification(R.drawable.qicon,
				"QQ群机器人登录成功", System.currentTimeMillis());
		// The first Notification only carries the icon, ticker text and time into the Builder
		// below; notify with ID 1 shows the ongoing entry, and onDestroy cancels it with the same
		// ID.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// 点击通知时返回主界面
		Intent i = new Intent(Intent.ACTION_MAIN);
		// Launcher action and category plus NEW_TASK let the tap start MainActivity from a service
		// context, or bring an existing task to the front.
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(getPackageName(),
				getPackageName() + ".MainActivity");
		i.setComponent(cn);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		notification = new Notification.Builder(this).setSmallIcon(notification.icon)
				.setTicker(notification.tickerText).setWhen(notification.when)
				.setContentTitle("QQ群机器人运行中").setContentText("点击返回程序").setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, i, 0)).build();

		nManager.notify(ID, notification);
	}
	
	/**
	 * Formats epoch milliseconds with the given pattern in the device's default time zone.
	 */
	private static String transferLongToDate(String dateFormat,Long millSec){     
	      SimpleDateFormat sdf= new SimpleDateFormat(dateFormat);    
	      Date date= new Date(millSec);    
	      return sdf.format(date);     
	}
	
	/**
	 * Fills reply templates: [date] becomes yyyy-MM-dd, [time] HH:mm:ss, [enter] a CRLF and [name]
	 * a generic "you", and the three robot-name tags all become QSet.robotname.
	 */
	private String expandPlaceholders(String s) {
		SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
		java.util.Calendar c = java.util.Calendar.getInstance();
		String dateTime = sf.format(c.getTime());// 取出时间字符串
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		java.util.Calendar cl = java.util.Calendar.getInstance();
		String date = sdf.format(cl.getTime());// 取出日期字符串

		s = s.replace("[date]", date);
		s = s.replace("[time]", dateTime);
		
		s=s.replace("[enter]","\r\n");
		s=s.replace("[name]","你");
		s=s.replace("[robotname]",QSet.robotname);
		s=s.replace("[cname]",QSet.robotname);
		s=s.replace("[cqname]",QSet.robotname);
		
		return s;
	}
	
	/**
	 * Lets clients in the same process reach this service instance directly after binding.
	 */
	public class LocalBinder extends Binder{
		ChatService getService(){
			return ChatService.this;
		}
		
	}

	/**
	 * Binding is what delivers the session: setting psessionid releases the poll loop, which spins
	 * in 100 ms sleeps until it is non-null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		clientid=intent.getStringExtra("clientid");
		psessionid=intent.getStringExtra("psessionid");
		vfwebqq=intent.getStringExtra("vfwebqq");
		return this.binder;
	}

	@Override
	public void onCreate() {
		// 获取状态通知栏管理
		nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		analyzer= new IKAnalyzer(true);
		notification=new Notification();
		long when = System.currentTimeMillis();//得到长整数调用currentTimeMillis()，
		//用于获取系统时钟的当前时间
	        //声明一个通知的图标
	        notification.icon = R.drawable.ic_launcher;
	        //设置通知显示的文本信息
	        notification.tickerText="测试Notifaction";
	        //设置什么时间触发事件
	        notification.when=when;	  
	        notification.sound=null;
	        notification.flags=Notification.FLAG_NO_CLEAR;
	        //设置发出声音为默认
	        notification.defaults=Notification.DEFAULT_SOUND;
	        notification.defaults=Notification.DEFAULT_ALL;
		// Reset because running is static and a kicked or destroyed earlier instance may have left
		// it false.
		running=true;
		showNotification();
		
		new Thread(new Runnable(){
			@Override
			public void run() {							
				// Cleared at the start of each poll thread so only a kick seen by this loop
				// triggers the shutdown below.
				QSet.kick=false;
				while(running){
				try{
					if(psessionid==null){//等onBind传来会话参数再取消息
						Thread.sleep(100);
						continue;
					}
				  	QSet.webqq.updateRefer("http://d.web2.qq.com/proxy.html?v=20110331002&callback=1&id=2");
						// Polls with key 0 and an empty ids list; params is reused further down
						// for join-request URLs but is rebuilt here on every pass.
						String params="r={\"clientid\":\""+clientid+"\",\"psessionid\":\""+psessionid+"\",\"key\":0,\"ids\":[]}&clientid="+clientid+"&psessionid="+psessionid;
						String sendData=QSet.webqq.postUrl("http://d.web2.qq.com/channel/poll2", params);
						
						System.out.println("刷新参数:"+params);
					if(sendData!=null){
                        JSONObject msgJson=new JSONObject(sendData);
                        // Events are handled only when retcode is 0 and a result array is present;
                        // other responses are ignored until the next poll.
                        if(msgJson.getInt("retcode")==0){
                        	if(msgJson.has("result")){
                                JSONArray msgArray=msgJson.getJSONArray("result");
                                for(int count=0;count<msgArray.length();count++){
                                        JSONObject msgDetail=msgArray.getJSONObject(count);                                       
                                        String msg_type=msgDetail.getString("poll_type");  
                                        // Each event type is handled only when its feature switch
                                        // is on: private messages need StartFansRobot, session
                                        // messages either switch, and group, system and join
                                        // events StartGroupRobot.
                                        if(msg_type.equals("message")&&QSet.StartFansRobot){//私聊
                                        	ManageMessage(msgDetail.getJSONObject("value"));
                                        }else if(msg_type.equals("sess_message")&&(QSet.StartGroupRobot||QSet.StartFansRobot)){//对象的message
                                        	ManageSessMessage(msgDetail.getJSONObject("value"));                             	
                                        }else if(msg_type.equals("group_message")&&QSet.StartGroupRobot){//群message
                                        	ManageGroupMessage(msgDetail.getJSONObject("value"));
                                        }else if(msg_type.equals("system_message")&&QSet.StartGroupRobot){
                                        	ManageSysMessage(msgDetail.getJSONObject("value"));
                                        }else if(msg_type.equals("sys_g_msg")&&QSet.StartGroupRobot){
                                        	JSONObject value=msgDetail.getJSONObject("value");
                                        	String msg="";
                                        	long gcode;
                                        	long from;
                                        	long request_uin;
                                        	
                                        	msg=value.getString("msg");
                                        	gcode=value.getLong("gcode");
                                        	from=value.getLong("from_uin");
                                        	request_uin=value.getLong("request_uin");
                                        	String type=value.getString("type");
                                        	if(type.equals("group_request_join")){
                                        		if(QSet.AutoGroupAllow){
                                        			// The requester's real number is checked against
                                        			// banlist first; a banned requester is refused with
                                        			// a fixed message, whatever the allow words say.
                                        			String qq=getRealQQNum(String.valueOf(request_uin));
                									boolean isban=false;
                            						Cursor c=QSet.db.rawQuery("SELECT * FROM banlist where banqq=?", new String[] { String.valueOf(qq) });
                            						if(c.getCount()>0){
                            							isban=true;
                            						}
                            						c.close();
                									if(!isban){
                	                					String[] groupAllowWordstrs=QSet.groupAllowWord.split("\\|");
                	                					String pattern="";
                	                					for(String refuseword:groupAllowWordstrs){
                	                						pattern+=".*"+refuseword+"|";
                	                					}
                	                					pattern=pattern.substring(0,pattern.length()-1);   	                					
                	                					String sender_name="";
                	                					// The join message must contain one of the
                	                					// groupAllowWord entries; an empty list skips this
                	                					// refusal, so every request that is not banned is
                	                					// let in.
                	                					if(!msg.matches("("+pattern+").*")&&(!QSet.groupAllowWord.equals(""))){
                	                						QSet.webqq.updateRefer("http://d.web2.qq.com/proxy.html?v=20110331002&callback=1&id=2");
                	                					msg=URLEncoder.encode("抱歉，您输入的加群验证不正确");
                	                					String t=System.currentTimeMillis()+"";
                	                					params="";
                	                        	    	params="http://d.web2.qq.com/channel/op_group_join_req"+"?group_uin="+from+"&req_uin="+request_uin+"&msg="+msg+"&op_type=3"+"&clientid="+clientid+"&psessionid="+psessionid+"&t="+t;	
                	                					QSet.webqq.HttpGet(params);               	                					
                	                				}else{
                	                					QSet.webqq.updateRefer("http://d.web2.qq.com/proxy.html?v=20110331002&callback=1&id=2");
                	                					String t=System.currentTimeMillis()+"";
                	                					params="";
                	                        	    	params="http://d.web2.qq.com/channel/op_group_join_req"+"?group_uin="+from+"&req_uin="+request_uin+"&msg=&op_type=2"+"&clientid="+clientid+"&psessionid="+psessionid+"&t="+t;	
                	                        	    	String resu=QSet.webqq.HttpGet(params);
                	                        	    	// Only a response containing "retcode":0 leads to
                	                        	    	// the welcome steps: fetching the newcomer's nick
                	                        	    	// and gender, filling XXX or xxx in the welcome,
                	                        	    	// renaming their group card, and posting the welcome
                	                        	    	// to the group.
                	                        	    	if(resu.indexOf("\"retcode\":0")>-1){
	                	                        	    	String welcome=QSet.welcome;
	                	                        	    	String strangerjson= QSet.webqq.HttpGet("http://s.web2.qq.com/api/get_stranger_info2"+"?verifysession=&gid=0&code=&tuin="+request_uin+"&vfwebqq="+vfwebqq+"&t="+System.currentTimeMillis());
	                	                					String group_num=getRealGroupNum(String.valueOf(gcode));
	                	                					String qq_num=getRealQQNum(String.valueOf(request_uin));
	                	                        	    	
	                	                					JSONObject stranger= new JSONObject(strangerjson);
	                	                					JSONObject stranger_result=new JSONObject();
	                	                					String sex="";
	                	                					if(stranger.getInt("retcode")==0){
	                	                						stranger_result= stranger.getJSONObject("result");
	                	                						sender_name=stranger_result.getString("nick");
	                	                						sex=stranger_result.getString("gender");
	                	                						welcome=welcome.replace("XXX", sender_name);
	                	                						welcome=welcome.replace("xxx", sender_name);
	                	                					}
	                	                					if(QSet.autoCardRename){
	                	                						// Any gender other than "male", including the empty
	                	                						// value left when the profile lookup fails, gets the
	                	                						// cardFemale prefix.
	                	                						String newname=sex.equals("male")?QSet.cardMale:QSet.cardFemale;
	                	                						QSet.webqq.postUrl("http://qinfo.clt.qq.com/cgi-bin/qun_info/set_group_card","gc="+group_num+"&bkn="+QSet.G_TK+"&u="+qq_num+"&name="+newname+sender_name);	
	                	                					}
	                	                					
	                	                					if(!QSet.welcome.equals("")){
	                	                						SendGReply(welcome,String.valueOf(from));
	                	                					}
                	                        	    	}
                	                					
                	                				}
                								}else{	    	                					
                	                				QSet.webqq.updateRefer("http://d.web2.qq.com/proxy.html?v=20110331002&callback=1&id=2");
                	                				//拒绝时要发一个消息说拒绝原因
                	                				String t=System.currentTimeMillis()+"";
                	                				msg=URLEncoder.encode("抱歉，您已被加黑，不能进入此群");
                	                				params="";
                	                        	    params="http://d.web2.qq.com/channel/op_group_join_req"+"?group_uin="+from+"&req_uin="+request_uin+"&msg="+msg+"&op_type=3"+"&clientid="+clientid+"&psessionid="+psessionid+"&t="+t;
                	                				QSet.webqq.HttpGet(params);
                	                			}
                                        	}else if(QSet.AutoGroupDeny){
                                        		QSet.webqq.updateRefer("http://d.web2.qq.com/proxy.html?v=20110331002&callback=1&id=2");
                    	    					msg=URLEncoder.encode(QSet.DenyGroupMsg);
                    	    					params="";
	                	                    	params="http://d.web2.qq.com/channel/op_group_join_req"+"?group_uin="+from+"&req_uin="+request_uin+"&msg="+msg+"&op_type=3"+"&clientid="+clientid+"&psessionid="+psessionid+"&t="+System.currentTimeMillis();	
                    	    					QSet.webqq.HttpGet(params);    
                                        	}  
                                        }
                                        }else if(msg_type.equals("kick_message")){   
                                        	// A kick ends the for loop at once and ends the while
                                        	// loop after the usual three-second sleep, then the
                                        	// code below shows the toast and stops the service.
                                        	running=false;
                                        	
                                        	QSet.kick=true;
                                        	break;
                                        }
                                        
                                }
                        }
                        
                   }
					}
                    // The sleep is inside the try, so after an exception the next poll starts
                    // immediately rather than waiting three seconds.
                    Thread.sleep(3000);//三秒去取一次？
                    System.gc();
				}catch(Exception e){
					System.out.println("出错了");
					e.printStackTrace();
				}				
				}
				
				// The direct onDestroy call clears running and removes the notification at once;
				// stopSelf then asks the system to end the service.
				if(QSet.kick){
					Message msg = new Message();
	                msg.what=0;
	                myHandler.sendMessage(msg);
	                onDestroy();
	                stopSelf();
				}
				
			}			
		}).start();
	}
	

	@Override
	public void onDestroy() {
		// The poll thread only sees this between passes, so it can still finish its current
		// request and up to three seconds of sleep.
		running=false;
		nManager.cancel(ID);
		super.onDestroy();
	}


		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// START_STICKY makes the system recreate the service after it is killed; the new poll
			// loop then waits until a bind supplies the session again.
			return START_STICKY;
		}
		/**
		 * Returns the analyzer's tokens joined with a comma after each, e.g. "a,b,"; per the
		 * Lucene contract the stream is reset before reading and ended and closed afterward.
		 */
		public String splitWords(String str){  
			StringReader reader = new StringReader(str);  
			StringBuffer sb=new StringBuffer();
			TokenStream ts = analyzer.tokenStream("", reader);  
			CharTermAttribute ta= ts. getAttribute(CharTermAttribute. class);  
			try {  
				ts.reset();
				while(ts.incrementToken()){
					sb.append(ta.toString()+",");
				}  
				ts.end();
				ts.close();
			} catch (IOException e) {  
				e.printStackTrace();  
			}
			reader.close();
			return sb.toString();  
		}  
		/**
		 * Sort key for segmented words: shorter text sorts first and equal lengths use String
		 * order, so "ab" comes before "abc"; a null argument or null text makes this object sort
		 * after it.
		 */
		class MyString implements Comparable<MyString>{
			public String text;
			public MyString(String text){
				this.text=text;
			}
			 @Override
			 public int compareTo ( MyString arg ){

				       if ( arg == null || arg.text == null || text.length() >  arg.text.length ())
				         {
				            return 1;
				         }
				        if(text.length() < arg.text.length()){
					  	    return -1;
					  	}
				       return text.compareTo ( arg.text );
				     }
		}
}
