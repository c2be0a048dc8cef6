/*
 * Holds the application's shared state: a static instance, payment limits and prompt texts, server
 * addresses, the current user, merchant and trade objects, and preferences kept between runs.
 * onCreate calls loadConfig, which sets hard-coded defaults, overrides them from an XML config
 * file read with XStream, builds a RequestUrl from the resulting hosts and then reads saved
 * preferences. saveConfig writes those same preference keys back. Sound setup runs on a background
 * thread and the icon database helper is created last in onCreate, so the fields behind
 * getSoundUtils and the icon methods stay unset until those steps finish.
 */
package com.zalraria;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.zalraria.db.DBHelper;
import com.zalraria.db.model.Icon;
import com.zalraria.device.DeviceConnectType;
import com.zalraria.device.DeviceType;
import com.zalraria.device.resources.BluetoothDeviceContext;
import com.zalraria.model.CardInfo;
import com.zalraria.model.DeviceTypeBean;
import com.zalraria.model.MerchantInfo;
import com.zalraria.model.PayType;
import com.zalraria.model.ShareContent;
import com.zalraria.model.TradeInfo;
import com.zalraria.model.TransDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.base.BaseApplication;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.RSAUtils;
import com.zalraria.utils.SoundUtils;

import java.io.File;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xutils.DbManager;

public class App extends BaseApplication {
	/**
	 * Assigned at the start of onCreate, before loadConfig and before the sound thread starts;
	 * that thread reads it for its context, so it is null only before the application object is
	 * created.
	 */
	public static App instance;
	TradeInfo tradeInfo;
	MerchantInfo merchantInfo;
	UserInfo userInfo;
	TransDetail transDetail;
	/**
	 * Null means no screen has registered itself; getCurrentActivity then falls back to
	 * mainActivity.
	 */
	private BaseActivity currentActivity;
	/**
	 * Screens registered through addBindmerchantActivity; removeBindmerchantActivity closes all of
	 * them together and empties the list.
	 */
	List<Activity> bindmerchantInfoactivities = new ArrayList<Activity>();

	public String getDataFileVersion() {
		return dataFileVersion;
	}

	/**
	 * Replaced in loadConfig only when the config file gives a non-empty data file version.
	 */
	private String dataFileVersion = "1.0";

	/**
	 * @category 获取APP版本
	 */
	private String appVersion = "1.0.0.0";

	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * @category 获取APP名称
	 */
	private String appName;

	public String getAppName() {
		return appName;
	}

	/**
	 * @category 获取公司短名称
	 */
	private String companyShortName;

	public String getCompanyShortName() {
		return companyShortName;
	}

	/**
	 * @category 获取公司名称
	 */
	private String companyName;

	public String getCompanyName() {
		return companyName;
	}

	/**
	 * @category 获取公司CopyRight
	 */
	private String companyCopyRight;

	public String getCompanyCopyRight() {
		return companyCopyRight;
	}

	/**
	 * Replaced in loadConfig only when the config file gives a non-empty icon font file version.
	 */
	private String iconFontFileVersion = "1.0";

	public String getIconFontFileVersion() {
		return iconFontFileVersion;
	}

	/**
	 * Replaced by any non-null version from the config file, an empty one included, unlike the
	 * other overrides, which skip empty text.
	 */
	private String configVersion = "1.0";

	public String getConfigVersion() {
		return configVersion;
	}

	public final static String DEFAULT_HOST = "203.0.113.10";
	public final static String INVITE_HOST = "invite.example";
	/**
	 * Both addresses start as the default host with fixed ports. loadConfig replaces each one only
	 * with a non-empty value from the config's server section, and then rebuilds requestUrl from
	 * them.
	 */
	private String webHostAndPort = DEFAULT_HOST + ":18080";
	private String isoHostAndPort = DEFAULT_HOST + ":8089";
	/**
	 * Loaded from the rsa_public_key.pem asset in loadConfig. If opening or parsing that asset
	 * throws, the exception is swallowed and the key stays null.
	 */
	private PublicKey publicKey;
	/**
	 * @Category 获取联系电话
	 */
	private String tel;

	public String getTel() {
		return tel;
	}

	private BluetoothDeviceContext lastdevcie;

	public BluetoothDeviceContext getLastdevcie() {
		return lastdevcie;
	}

	public void setLastdevcie(BluetoothDeviceContext lastdevcie) {
		this.lastdevcie = lastdevcie;
	}

	/**
	 * @Category 显示引导页
	 */
	private boolean showIntroduce = true;

	public boolean isShowIntroduce() {
		return showIntroduce;
	}

	/**
	 * @category 是否在线刷卡
	 */
	private boolean havOnlinePay = true;

	public boolean isHavOnlinePay() {
		return havOnlinePay;
	}

	/**
	 * @category 是否理财服务
	 */
	private boolean havFinancing = true;

	public boolean isFinancing() {
		return havFinancing;
	}

