/*
 * Carries one upgrade offer's fields as strings exactly as passed to the constructor, with
 * read-only getters. The only mutable state is the manual flag, which starts false and changes
 * through setManual.
 */
package com.zalraria.widget.upgrade;

/**
 * 升级信息
 */
public class UpgradeInfo {
	private String url;// 下载地址
	private String version;// 版本号
	private String size;// 文件大小
	private String name;// 保存的文件名
	private String message;// 更新日志
	private String resType;// 资源类型：0应用程序，2应用配置
	private String updateType;// 0:平滑模式；1：强制模式
	/**
	 * Not a constructor argument, so it stays false unless setManual is called after creation.
	 */
	private boolean manual;// 是否手动检测

	public UpgradeInfo(String url, String version, String size, String name, String message, String resType, String updateType) {
		this.url = url;
		this.version = version;
		this.size = size;
		this.name = name;
		this.message = message;
		this.resType = resType;
		this.updateType = updateType;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	public String getSize() {
		return size;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	public String getResType() {
		return resType;
	}

	public String getUpdateType() {
		return updateType;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}
}
