/*
 * Defines the contract a transaction handler fulfils: it reports its name, amount and whether the
 * card reader must open, reacts to device connection, card-read results, IC initialisation and PIN
 * entry, and accepts a listener for the outcome. RequestListener is the callback type passed along
 * with host requests.
 */
package com.zalraria.trades;

import com.zalraria.core.RequestData;
import com.zalraria.core.protocol.message.TransactionMessage;
import com.zalraria.device.ReadCardResult;

public interface ITransHandler {
	/**
	 * 返回交易名称
	 * @return
     */
	public String getTransName();
	/**
	 * 返回交易金额
	 * @return
     */
	public Long getTxAmount();
	/**
	 * 是否需要打开刷卡器
	 * @return
     */
	public boolean isOpenCardReader();

	/**
	 * 设备连接后处理
	 */
	public void deviceConnected();

	/**
	 * 刷卡结果处理
	 */
	public void onSwiperResult(ReadCardResult result);

	/**
	 * IC交易初始化
	 */
	public void icCardHandler();

	/**
	 *  PIN输入
	 */
	public void pinInputHandler();

	/**
	 *  PIN输入结束后,返回PIN数据
	 */
	public void onPinInputResult(byte[] pin);

	/**
	 * 显示信息
	 * @return
	 */
	public String getShowMessage();

	/**
	 * 交易token
	 * @return
     */
	public String getTradeToken();

	/**
	 * 后台通信监听器
	 */
	public interface RequestListener {
		/**
		 * In the trades shown, implementations only restart the progress dialog's countdown.
		 */
		public void request(TransactionMessage.TransactionRequest request, RequestData data);
	}

	/**
	 * 监听器注册
	 * @param listener
     */
	public void setTransHandlerListener(TransHandlerListener listener);
}
