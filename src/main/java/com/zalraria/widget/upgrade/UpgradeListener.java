package com.zalraria.widget.upgrade;

/**
 * 检测更新的结果监听
 */
public interface UpgradeListener {
	/**
	 * @param upgradeResult UpgradeManager.CHECK_*
	 */
	void checkResult(int upgradeResult, UpgradeInfo upgradeInfo);

	/**
	 * 用户选择不更新
	 */
	void ignoreUpdate();
}
