/*
 * Serializable value holder for one app update: download location, size, version, name, change log
 * and update type, all kept as strings.
 */
package com.zalraria.model;

import java.io.Serializable;

public class ApkInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String downloadUrl;
	
	private String apkSize;
	
	private String apkVersion;
	
	private String apkName;
	
	private String apkLog;
	
	private String updateType;

	/**
	 * Argument order is not field order: version comes before size here, so swapping them at a
	 * call site compiles silently.
	 */
	public ApkInfo(String downloadUrl, String apkVersion, String apkSize,
			String apkName, String apkLog, String updateType) {
		super();
		this.downloadUrl = downloadUrl;
		this.apkVersion = apkVersion;
		this.apkSize = apkSize;
		this.apkName = apkName;
		this.apkLog = apkLog;
		this.updateType = updateType;
	}

	public String getApkLog() {
		return apkLog;
	}

	public String getApkName() {
		return apkName;
	}

	public String getApkSize() {
		return apkSize;
	}

	public String getApkVersion() {
		return apkVersion;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
	
	public String getUpdateType() {
		return updateType;
	}

	public void setApkLog(String apkLog) {
		this.apkLog = apkLog;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public void setApkSize(String apkSize) {
		this.apkSize = apkSize;
	}

	public void setApkVersion(String apkVersion) {
		this.apkVersion = apkVersion;
	}
	
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}
}
