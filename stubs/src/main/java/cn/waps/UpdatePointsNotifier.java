// Stand-in for the ad SDK's (cn.waps) points callback interface; the ad service is not rebuilt.
package cn.waps;

public interface UpdatePointsNotifier {

	// 积分余额：货币名称与总数
	void getUpdatePoints(String currencyName, int pointTotal);

	// 查询或消费积分失败的原因
	void getUpdatePointsFailed(String error);
}
