// Stand-in for the ad SDK cn.waps.AppConnect (banner ads, offer wall, points account); the ad
// service is not rebuilt: no ads are shown, and the points balance is kept here, starting at 0.
package cn.waps;

import android.content.Context;
import android.widget.LinearLayout;

public class AppConnect {
	private static AppConnect instance;

	// 积分余额，从 0 开始；只有同包的测试代码可以设置
	static int points = 0;

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null)
			instance = new AppConnect();
		return instance;
	}

	// 没有广告服务：广告条保持为空
	public void showBannerAd(Context context, LinearLayout layout) {
	}

	// 没有积分墙：赚不到积分
	public void showAppOffers(Context context) {
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		notifier.getUpdatePoints("积分", points);
	}

	public void spendPoints(int amount, UpdatePointsNotifier notifier) {
		synchronized (AppConnect.class) {
			if (amount > points) {
				notifier.getUpdatePointsFailed("积分不足");
				return;
			}
			points -= amount;
		}
		notifier.getUpdatePoints("积分", points);
	}
}
