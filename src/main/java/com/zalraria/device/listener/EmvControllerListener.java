/*
 * Receives the outcomes of the EMV flow. The first three callbacks declare throws Exception, so
 * whoever invokes them must catch what they throw; onError does not.
 */
package com.zalraria.device.listener;

import com.zalraria.device.ReadCardResult;

/**
 * IC卡（EMV）流程的回调：请求联机、流程结束、降级刷卡、出错
 */
public interface EmvControllerListener {
	void onRequestOnline(ReadCardResult result) throws Exception;

	void onEmvFinished(boolean success, ReadCardResult result) throws Exception;

	void onFallback() throws Exception;

	void onError(Exception e);
}
