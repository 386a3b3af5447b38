// Stand-in for the billing SDK's (com.wanpu.pay) payment result callback; the billing service is
// not rebuilt.
package com.wanpu.pay;

import android.content.Context;

public interface PayResultListener {

	// resultCode 为 0 表示支付成功
	void onPayFinish(Context context, String orderId, int resultCode, String resultString, int payType, float amount, String goodsName);
}
