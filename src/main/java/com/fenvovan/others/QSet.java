/*
 * Application-wide settings and runtime state, held in public static fields that any class can
 * read or change. They cover the robot account, a shared database handle, the plugin registry,
 * automatic friend and group request handling, keyword filtering with penalties, currency naming
 * and reply templates. Several string settings are lists separated by |, and templates contain
 * placeholders in square brackets such as [robotname] and [time].
 */
package com.fenvovan.others;

import android.database.sqlite.SQLiteDatabase;

import com.fenvovan.robots.plug.Plug;

import java.util.HashMap;

public class QSet {
	public static int G_TK = 0;
	public static final String goodsName = "QQ群机器人v4免积分去广告";
	// 踢人流程（qq）
	public static boolean kick = false;
	public static SQLiteDatabase db = null;
	// 当前bot机器人是否为管理员
	public static boolean robotIsAdmin = false;
	// 当前bot机器人的qq号
	public static String robotQQ;
	public static String pw = "";
	// !使用井号
	public static boolean Usepound = false;
	// 多个粉丝机器人
	public static HashMap<String, Boolean> robotFstatus = new HashMap<String, Boolean>();
	public static HashMap<String, Boolean> robotGstatus = new HashMap<String, Boolean>();
	// 是否将该机器人作为粉丝机器人大号
	public static boolean StartFansRobot = false;
	// 是否将该机器人作为群机器人大号
	public static boolean StartGroupRobot = false;

	public static Webqq webqq;
	public static int old = 0;
	// 游戏积分
	public static int point = 0;
	public static String imei = null;
	public static int need = 200;
	public static float registMoney = 5f;

	public static boolean loadFriendImg = true;
	public static boolean loadGroupImg = true;
	public static boolean jihuo = false;

	// !插件列表
	public static HashMap<String, Plug> plug = new HashMap<String, Plug>();

	public static boolean LoadIcon = false;

	// !自动登录
	public static boolean AutoLogin = false;
	// !保存密码
	public static boolean SavePassword = false;
	// !积分和等级
	public static String Rank = "新兵 0~1000\n小兵 1000~3000\n连长 3000~6000\n营长 6000~15000\n师长 15000~30000\n军长 30000~50000\n司长 50000~999999999";
	public static boolean usenetword = false;

	/**
	 * Reply alternatives separated by |, with a trailing |; the first one embeds [robotname].
	 */
	public static String unknowch = "[robotname]不懂啥意思|我们聊点什么好呢|我们换个话题吧|";

	public static String robotname = "小艾机器人";

	public static boolean allctrlrobot = true;

	public static boolean notmatchreply = false;
	public static boolean sendsess = false;

	public static boolean AutoAllowFriend = true;

	public static String fanAllowWord = "交友|你好|";

	public static boolean AutoDeny = false;
	public static String DenyFansMsg = "";

	public static boolean AddFriendNone = false;

	public static boolean AutoGroupAllow = true;
	public static boolean AutoGroupNone = false;
	public static boolean AutoGroupDeny = false;

	// 群事件
	public static String groupAllowWord = "交流|学习|";

	/**
	 * xxx is a placeholder, and the text ends with a CR LF pair.
	 */
	public static String welcome = "欢迎xxx加入本群!\r\n";

	public static String CoinName = "积分";
	public static int DefaultMoney = 100;
	
	public static String DenyGroupMsg="本群已满";

	public static boolean sendWarnWord = true;
	/**
	 * Banned words separated by |; unlike the allow lists, there is no trailing |.
	 */
	public static String refuseWord = "招聘|兼职|招网络工|1折|2折|3折";
	public static String keywordwarnNotic = "请不要发表不良信息哦";
	public static int penaltyWord = 5;
	public static int warnTimesWord=3;

	public static int senddelay = 5;

	/**
	 * Template text with [time], [enter] and [cqname] placeholders.
	 */
	public static String message = "现在时间： [time][enter]我是[cqname],欢迎大家与我聊天";
	public static boolean autoCardRename = true;
	public static String cardMale = "♂";
	public static String cardFemale = "♀";
	public static boolean UseFenCi=false;
}
