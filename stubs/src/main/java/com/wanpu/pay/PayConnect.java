// Stand-in for the billing SDK com.wanpu.pay.PayConnect; the billing service is not rebuilt, so
// every payment answers unpaid. Only test code (same package) may set it to answer paid.
package com.wanpu.pay;

import android.content.Context;

public class PayConnect {
	private static PayConnect instance;

	// 只有同包的测试代码可以设置为已支付
	static boolean paid = false;

	public static synchronized PayConnect getInstance(Context context) {
		if (instance == null)
			instance = new PayConnect();
		return instance;
	}

	public void pay(Context context, String orderId, String userId, float price, String goodsName, String goodsDesc, String notifyUrl, PayResultListener listener) {
		if (paid)
			listener.onPayFinish(context, orderId, 0, "支付成功", 0, price, goodsName);
		else
			listener.onPayFinish(context, orderId, -1, "支付未完成", 0, price, goodsName);
	}

	// 没有支付页面可关闭
	public void closePayView(Context context) {
	}

	// 没有支付服务可确认订单
	public void confirm(String orderId, int payType) {
	}
}
