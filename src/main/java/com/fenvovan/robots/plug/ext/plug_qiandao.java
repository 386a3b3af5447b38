/*
 * Runs a daily sign-in command for a chat bot: out looks up the sender's row in the user table
 * through QSet.db, awards coins, keeps a consecutive-day streak, and replies with the sender's
 * level, group ranking and balance. Levels come from parsing the QSet.Rank text. Award amounts
 * live in the setting map, which mirrors a SharedPreferences file. init must run before out or
 * getHelp, because it opens those preferences and fills the map that out unboxes values from.
 */
package com.fenvovan.robots.plug.ext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.fenvovan.others.QSet;
import com.fenvovan.robots.plug.Plug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class plug_qiandao implements Plug {
	public final static String versionName = "1.0";
	public final static int versionCode = 0;
	private Context context;
	private String name = "签到";

	public String plugclassname;
	private SharedPreferences user;
	/**
	 * Each key carries a type prefix (int:, boolean:, string:, istring:, desc:) that SaveSetting
	 * uses to choose the editor method; the LinkedHashMap keeps keys in the order LoadSetting
	 * inserts them.
	 */
	LinkedHashMap<String, Object> setting = new LinkedHashMap<String, Object>();

	@Override
	public void init(Context context) {
		this.context = context;
		plugclassname = (this.getClass().getSimpleName());
		// The preferences file is named after the simple class name, so each plugin class gets its
		// own file.
		user = context.getSharedPreferences(plugclassname, Context.MODE_PRIVATE);
		LoadSetting();
	}

	/**
	 * Counts sqlite_master entries of type table with the trimmed name; a null name, or any
	 * exception from the query, yields false.
	 */
	public boolean tabIsExist(String tabName) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		try {
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
			Cursor cursor = QSet.db.rawQuery(sql, new String[] { tabName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 将毫秒时间按指定格式转换为字符串
	 * 
	 * @param dateFormat
	 *            ：格式
	 * @param millSec
	 *            :毫秒时间
	 * @return 格式化后的日期
	 */
	private String transferLongToDate(String dateFormat, Long millSec) {
		// A new formatter is built on each call and uses the default time zone, so day boundaries
		// follow the device's local time.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		Date date = new Date(millSec);
		return sdf.format(date);
	}

	// 按积分升序遍历群内用户，求该用户的名次（积分最高为第1名）
	private int getCoinPlace(String uin, String groupnum) {
		String sql = "select * from user" + " where gid = ?"
				+ " order by coin asc";

		Cursor c = QSet.db.rawQuery(sql, new String[] { groupnum });

		// The rank starts at the row count and drops by one for each row visited in ascending coin
		// order up to the user's row. With 5 rows and the user third-lowest, it ends at 2 and the
		// method returns 3. If the user is absent it ends at 0 and returns 1.
		int rank = c.getCount();

		while (c.moveToNext()) {
			rank--;
			if (c.getString(c.getColumnIndex("qq")).equals(uin)) {
				break;
			}
		}

		c.close();

		return rank + 1;
	}

	private String getNextRank(int coin, String rankName) {
		String next = "";
		// rankName is placed into the pattern unescaped, so regex metacharacters in a level name
		// change the match. The pattern expects the current level line followed by the next
		// level's name and its lower bound, and reports that bound minus coins.
		Pattern p = Pattern.compile(rankName + "\\s*(\\d+)~(\\d+)\n"
				+ "([^\\n\\s]*)\\s*(\\d+)", Pattern.DOTALL);
		// Only the first match is used. With Rank text "A 0~100\nB 100~500", rankName A and 60
		// coins, the result names B and a gap of 40. No match, such as at the last level, returns
		// an empty string.
		Matcher m = p.matcher(QSet.Rank);
		if (m.find())
			next = "\n离下一个等级〖" + m.group(3) + "〗 还差"
					+ String.valueOf(Integer.parseInt(m.group(4)) - coin);
		return next;
	}

	private String getRank(int coins) {
		Pattern p = Pattern.compile("([^\\n\\s]*)\\s*(\\d+)~(\\d+)",
				Pattern.DOTALL);
		Matcher m = p.matcher(QSet.Rank);
		String rank = null;
		// Each match is a name and a range; the first range with low <= coins < high wins, so a
		// balance equal to the upper bound belongs to the next level. No match leaves null.
		while (m.find()) {
			if ((coins >= Integer.parseInt(m.group(2)))
					& (coins < Integer.parseInt(m.group(3)))) {
				rank = m.group(1);
				break;
			}
		}
		return rank;
	}

	public String out(HashMap<String, Object> senderInfo, String comm) {
		String groupnum = (String) senderInfo.get("groupnum");
		String nick = (String) senderInfo.get("nick");
		String uin = (String) senderInfo.get("uin");
		String s;
		// An empty argument means sign in, 帮助 returns the help text, and anything else gets an
		// error reply.
		if (comm.equals("")) {
			int continuous;
			boolean diligentaward = false;
			int coins;
			Cursor c = QSet.db
					.rawQuery("SELECT * FROM user where qq=? and gid=?",
							new String[] { uin, groupnum });
			if (c.moveToNext()) {
				continuous = c.getInt(c.getColumnIndex("continuous"));
				coins = c.getInt(c.getColumnIndex("coin"));
				// Both the stored sign-in time and now are rendered as yyyy-MM-dd and split into
				// year, month and day numbers for comparison.
				String[] signdate = transferLongToDate("yyyy-MM-dd",
						c.getLong(c.getColumnIndex("signtime"))).split("-");
				String[] nowdate = transferLongToDate("yyyy-MM-dd",
						System.currentTimeMillis()).split("-");
				int y1 = Integer.parseInt(signdate[0]);
				int m1 = Integer.parseInt(signdate[1]);
				int d1 = Integer.parseInt(signdate[2]);
				int y2 = Integer.parseInt(nowdate[0]);
				int m2 = Integer.parseInt(nowdate[1]);
				int d2 = Integer.parseInt(nowdate[2]);
				// The cursor is closed here because both branches below run further queries.
				c.close();
				// A second sign-in on the same calendar day changes nothing and only reports the
				// current status.
				if ((y2 == y1) & (m2 == m1) & (d2 == d1)) {
					int place = getCoinPlace(uin, groupnum);
					s = nick + "今天已经签到了，不能重复签到\r\n已连续签到 "
							+ String.valueOf(continuous) + "天， 当前级别〖" + getRank(coins)
							+ "〗 排名:" + place + " " + QSet.CoinName + ":"
							+ coins;
				} else {
					// Streak continuation is decided within the same year and month, or when the
					// last sign-in was yesterday across a month end (d2 - d1 is then negative).
					if (((y1 == y2) & (m1 == m2)) | transferLongToDate("yyyy-MM-dd", System.currentTimeMillis() - 86400000L).equals(signdate[0] + "-" + signdate[1] + "-" + signdate[2])) {
						// Within one month a gap of more than one day resets the streak but still
						// pays the base award. For example, last 3rd and today 5th resets. Last
						// 31st and today 1st passes the yesterday test with a negative difference,
						// so the streak continues.
						if ((d2 - d1) > 1) {
							continuous = 1;
							coins = coins + (Integer) setting.get("int:signaward");
						} else {
							continuous++;
							coins = coins + (Integer) setting.get("int:signaward");
							// The bonus is paid on every multiple of the cycle. With defaults 5,
							// 100 and 300, days 5, 10 and 15 each pay 400 in total.
							if (continuous
									% (Integer) setting
											.get("int:diligentaward-delay") == 0) {
								coins = coins
										+ (Integer) setting
												.get("int:diligentaward");
								diligentaward = true;
							}
						}
					} else {
						// A different month that is not yesterday resets the streak to 1.
						continuous = 1;
						coins = coins + (Integer) setting.get("int:signaward");
					}
					// The ranking is computed only after this update, so the reported place
					// reflects the new balance.
					QSet.db.execSQL("update user set signtime="
							+ System.currentTimeMillis() + ",continuous="
							+ continuous + ",coin=" + coins + " where qq=?"
							+ " and gid=?", new Object[] { uin, groupnum });
					int place = getCoinPlace(uin, groupnum);
					String rankname = getRank(coins);
					s = nick + "签到成功,本次获得" + QSet.CoinName + " "
							+ setting.get("int:signaward")
							+ " 已连续签到" + String.valueOf(continuous) + "天，"
							+ (diligentaward ? "额外奖励" + QSet.CoinName + ":"
									+ setting.get("int:diligentaward")
									+ "," : "") + " 当前级别〖" + rankname + "〗 排名 "
							+ place + " " + QSet.CoinName + " " + coins
							+ getNextRank(coins, rankname);
				}
			} else {
				c.close();
				// A first sign-in starts from QSet.DefaultMoney plus the sign award. The insert is
				// positional, so its value order must match the user table's column order.
				continuous = 1;
				coins = QSet.DefaultMoney
						+ (Integer) setting.get("int:signaward");
				QSet.db.execSQL(
						"INSERT INTO user VALUES (NULL,?,?, ?, ?,?,?,?,?)",
						new Object[] { uin, groupnum, nick, "0", "0", coins,
								System.currentTimeMillis(), continuous });
				int place = getCoinPlace(uin, groupnum);
				String rankname = getRank(coins);
				s = nick + "签到成功,你是第一次签到， 当前等级〖" + getRank(coins) + "〗 排名 "
						+ place + " " + QSet.CoinName + " " + coins
						+ getNextRank(coins, rankname);
			}
		} else {
			if (comm.equals("帮助"))
				s = getHelp();
			else
				s = (nick + "你的指定令有误,签到请发送[#签到]");
		}
		return s;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	@Override
	public String getDesc() {
		return "";
	}

	@Override
	public String PlugName() {
		return name;
	}

	@Override
	public String PlugAuthor() {
		return "";
	}

	@Override
	public HashMap<String, Object> GetSetting() {
		return setting;
	}

	@Override
	public void LoadSetting() {
		// Each setting is read with a default and then saved back, so the defaults are written to
		// preferences on first load.
		setting.put("boolean:enable", user.getBoolean("boolean:enable", true));
		setting.put("desc:enable", user.getString("desc:enable", "开启签到功能"));

		setting.put("int:signaward", user.getInt("int:signaward", 100));
		setting.put("desc:signaward", user.getString("desc:signaward", "签到成功奖励积分"));

		setting.put("int:diligentaward-delay",
				user.getInt("int:diligentaward-delay", 5));
		setting.put("desc:diligentaward-delay",
				user.getString("desc:diligentaward-delay", "连续签到周期(天)"));

		setting.put("int:diligentaward", user.getInt("int:diligentaward", 300));
		setting.put("desc:diligentaward",
				user.getString("desc:diligentaward", "连续签到奖励额外积分"));

		setting.put("istring:verify", user.getString("istring:verify", ""));
		SaveSetting();
	}

	@Override
	public void SaveSetting() {
		// Keys without a recognised prefix are skipped, and commit writes synchronously.
		Iterator<String> iterator = setting.keySet().iterator();
		SharedPreferences.Editor editor = user.edit();
		while (iterator.hasNext()) {
			String k = iterator.next().toString();
			if (k.startsWith("int:")) {
				editor.putInt(k, (Integer) setting.get(k));
			} else if (k.startsWith("boolean:")) {
				editor.putBoolean(k, (Boolean) setting.get(k));
			} else if (k.startsWith("string:")) {
				editor.putString(k, (String) setting.get(k));
			} else if (k.startsWith("istring:")) {
				editor.putString(k, (String) setting.get(k));
			} else if (k.startsWith("desc:")) {
				editor.putString(k, (String) setting.get(k));
			}
		}
		editor.commit();
	}

	@Override
	public void setEnable(boolean bool) {
		// The new state is persisted immediately rather than waiting for a later save.
		setting.put("boolean:enable", bool);
		SaveSetting();
	}

	public String getHelp() {
		// The amounts are read from preferences rather than from the setting map, so the text
		// shows the last saved values.
		return "发送[#签到]命令即可完成当天签到\n签到规则:签到成功可获得 "
				+ user.getInt("int:signaward", 100) + QSet.CoinName + "奖励, 连续签到"
				+ user.getInt("int:diligentaward-delay", 5)
				+ "天，可获得额外 "
				+ user.getInt("int:diligentaward", 300)
				+ QSet.CoinName + " 奖励。如果中途中断，则连续签到天数归0";
	}

	@Override
	public String getTitle() {
		return "每日签到";
	}

	@Override
	public boolean hasCommond() {
		return true;
	}

}
