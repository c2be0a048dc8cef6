/* Stand-in backend: what the app has written, kept in memory so that a later read shows it. */
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class State {
	/** Registered users by phone number: their fields as the app reads them back (password hash included). */
	public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
	/** Captchas issued, by phone number. */
	public final Map<String, String> captchas = new ConcurrentHashMap<>();
	/** Card readers bound to a merchant, by serial number (Devices): serialNo, merchantId, terminalId, chMerchantId,
	 *  chTerminalId, batchNo, traceNo. */
	public final Map<String, JSONObject> readers = new ConcurrentHashMap<>();
	/** Wallets by merchant number (Wallet): onlineBalance, bonus, interest, posAmount in fen; integral in points. */
	public final Map<String, JSONObject> wallets = new ConcurrentHashMap<>();
	/** Wallet records by merchant number, newest first: e-coin (bonus), points (integral), online balance. */
	public final Map<String, java.util.List<JSONObject>> bonusDetails = new ConcurrentHashMap<>(),
			integralDetails = new ConcurrentHashMap<>(), walletDetails = new ConcurrentHashMap<>();
	/** Home banners at bannerUrl (BannerBean.Banner: id, imageUrl, readed), in order. */
	public final java.util.List<JSONObject> banners = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** Home messages (getHomeMsg) by merchant number, as banners: the first selects the financing tab, the others name a project. */
	public final Map<String, java.util.List<JSONObject>> homeMsgs = new ConcurrentHashMap<>();
	/** Messages to users (MessageInfo fields; "tel" is the user's), newest first. */
	public final java.util.List<JSONObject> messages = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** The latest published app and config releases (checkVersion data: appResType, appVer, updateType, fileSize,
	 *  url; "notes" goes out as the message), or null; checkVersion offers one newer than what the app reports. */
	public volatile JSONObject appRelease, configRelease;
	/** Registration numbers (organ ids) a new merchant may name (checkOrganId). */
	public final java.util.Set<String> organs = ConcurrentHashMap.newKeySet();
	/** Bank branches (getBankList): bankCode, cityCode, name, code (the branch's CNAPS number). */
	public final java.util.List<JSONObject> branches = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** Financing projects (getProject; FinancingProject fields, amounts in fen), in list order. */
	public final java.util.List<JSONObject> projects = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** Financing accounts by merchant number (Financing): balance, frozenAmount in fen, and its records, newest first. */
	public final Map<String, JSONObject> financing = new ConcurrentHashMap<>();
	/** ISO host (IsoHost): per reader SN the keys it gave (hex): tmk, pik (PIN key), mak (MAC key), and batchNo. */
	public final Map<String, JSONObject> isoTerminals = new ConcurrentHashMap<>();
	/** ISO host: card balances in fen by card number (IsoHost.OPENING_BALANCE until the first sale). */
	public final Map<String, Long> balances = new ConcurrentHashMap<>();
	/** ISO host: approved sales, oldest first: amount (fen), cardNo, refNo, authCode, batchNo, traceNo, dateTime
	 *  (yyyy-MM-dd HH:mm:ss), status ("1" paid, "2" voided), appFlowNo (the app's transNo), serialNo, merchantId (of the
	 *  reader in readers), chMerchantId, chTerminalId, scene (field 48: "0"/"1" quick pay, "2", "3" top-up; or null). */
	public final java.util.List<JSONObject> sales = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
	/** Quick pay's credit cards by merchant number (Trades), newest first: id, status ("0" verified, "1" unverified, "2"
	 *  under review, "3" review failed), acctNo, acctName, identityId, tel, cardType, photo (the review photo's URL). */
	public final Map<String, java.util.List<JSONObject>> creditCards = new ConcurrentHashMap<>();
	/** ISO host: how many of the next approved sales have their reply lost on the way back (the sale stays booked). */
	public final java.util.concurrent.atomic.AtomicInteger lostIsoReplies = new java.util.concurrent.atomic.AtomicInteger();
	/** Shop (Shop): goods (ShopGoods fields, plus "images" and "detail"), the shop's banner image URLs, receiving
	 *  addresses by merchant number (id, linkman, tel, postCode, address, isDefault "1"/"0"), orders newest first
	 *  (ShopOrder fields, amounts in fen, plus merchantId and the e-coin "bonus" it took). */
	public final java.util.List<JSONObject> goods = new java.util.concurrent.CopyOnWriteArrayList<>(), orders = new java.util.concurrent.CopyOnWriteArrayList<>();
	public final java.util.List<String> shopBanners = new java.util.concurrent.CopyOnWriteArrayList<>();
	public final Map<String, java.util.List<JSONObject>> addresses = new ConcurrentHashMap<>();
	/** Online card pays (Shop), newest first: id, merchantId, cardNo, amount (fen), tel, orderType, shopOrderId, status
	 *  ("0" waiting for the SMS code, "1" paid), verifyCode (the SMS code sent to tel), payDate. */
	public final java.util.List<JSONObject> onlinePays = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** WeChat / Alipay QR pays (Shop), newest first: id, merchantId, amount (fen), payType (WEIXIN, ALIPAY), codeUrl,
	 *  status ("0" open, "1" paid), chOrderId. */
	public final java.util.List<JSONObject> qrPays = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** Income (Income): the merchant's income rows by merchant number, newest first (IncomeDetail fields: createDate
	 *  yyyy-MM-dd HH:mm:ss, memberName, incomeSource, sourceRemarks, income in yuan; plus memberMerchantId, the friend
	 *  whose trade or sign-up earned it). A team is the users' "inviterMerchantId" and "regDate" fields. */
	public final Map<String, java.util.List<JSONObject>> incomes = new ConcurrentHashMap<>();
	/** Missions (Income): id, name, remarks, reward (fen), in list order; each merchant's status by mission id ("0" not
	 *  open to it, "1" open, "2" taken, "3" done and its reward waiting, "4" reward taken; "1" when absent); the
	 *  mission screen's banners (as banners). */
	public final java.util.List<JSONObject> missions = new java.util.concurrent.CopyOnWriteArrayList<>(),
			missionBanners = new java.util.concurrent.CopyOnWriteArrayList<>();
	public final Map<String, Map<String, String>> missionStatus = new ConcurrentHashMap<>();
}