	/**
	 * @category 是否主要应用
	 */
	private boolean isMasterApp = true;

	public boolean isMasterApp() {
		return isMasterApp;
	}

	/**
	 * The brand checks below compare against this value, and bannerUrl sends it as the organId
	 * query value; loadConfig sets it again to the same code.
	 */
	private String appOrganId = "88888888";

	public String getAppOrganId() {
		return appOrganId;
	}

	/**
	 * @category 是否低费率OEM
	 */
	public boolean isLowRateOrganId() {
		// Delegates the low-rate decision to Constants.OemOrganId for the current organ id;
		// getDeviceTypeList uses the result to pick its device list.
		return Constants.OemOrganId.isLowRateOrganId(getAppOrganId());
	}

	/**
	 * Compares the organ id with one fixed code and returns false when the id is null. Each of the
	 * brand checks that follow uses the same pattern with its own code.
	 */
	public boolean isZalraRiaApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("88888888");
		return result;
	}

	public boolean isYiQuFuApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20060001");
		return result;
	}

	public boolean isWangLianWeiLaiApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20040001");
		return result;
	}

	public boolean isYouYouWeiApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20110001");
		return result;
	}

	public boolean isVShuaApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20030001");
		return result;
	}

	public boolean isShangFuBaoApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20010001");
		return result;
	}

	public boolean isChuanBaiWangLianApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20100001");
		return result;
	}

	public boolean isRongYiZhiFuApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20130001");
		return result;
	}

	public boolean isZhiXinZhiFuApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20090001");
		return result;
	}

	public boolean isShuaKaLaApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20080001");
		return result;
	}

	public boolean isWangLianShiDaiApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20070001");
		return result;
	}

	/**
	 * Compares against the same code as isZalraRiaApp, so the two methods always return the same
	 * result.
	 */
	public boolean isYinShouBaoApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("88888888");
		return result;
	}

	public boolean isZhiHuiWangLianApp()
	{
		String organId = getAppOrganId();
		boolean result = organId != null && organId.equals("20120001");
		return result;
	}

	/**
	 * @category 在线最小付款金额
	 */
	private float onlinePayMinAmount = 5;

	public float getOnlinePayMinAmount() {
		return onlinePayMinAmount;
	}

	/**
	 * @category 在线最大付款金额
	 */
	private float onlinePayMaxAmount = 5000;

	public float getOnlinePayMaxAmount() {
		return onlinePayMaxAmount;
	}

	/**
	 * @category 在线刷卡最小提现金额
	 */
	private float onlinePayWithdrawMinAmount = 10;

	public float getOnlinePayWithdrawMinAmount() {
		return onlinePayWithdrawMinAmount;
	}

	/**
	 * @category 在线刷卡最大提现金额
	 */
	private float onlinePayWithdrawMaxAmount = 10000;

	public float getOnlinePayWithdrawMaxAmount() {
		return onlinePayWithdrawMaxAmount;
	}

	/**
	 * @category 在线刷卡提现提示语
	 */
	private String onlinePayWithdrawMessage = "1、交易成功金额却未入账，系统可能正在核账，请耐心等待。若长时间未入账，请拨打电话[tel]进行调账；\n2、为了您的资金安全，请认真核对收款账户是否对应本人信息，每次提现将收取2元的服务费。";

	public String getOnlinePayWithdrawMessage() {
		return onlinePayWithdrawMessage;
	}

	/**
	 * @category 本地最小刷卡金额
	 */
	private float offlinePayMinAmount = (float) 0.01;

	public float getOfflinePayMinAmount() {
		// A zero limit, whatever set it, is replaced by 10 on the first read and written back, so
		// later reads skip the check. The field default of 0.01 is normally overwritten with 10 by
		// loadConfig.
		if (offlinePayMinAmount == 0) {
			offlinePayMinAmount = 10;
		}
		return offlinePayMinAmount;
	}

	/**
	 * @category 本地最大刷卡金额
	 */
	private float offlinePayMaxAmount = 50000;

	public float getOfflinePayMaxAmount() {
		// A zero maximum is replaced by 50000 on read and stored back; the online, weixin and
		// alipay limits have no such fallback.
		if (offlinePayMaxAmount == 0) {
			offlinePayMaxAmount = 50000;
		}
		return offlinePayMaxAmount;
	}

	/**
	 * @category 本地提现最小金额
	 */
	private float offlinePayWithdrawMinAmount = 10;

	public float getOfflinePayWithdrawMinAmount() {
		return offlinePayWithdrawMinAmount;
	}

	/**
	 * @category 本地提现提示语
	 */
	private String offlinePayWithdrawMessage = "1、为了您的资金安全，请认真核对收款账户是否对应本人信息，工作日使用D+0服务将增收0.2%手续费，节假日使用D+0服务将增收0.25%手续费，每次提现将收取1元的手续费用；\n2、D+0商户每日可提现额度在1万至5万元之间，系统会根据商户使用时间的不同给出相应的D+0额度，提现时间段在9:00-21:45区间，具体时间段以系统提示为准；\n3、商户若未使用D+0实时到账服务，可提现金额会在24点后清零，默认为D+1或T+1结算。";

	public String getOfflinePayWithdrawMessage() {
		return offlinePayWithdrawMessage;
	}

	/**
	 * @category 微信最小金额
	 */
	private float weixinPayMinAmount = 10;

	public float getWeixinPayMinAmount() {
		return weixinPayMinAmount;
	}

	/**
	 * @category 微信最大金额
	 */
	private float weixinPayMaxAmount = 2000;

	public float getWeixinPayMaxAmount() {
		return weixinPayMaxAmount;
	}

	/**
	 * @descri 支付宝最小金额
	 */
	private float aliPayMinAmount = 10;

	public float getAliPayMinAmount() {
		return aliPayMinAmount;
	}

	/**
	 * @descri 支付宝最大金额
	 */
	private float aliPayMaxAmount = 2000;

	public float getAliPayMaxAmount() {
		return aliPayMaxAmount;
	}

	/**
	 * @descri 快捷付最小金额
	 */
	private float quickPayMinAmount = 10;

	public float getQuickPayMinAmount() {
		// Same zero fallback as the offline limits: a zero minimum becomes 10 and is kept.
		if (quickPayMinAmount == 0) {
			quickPayMinAmount = 10;
		}
		return quickPayMinAmount;
	}

	/**
	 * @descri 快捷付最大金额
	 */
	private float quickPayMaxAmount = 50000;

	public float getQuickPayMaxAmount() {
		// A zero maximum becomes 50000 and is kept for later reads.
		if (quickPayMaxAmount == 0) {
			quickPayMaxAmount = 50000;
		}

		return quickPayMaxAmount;
	}

	/**
	 * @category 他人卡最大限额
	 */
	private float quickPayOtherMaxAmount = 30000;

	public float getQuickPayOtherMaxAmount() {
		return quickPayOtherMaxAmount;
	}

	/**
	 * @descri 快捷付到帐提示
	 */
	private String quickPayMessage = "1、为了您的资金安全，请认真核对收款账户是否对应本人信息，工作日使用D+0服务将增收0.2%手续费，节假日使用D+0服务将增收0.25%手续费，每次提现将收取1元的手续费用；\n2、D+0商户每日可提现额度在1万至5万元之间，系统会根据商户使用时间的不同给出相应的D+0额度，提现时间段在9:00-21:45区间，具体时间段以系统提示为准；\n3、商户若未使用D+0实时到账服务，可提现金额会在24点后清零，默认为D+1或T+1结算。";

	public String getQuickPayMessage() {
		return quickPayMessage;
	}

	/**
	 * @category E钱包最小充值金额
	 */
	private float ewalletRechargeMinAmt = 10;

	public float getEwalletRechargeMinAmt() {
		return ewalletRechargeMinAmt;
	}

	/**
	 * @category E钱包最大充值金额
	 */
	private float ewalletRechargeMaxAmt = 50000;

	public float getEwalletRechargeMaxAmt() {
		return ewalletRechargeMaxAmt;
	}

	/**
	 * @category E钱包最小提现金额
	 */
	private float ewalletWcMinAmt = 100;

	public float getEwalletWcMinAmt() {
		return ewalletWcMinAmt;
	}

	/**
	 * @category E钱包最大提现金额
	 */
	private float ewalletWcMaxAmt = 50000;

	public float getEwalletWcMaxAmt() {
		return ewalletWcMaxAmt;
	}

	/**
	 * @category E钱包提现提示语
	 */
	private String ewalletMessage = "为了您的资金安全，请认真核对收款账户是否对应本人信息；将在7个工作日内到账。";

	public String getEwalletWcMessage() {
		return ewalletMessage;
	}

	/**
	 * @category 钱包提现提示语
	 */
	private String walletMessage = "提现后若长时间未入账，请检查收款卡号及开户行是否有误，或拨打[tel]联系客服咨询。";

	public String getWalletMessage() {
		return walletMessage;
	}

	/**
	 * @category 理财充值提示语
	 */
	private String recharge_msg = "提现后若长时间未入账，请检查收款卡号及开户行是否有误，或拨打[tel]联系客服咨询。";

	public String getRecharge_msg() {
		return recharge_msg;
	}

	/**
	 * @category 理财充值最小金额
	 */
	private float recharge_min_amt = 500;

	public float getRecharge_min_amt() {
		return recharge_min_amt;
	}

	/**
	 * @category 理财充值最大金额
	 */
	private float recharge_max_amt = 50000;

	public float getRecharge_max_amt() {
		return recharge_max_amt;
	}

	/**
	 * @category 理财提现提示语
	 */
	private String wc_msg = "提现后若长时间未入账，请检查收款卡号及开户行是否有误，或拨打[tel]联系客服咨询。";

	public String getWc_msg() {
		return wc_msg;
	}

	/**
	 * @category 理财提现最小金额
	 */
	private float wc_min_amt = 1;

	public float getWc_min_amt() {
		return wc_min_amt;
	}

	/**
	 * Uses the ${tel} token form, unlike the [tel] form in the other prompt texts.
	 */
	private String msg = "1、兑换的礼品将从E钱包余额中扣除，不需要支付任何额外的费用；2、礼品将在5个工作日内寄出，如有疑问拨打${tel}联系客服咨询。";

	public String getMsg() {
		return msg;
	}

	private float wc_max_amt = 50000;

	public float getWc_max_amt() {
		return wc_max_amt;
	}

	private MainActivity mainActivity;

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public TransDetail getTransDetail() {
		return transDetail;
	}

	public void setTransDetail(TransDetail transDetail) {
		this.transDetail = transDetail;
	}

	public TradeInfo getTradeInfo() {
		return tradeInfo;
	}

	public void setTradeInfo(TradeInfo tradeInfo) {
		this.tradeInfo = tradeInfo;
	}

	public CardInfo getOnlinePayInfo() {
		return onlinePayInfo;
	}

	public void setOnlinePayInfo(CardInfo onlinePayInfo) {
		this.onlinePayInfo = onlinePayInfo;
	}

	public MerchantInfo getMerchantInfo() {
		return merchantInfo;
	}

	public void setMerchantInfo(MerchantInfo merchantInfo) {
		this.merchantInfo = merchantInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	CardInfo onlinePayInfo;
	ShareContent shareContent;
	/**
	 * Declared volatile because the background thread in onCreate assigns it. Readers see either
	 * null or the instance after its init has returned, since the field is set only after init.
	 */
	volatile SoundUtils soundUtils;

	public SoundUtils getSoundUtils() {
		return soundUtils;
	}

	public void setSoundUtils(SoundUtils soundUtils) {
		this.soundUtils = soundUtils;
	}

	public ShareContent getShareContent() {
		return shareContent;
	}

	public void setShareContent(ShareContent shareContent) {
		this.shareContent = shareContent;
	}

	public BaseActivity getCurrentActivity() {
		// Falls back to mainActivity when no current screen has been set, so the result is null
		// only if neither has been assigned.
		return currentActivity == null ? mainActivity : currentActivity;
	}

	public void setCurrentActivity(BaseActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public void addBindmerchantActivity(Activity activity) {
		bindmerchantInfoactivities.add(activity);
	}

	/**
	 * Calls finish on every registered screen, which asks the system to close it, and then clears
	 * the list so later calls do not finish the same activities again.
	 */
	public void removeBindmerchantActivity() {
		for (int i = 0; i < bindmerchantInfoactivities.size(); i++) {
			bindmerchantInfoactivities.get(i).finish();
		}
		bindmerchantInfoactivities.clear();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so that the sound thread started below can read App.instance.
		instance = this;
		loadConfig();
		// SoundUtils is built off the main thread; getSoundUtils returns null until init completes
		// and the assignment runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SoundUtils utils = new SoundUtils();
				utils.init(App.instance.getApplicationContext());
				soundUtils = utils;
			}
		}).start();
		// Created last. The icon getters use dbHelper without a null check, so they depend on
		// onCreate having finished.
		dbHelper = new DBHelper(this);
	}

	public void loadConfig() {
		// On the first call a failed load leaves publicKey null; on later calls it keeps the key
		// from the earlier load.
		try {
			publicKey = RSAUtils.loadPublicKey(this.getResources().getAssets()
					.open("rsa_public_key.pem"));
		} catch (Exception e) {
		}

		// 加载配置文件
		try {
			// Defaults are set first, so a missing config section or a config file that fails to
			// load still leaves usable values. An exception in this outer block, for example from
			// reading the version name, skips everything after it, including the preferences.
			appVersion = getVerCodeName();
			appName = getResourceString(R.string.app_name);
			companyShortName = "ExamplePay";
			companyName = "ExamplePay Technology Co., Ltd.";
			companyCopyRight = "ExamplePay Technology Co., Ltd.版权所有";
			tel = "400-000-0000";
			showIntroduce = true;
			havOnlinePay = true;

			isMasterApp = true;
			appOrganId = "88888888";
			onlinePayMinAmount = 10;
			onlinePayMaxAmount = 5000;
			onlinePayWithdrawMinAmount = 10;
			onlinePayWithdrawMaxAmount = 10000;

			offlinePayMinAmount = 10;
			offlinePayMaxAmount = 50000;
			offlinePayWithdrawMinAmount = 10;

			weixinPayMinAmount = 10;
			weixinPayMaxAmount = 3000;
			aliPayMinAmount = 10;
			aliPayMaxAmount = 3000;
			quickPayMinAmount = 10;
			quickPayMaxAmount = 50000;
			quickPayOtherMaxAmount = 30000;
			ewalletRechargeMinAmt = 10;
			ewalletRechargeMaxAmt = 50000;
			ewalletWcMinAmt = 100;
			ewalletWcMaxAmt = 50000;
			recharge_min_amt = 500;
			recharge_max_amt = 50000;
			wc_min_amt = 10;
			wc_max_amt = 50000;

			try {
				// Starts from no allowed types and then permits only null, primitives, String,
				// collections, maps, and ConfigData plus its nested classes, whose names begin
				// with ConfigData's full name. Unknown XML elements are skipped instead of failing
				// the whole parse.
				XStream xStream = new XStream(
						new DomDriver());
				xStream.addPermission(NoTypePermission.NONE);
				xStream.addPermission(NullPermission.NULL);
				xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
				xStream.allowTypes(new Class[]{String.class});
				xStream.allowTypeHierarchy(Collection.class);
				xStream.allowTypeHierarchy(Map.class);
				xStream.allowTypesByWildcard(new String[]{ConfigData.class.getName() + "*"});
				xStream.ignoreUnknownElements();
				xStream.processAnnotations(ConfigData.class);
				// Reads the path supplied by AppInitializer. A missing or malformed file throws
				// into the inner catch, which keeps the defaults above while the rest of
				// loadConfig still runs.
				ConfigData configData = (ConfigData) xStream
						.fromXML(new File(AppInitializer.getConfigFilePath(this)));

				if (configData != null) {
					if (configData.getConfigVersion() != null) {
						configVersion = configData.getConfigVersion();
					}

					if (configData.getServer() != null
							&& !TextUtils.isEmpty(configData.getServer()
							.getHost())) {
						webHostAndPort = configData.getServer().getHost();
					}
					if (configData.getServer() != null
							&& !TextUtils.isEmpty(configData.getServer().getIsoHost())) {
						isoHostAndPort = configData.getServer().getIsoHost();
					}

					if (configData.getApp() != null) {
						ConfigData.App app = configData.getApp();

						// An empty hotline is ignored, so tel keeps the hard-coded number.
						if (!TextUtils.isEmpty(app.getHotLine())) {
							tel = app.getHotLine();
						}

						if (app.getDataFile() != null
								&& !TextUtils.isEmpty(app.getDataFile().getVersion())) {
							dataFileVersion = app.getDataFile().getVersion();
						}

						if (app.getIconFontFile() != null
								&& !TextUtils.isEmpty(app.getIconFontFile().getVersion())) {
							iconFontFileVersion = app.getIconFontFile().getVersion();
						}

						// Each section that is present overwrites every limit and message it
						// covers, with no emptiness check. Whatever NumericUtils.parseFloat
						// returns for a value is taken as is, and a zero here stays zero, because
						// the online getters have no zero fallback.
						if (app.getOnline() != null) {
							onlinePayMinAmount = NumericUtils.parseFloat(app
									.getOnline().getMinAmount());
							onlinePayMaxAmount = NumericUtils.parseFloat(app
									.getOnline().getMaxAmount());
							onlinePayWithdrawMinAmount = NumericUtils
									.parseFloat(app.getOnline()
											.getWithdrawMinAmount());
							onlinePayWithdrawMaxAmount = NumericUtils
									.parseFloat(app.getOnline()
											.getWithdrawMaxAmount());
							onlinePayWithdrawMessage = app.getOnline()
									.getWithdrawMessage();
						}

						// The offline limits taken from here are checked for zero again in their
						// getters, which replace zero with 10 or 50000.
						if (app.getPos() != null) {
							offlinePayMinAmount = NumericUtils.parseFloat(app
									.getPos().getMinAmount());
							offlinePayMaxAmount = NumericUtils.parseFloat(app
									.getPos().getMaxAmount());
							offlinePayWithdrawMinAmount = NumericUtils
									.parseFloat(app.getPos()
											.getWithdrawMinAmount());
							offlinePayWithdrawMessage = app.getPos()
									.getWithdrawMessage();
						}

						if (app.getWeixin() != null) {
							weixinPayMinAmount = NumericUtils.parseFloat(app
									.getWeixin().getMinAmount());
							weixinPayMaxAmount = NumericUtils.parseFloat(app
									.getWeixin().getMaxAmount());
						}

						if (app.getAlipay() != null) {
							aliPayMinAmount = NumericUtils.parseFloat(app
									.getAlipay().getMinAmount());
							aliPayMaxAmount = NumericUtils.parseFloat(app
							.getAlipay().getMaxAmount());
						}

						if (app.getQuick() != null) {
							quickPayMinAmount = NumericUtils.parseFloat(app
									.getQuick().getMinAmount());
							quickPayMaxAmount = NumericUtils.parseFloat(app
									.getQuick().getMaxAmount());
							// The limit for another person's card comes from its own element; it
							// has no zero fallback in its getter.
							quickPayOtherMaxAmount = NumericUtils
									.parseFloat(app.getQuick()
											.getOtherPeopleCardMaxAmount());
							quickPayMessage = app.getQuick().getMessage();
						}

						// The financing section sets both prompt texts and all four limits
						// together, so a section that omits any of them overwrites that field too.
						if (app.getFinancing() != null) {
							recharge_msg = app.getFinancing().getRecharge_msg();
							recharge_min_amt = NumericUtils.parseFloat(app
									.getFinancing().getRechargeMinAmount());
							recharge_max_amt = NumericUtils.parseFloat(app
									.getFinancing().getRechargeMaxAmount());
							wc_msg = app.getFinancing().getWc_msg();
							wc_min_amt = NumericUtils.parseFloat(app
									.getFinancing().getWc_min_amt());
							wc_max_amt = NumericUtils.parseFloat(app
									.getFinancing().getWc_max_amt());
						}

						if (app.getShop() != null) {
							msg = app.getShop().getMsg();
						}

						if (app.getWallet() != null) {
							walletMessage = app.getWallet().getMessage();
						}
						// The e-wallet section sets the recharge and withdrawal limits and the
						// withdrawal prompt; the wallet section above sets only its message.
						if (app.geteWallet() != null) {
							ewalletRechargeMinAmt = NumericUtils.parseFloat(app
									.geteWallet().getRechargeminamt());
							ewalletRechargeMaxAmt = NumericUtils.parseFloat(app
									.geteWallet().getRechargemaxamt());
							ewalletWcMinAmt = NumericUtils
									.parseFloat(app.geteWallet().getWcminamt());
							ewalletWcMaxAmt = NumericUtils
									.parseFloat(app.geteWallet().getWcmaxamt());
							ewalletMessage = app.geteWallet().getWcmsg();
						}
					}

				}
			} catch (Exception e) {
			}

			// Rebuilt here because the field initializer ran with the default hosts before the
			// config could change them; without this the URLs would keep pointing at the default
			// addresses.
			requestUrl = new RequestUrl(webHostAndPort, isoHostAndPort);

			// Each key falls back to a default when it is absent. saveConfig writes these same
			// keys, so the two lists must change together.
			SharedPreferences spUserInfo = getSharedPreferences(SHARED_NAME);
			lastConnectDevice = spUserInfo.getString("lastConnectDevice", null);
			isFirstRun = spUserInfo.getBoolean("isFirstRun", true);
			lastLoginUser = spUserInfo.getString("lastLoginUser", "");
			deviceType = DeviceType.parse(spUserInfo.getInt("deviceType",
					DeviceType.NONE.getIntValue()));
			isVoicePrompt = spUserInfo.getBoolean("isVoicePrompt", true);
			lastSelectPayType = PayType.parse(spUserInfo.getInt(
					"lastSelectPayType", PayType.POS.getIntValue()));

			lastLoginPassword = spUserInfo.getString("lastLoginPassword", "");
			isFirstSetLockPattern = spUserInfo.getBoolean("isFirstSetLockPattern",
					true);
			lockPatternFlag = spUserInfo.getBoolean("lockPatternFlag", false);
			lockPattern = spUserInfo.getString("lockPattern", "");
			// When no clientId is stored, a fresh id from PayUtils.getUUID is used. It is saved
			// only when saveConfig runs, so until then each loadConfig call may produce a
			// different id.
			clientId = spUserInfo.getString("clientId", PayUtils.getUUID());
		} catch (Exception e) {

		}
	}

	/**
	 * Writes the preference fields read at the end of loadConfig, key for key. commit writes
	 * synchronously and its result is not checked. lastConnectDeviceName is not among these keys,
	 * so it lasts only for the process.
	 */
	public void saveConfig() {
		SharedPreferences.Editor spUserInfo = getSharedPreferences(
				SHARED_NAME).edit();
		spUserInfo.putString("lastConnectDevice", getLastConnectDevice());
		spUserInfo.putBoolean("isFirstRun", isFirstRun());
		spUserInfo.putString("lastLoginUser", getLastLoginUser());
		spUserInfo.putInt("deviceType", getDeviceType().getIntValue());
		spUserInfo.putBoolean("isVoicePrompt", isVoicePrompt());
		spUserInfo.putInt("lastSelectPayType", getLastSelectPayType()
				.getIntValue());
		spUserInfo.putBoolean("isFirstSetLockPattern", isFirstSetLockPattern());
		spUserInfo.putBoolean("lockPatternFlag", getLockPatternFlag());
		spUserInfo.putString("lastLoginPassword", getLastLoginPassword());
		spUserInfo.putString("lockPattern", getLockPattern());
		spUserInfo.putString("clientId", getClientId());
		spUserInfo.commit();
	}

	/**
	 * Empty override with no super call; nothing is saved here, so preferences persist only
	 * through explicit saveConfig calls.
	 */
	@Override
	public void onTerminate() {

	}

	/**
	 * Holds the web host and the ISO host, each as a host:port string. pospUrl uses isoHost and
	 * every other URL uses host.
	 */
	public class RequestUrl {
		String host;
		String isoHost;

		/**
		 * The single-argument form uses the same address for both hosts.
		 */
		public RequestUrl(String host) {
			this.host = host;
			this.isoHost = host;
		}

		public RequestUrl(String host, String isoHost) {
			this.host = host;
			this.isoHost = isoHost;
		}

		/**
		 * Returns the same invite URL as inviteUrl.
		 */
		public String WyzqinviteUrl() {
			return String.format(Locale.CHINA, "http://%s/appweb/invite", host);
		}

		public String inviteUrl() {
			return String.format(Locale.CHINA, "http://%s/appweb/invite", host);
		}

		private String getWebUrl(String url) {
			return String.format(Locale.CHINA,
					"http://%s/posp/%s", host, url);
		}

		private String getWebUrlNoPosp(String url) {
			return String.format(Locale.CHINA,
					"http://%s/%s", host, url);
		}

		/**
		 * The only URL built from isoHost, so the config's isoHost value affects only this
		 * address.
		 */
		public String pospUrl() {
			return String.format(Locale.CHINA,
					"http://%s/epay-app-v1", isoHost);
		}

		public String bannerUrl() {
			return String.format(Locale.CHINA,
					"http://%s/appweb/res/banner?organId=" + getAppOrganId(), host);
		}

		public String WebUrlNoPosp() {
			return getWebUrlNoPosp("appweb");
		}

		public String convenienceUrl() {
			return String.format(Locale.CHINA, "http://%s/appweb/convenience", host);
		}

		public String bankImageUrl() {
			return String.format(Locale.CHINA,
					"http://%s/appweb/bank/img", host);
		}

		public String helpUrl() {
			return String.format(Locale.CHINA, "http://%s/appweb/help",host);
		}

		public String helpPhotoGraphUrl() {
			return String.format(Locale.CHINA,"http://%s/appweb/help/photograph", host);
		}

		public String licenseUrl() {
            return String.format(Locale.CHINA,"http://%s/appweb/help/license", host);
        }

		public String financingUrl() {
			return getWebUrl("financing");
		}

		public String financinghelpUrl() {
			return String.format(Locale.CHINA,"http://%s/appweb/financing/help", host);
		}

		public String webappUrl() {
			return getWebUrl("webapp");
		}

		public String defaultWebappUrl() {
			String weburl = (isMasterApp() ? "webapp" : "webapp");
			if (getPackageName().equals("com.zalraria.oem.yinshoubao")) {
				weburl = "webapp";
			}
			return String.format(Locale.CHINA, "http://%s/posp/%s", host, weburl);
		}

		public String quickpayUrl() {
			return getWebUrl("quickpay");
		}

		public String t0Url() {
			return getWebUrl("t0");
		}

		public String onlineUrl() {
			return getWebUrl("online");
		}

		public String weixinUrl() {
			return getWebUrl("weixin");
		}

		public String alipayUrl() {
			return getWebUrl("alipay");
		}

		public String webmissionUrl() {
			return getWebUrl("mission");
		}

		public String shopUrl() {
			return getWebUrl("shop");
		}

		public String webinviteUrl() {
			return getWebUrl("invite");
		}
	}

	/**
	 * Builds a fresh array on each call. The default has seven models; a low-rate organ id
	 * replaces it with five, and otherwise the isYinShouBaoApp check together with the
	 * package-name check selects a different five. The low-rate test wins when both would apply.
	 */
	public DeviceTypeBean[] getDeviceTypeList() {
		// Each bean pairs a display label with the DeviceType it selects; labels need not match
		// the enum name, as with G30 mapping to ANFPOS.
		DeviceTypeBean[] temp = new DeviceTypeBean[]{
				new DeviceTypeBean("ME11", DeviceType.ME11),
				new DeviceTypeBean("M60A1", DeviceType.M60A1),
				new DeviceTypeBean("P27", DeviceType.P27),
				new DeviceTypeBean("M60A2", DeviceType.M60A2),
				new DeviceTypeBean("P8", DeviceType.P8),
				new DeviceTypeBean("ME30", DeviceType.ME30),
				new DeviceTypeBean("G30", DeviceType.ANFPOS),};
		if(isLowRateOrganId()) {
			temp = new DeviceTypeBean[]{
					new DeviceTypeBean("P27", DeviceType.P27),
					new DeviceTypeBean("M60A2", DeviceType.M60A2),
					new DeviceTypeBean("P8", DeviceType.P8),
					new DeviceTypeBean("ME30", DeviceType.ME30),
					new DeviceTypeBean("G30", DeviceType.ANFPOS)};
		}
		else if(isYinShouBaoApp() && getPackageName().equals("com.zalraria.oem.yinshoubao")) {
			temp = new DeviceTypeBean[] {
					new DeviceTypeBean("P27", DeviceType.P27),
					new DeviceTypeBean("I21B", DeviceType.I21B),
					new DeviceTypeBean("M198", DeviceType.BBPOS),
					new DeviceTypeBean("P8", DeviceType.P8),
					new DeviceTypeBean("G30", DeviceType.ANFPOS)
			};
		}


		return temp;
	}

	/**
	 * Initialised with the default hosts, because webHostAndPort and isoHostAndPort are declared
	 * and set earlier in field order; loadConfig replaces it.
	 */
	private RequestUrl requestUrl = new RequestUrl(webHostAndPort, isoHostAndPort);

	public RequestUrl getRequestUrl() {
		return requestUrl;
	}

	/**
	 * These defaults apply only before loadConfig runs; loadConfig reads them from preferences,
	 * using the same defaults when a key is missing.
	 */
	private boolean isFirstRun = true;
	private boolean isFirstSetLockPattern = true;
	private boolean lockPatternFlag = false;
	/**
	 * Null until loadConfig sets it from preferences, with an empty string as the default.
	 */
	private String lockPattern;
	private boolean isVoicePrompt = true;

	public boolean isVoicePrompt() {
		return isVoicePrompt;
	}

	public void setVoicePrompt(boolean isVoicePrompt) {
		this.isVoicePrompt = isVoicePrompt;
	}

	public boolean isFirstRun() {
		return isFirstRun;
	}

	public void setFirstRun(boolean isFirstRun) {
		this.isFirstRun = isFirstRun;
	}

	private String lastConnectDevice;

	public String getLastConnectDevice() {
		return lastConnectDevice;
	}

	public void setLastConnectDevice(String lastConnectDevice) {
		this.lastConnectDevice = lastConnectDevice;
	}

	private String lastConnectDeviceName;

	public String getLastConnectDeviceName() {
		return lastConnectDeviceName;
	}

	public void setLastConnectDeviceName(String lastConnectDeviceName) {
		this.lastConnectDeviceName = lastConnectDeviceName;
	}

	/**
	 * Read through getDeviceConnectType as well, so changing it also changes the reported connect
	 * type.
	 */
	private DeviceType deviceType = DeviceType.NONE;

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Derived on each call from deviceType, so it follows setDeviceType at once.
	 */
	public DeviceConnectType getDeviceConnectType() {
		return deviceType.getConnectType();
	}

	private String lastLoginUser;

	public String getLastLoginUser() {
		return lastLoginUser;
	}

	public void setLastLoginUser(String lastLoginUser) {
		this.lastLoginUser = lastLoginUser;
	}

	/**
	 * Name of the preference file used by both loadConfig and saveConfig.
	 */
	private static final String SHARED_NAME = "sys_config";

	private PayType lastSelectPayType = PayType.POS;

	public PayType getLastSelectPayType() {
		return lastSelectPayType;
	}

	public void setLastSelectPayType(PayType lastSelectPayType) {
		this.lastSelectPayType = lastSelectPayType;
	}

	private String lastLoginPassword;

	public String getLastLoginPassword() {
		return lastLoginPassword;
	}

	public void setLastLoginPassword(String lastLoginPassword) {
		this.lastLoginPassword = lastLoginPassword;
	}

	public boolean isFirstSetLockPattern() {
		return isFirstSetLockPattern;
	}

	public void setFirstSetLockPattern(boolean isFirstSetLockPattern) {
		this.isFirstSetLockPattern = isFirstSetLockPattern;
	}

	public boolean getLockPatternFlag() {
		return lockPatternFlag;
	}

	public void setLockPatternFlag(boolean lockPatternFlag) {
		this.lockPatternFlag = lockPatternFlag;
	}

	public String getLockPattern() {
		return lockPattern;
	}

	public void setLockPattern(String lockPattern) {
		this.lockPattern = lockPattern;
	}

	private String clientId;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	private DBHelper dbHelper;

	private DbManager db;

	public DbManager getDb() {
		return db;
	}

	public void setDb(DbManager db) {
		this.db = db;
	}

	public Icon getIcon(String iconName) {
		// Each icon lookup goes to dbHelper. getIconValue and getIconColor use the result without
		// a null check.
		return dbHelper.getIcon(iconName);
	}

	public String getIconStringValue(String iconName) {
		char[] chars = new char[]{(char) getIconValue(iconName)};
		return String.valueOf(chars);
	}

	public int getIconValue(String iconName) {
		return dbHelper.getIcon(iconName).getIcon();
	}

	public int getIconColor(String iconName) {
		return dbHelper.getIcon(iconName).getColorValue();
	}

	public DBHelper getDbHelper() {
		return dbHelper;
	}

	public Typeface getIconFontTypeFace() {
		// Creates a new Typeface from the icon font file path on every call; nothing is cached
		// here.
		return Typeface.createFromFile(AppInitializer.getIconFontFilePath(this));
	}
}
