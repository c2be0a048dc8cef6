/*
 * Wraps the app's server requests about the signed-in merchant: login, status refresh, merchant,
 * card, wallet, T0/D1, last transaction, share content and message reads. Each request is a form
 * map carrying a cmd key, posted through HttpUtils to one of the URLs from
 * App.instance.getRequestUrl(). Most methods show a progress dialog, run the request on a new
 * Thread or on an AsyncTask handed to the activity, branch on the JSON reply's success flag, and
 * hide the dialog in a finally block. Results come back through the small listener interfaces
 * nested here. Thread-based methods call them on the worker thread, while the AsyncTask ones post
 * to the UI thread. login and refreshUserStatus store a UserInfo built by parseUserInfo on the
 * App, and the static checks such as isApproval and checkControlFlag read it back, so a user must
 * be stored before those checks mean anything.
 */
package com.zalraria.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.zalraria.App;
import com.zalraria.model.CardInfo;
import com.zalraria.model.MerchantInfo;
import com.zalraria.model.ShareContent;
import com.zalraria.model.TradeInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.model.Wallet;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.widget.logcollector.utils.Constants;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds only static helpers and nested listener interfaces; no instance state is kept here.
 */
public class UserUtils {

    /**
     * Reports bind status and merchant status to the listener. An already approved user (see
     * isApproval) is answered at once on the calling thread with no request. Otherwise
     * refreshUserStatus runs first, and its callback, on the worker thread, reads the user info
     * again through context. The refresh's own success flag is ignored, so a failed refresh still
     * answers from whatever user info is current.
     */
    public static void checkUserStatus(final BaseActivity context, final CheckUserStatusListener listener) {
        if (!isApproval(context)) {
            refreshUserStatus(context, new RefreshUserStatusListener() {
                @Override
                public void finish(boolean bSuccess) {
                    // When unbound, the callback gets the bind flag, which is false here, together
                    // with an empty status string.
                    if (!context.getUserInfo().getBindStatus()) {
                        if (listener != null)
                            listener.finish(context.getUserInfo().getBindStatus(), "");// 未绑定
                    } else {
                        // Bound users get true plus the merchant status as refreshed, which may be
                        // any value, not only the approved one.
                        String merchantStatus = context.getUserInfo().getMerchantStatus();
                        if (listener != null)
                            listener.finish(true, merchantStatus);// 已绑定
                    }
                }
            });
        } else if (listener != null) {
            // Approved path: no network call and no dialog, and the callback fires before
            // checkUserStatus returns.
            listener.finish(true, context.getUserInfo().getMerchantStatus());// 已绑定
        }
    }

    /**
     * Fetches the merchant profile by merchant number, caches it on the App with setMerchantInfo
     * and passes it to the listener. Every failure (empty reply, success false, bad JSON, missing
     * key) gives (false, null). The listener runs on the worker thread, so a caller that touches
     * views must switch to the UI thread itself.
     */
    public static void getMerchantInfo(final BaseActivity context, final GetMerchantInfoListener listener) {
        // The dialog is shown on the calling thread before the worker starts; the worker's finally
        // hides it on every exit, including the early return.
        DialogUtils.showProgressDialog(context, "正在获取商户信息，请稍后...");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("cmd", "getMerchantInfo");
                        // The merchant number is read when the thread runs, so the user info must
                        // still be present at that point.
                        params.put("merchantNo", context.getUserInfo().getMerchantNo());

                        // Most commands in this class go to webappUrl; checkCreditCard, the T0
                        // calls and getOLAccountInfo use other URLs.
                        String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(),
                                params);

                        // A null or empty response counts as a network failure and returns early.
                        if (rsp == null || rsp.equals("")) {
                            if (listener != null)
                                listener.finish(false, null);
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(rsp);
                            // In org.json, getBoolean and getString throw when the key is missing,
                            // which lands in the catch below and reports failure even for an
                            // otherwise valid reply.
                            boolean bSuccess = json.getBoolean("success");
                            String message = json.getString("message");
                            if (bSuccess) {
                                JSONObject data = json.getJSONObject("data");
                                // JSON keys do not all mirror field names: bankCode reads
                                // bankName, cityCode reads city, bankCityCode reads bankCity, IdNo
                                // reads identityNo, and both userName and accName read accName.
                                MerchantInfo merchantInfo = new MerchantInfo();
                                merchantInfo.merchantName = JsonUtil.getJsonValue(data, "merchantName");
                                merchantInfo.organId = JsonUtil.getJsonValue(data, "organId");
                                merchantInfo.userName = JsonUtil.getJsonValue(data, "accName");
                                merchantInfo.IdNo = JsonUtil.getJsonValue(data, "identityNo");
                                merchantInfo.bankCode = JsonUtil.getJsonValue(data, "bankName");
                                merchantInfo.accNo = JsonUtil.getJsonValue(data, "accNo");
                                merchantInfo.accName = JsonUtil.getJsonValue(data, "accName");
                                merchantInfo.address = JsonUtil.getJsonValue(data, "address");
                                merchantInfo.cityCode = JsonUtil.getJsonValue(data, "city");
                                merchantInfo.tel = JsonUtil.getJsonValue(data, "tel");
                                merchantInfo.bankCityCode = JsonUtil.getJsonValue(data, "bankCity");
                                merchantInfo.bankBranchCode = JsonUtil.getJsonValue(data, "branchCode");
                                merchantInfo.bankBranch = JsonUtil.getJsonValue(data, "branchName");

                                merchantInfo.creditCardNo = JsonUtil.getJsonValue(data, "creditCardNo");
                                merchantInfo.creditCardReservedTel = JsonUtil.getJsonValue(data, "creditCardReservedTel");
                                merchantInfo.resType01Url = JsonUtil.getJsonValue(data, "resType01Url");
                                merchantInfo.resType02Url = JsonUtil.getJsonValue(data, "resType02Url");
                                merchantInfo.resType03Url = JsonUtil.getJsonValue(data, "resType03Url");
                                merchantInfo.resType04Url = JsonUtil.getJsonValue(data, "resType04Url");

                                // The profile is cached before the callback, so a listener reading
                                // the App already sees it.
                                context.getApp().setMerchantInfo(merchantInfo);
                                if (listener != null)
                                    listener.finish(true, merchantInfo);
                            } else {
                                if (listener != null)
                                    listener.finish(false, null);
                            }
                        } catch (Exception e) {
                            if (listener != null)
                                listener.finish(false, null);
                        }
                    } finally {
                        DialogUtils.hideProgressDialog(context);
                    }
                }
            }).start();
        } catch (Exception e) {
            // This catch only covers creating or starting the thread; errors inside run are
            // handled there.
            if (listener != null)
                listener.finish(false, null);
        }
    }

    /**
     * Re-reads the user's status from the server by phone number. On success it replaces the App's
     * UserInfo with one parsed without a login timestamp and asks the main activity to refresh.
     * The listener gets a single success flag on the worker thread.
     */
    public static void refreshUserStatus(final BaseActivity context,
                                         final RefreshUserStatusListener listener) {
        DialogUtils.showProgressDialog(context, "正在获取状态，请稍后...");
        // No outer try here, unlike getMerchantInfo, so a failure to start the thread reaches the
        // caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo user = null;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "getUserStatus");
                    // The phone comes from preferences when the SMS flag is set, otherwise from
                    // the stored user info; login clears that flag for password logins.
                    if (AuthoSharePreference.getisSms(context)) {
                        params.put("tel", AuthoSharePreference.getTel(context));
                    } else {
                        params.put("tel", context.getUserInfo().getTel());
                    }

                    String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);

                    if (rsp == null || rsp.equals("")) {
                        if (listener != null)
                            listener.finish(false);
                        return;
                    }

                    try {
                        // Bad JSON or a missing success key goes to the catch and reports false.
                        JSONObject json = new JSONObject(rsp);
                        boolean bSuccess = json.getBoolean("success");
                        if (bSuccess) {
                            JSONObject data = json.getJSONObject("data");
                            // Passing false skips loginTimeStamp, so the refreshed UserInfo does
                            // not carry the value parsed at login.
                            user = parseUserInfo(data, false);
                            context.getApp().setUserInfo(user);
                            // This runs on the worker thread after the App's user info has already
                            // been swapped. If it throws, the catch reports failure even though
                            // the new user info stays stored.
                            context.getApp().getMainActivity().refreshUserInfo();
                            if (listener != null)
                                listener.finish(true);
                        } else if (listener != null) {
                            listener.finish(false);
                        }
                    } catch (Exception e) {
                        if (listener != null)
                            listener.finish(false);
                    }
                } finally {
                    DialogUtils.hideProgressDialog(context);
                }
            }
        }).start();
    }

    /**
     * Signs in with a phone number and either a password or an SMS code, encrypting the password
     * first unless isEncryptPwd says it already is. On success it stores the parsed UserInfo with
     * its login timestamp, records the phone and encrypted password in the App config, and
     * registers the phone as the push alias. The listener must be non-null, since every path calls
     * it directly, on the worker thread.
     */
    public static void login(final BaseActivity context, final String tel, final String password,
                             final String isSMS, final boolean isEncryptPwd, final LoginListener listener) {
        DialogUtils.showProgressDialog(context, "正在登录，请稍后...");
        // The preference flags are written on the calling thread before the request, so they
        // change even when the login later fails. isSMS must be non-null, and any value other than
        // "0" takes the SMS branch.
        if (isSMS.equals("0")) {// 普通登录
            AuthoSharePreference.putisLoginByNumandPsw(context, true);
            AuthoSharePreference.putisSms(context, false);
        } else {
            AuthoSharePreference.putisLoginByNumandPsw(context, false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String pwd = password;
                    if (!isEncryptPwd) {
                        // The encrypted form is both what is sent and what setLastLoginPassword
                        // saves, so that saved value can later be passed back with isEncryptPwd
                        // true.
                        pwd = PayUtils.encryptPwd(tel, password);
                    }
                    UserInfo user = null;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "login");
                    params.put("tel", tel);
                    params.put("isSMS", isSMS);
                    params.put("clientId", App.instance.getClientId());
                    params.put("password", pwd);

                    String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);

                    // An empty reply gives a user-facing network error message; the dialog still
                    // closes in finally.
                    if (rsp == null || rsp.equals("")) {
                        listener.finish(false, "登录失败，请检测网络状态!");
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(rsp);
                        boolean bSuccess = json.getBoolean("success");
                        if (bSuccess) {
                            JSONObject data = json.getJSONObject("data");
                            // Passing true makes only a login read loginTimeStamp from the reply.
                            user = parseUserInfo(data, true);
                            try {
                                // The quick-login token is kept only for isSMS "1". Other non-"0"
                                // values still log in by SMS but store no token, and errors here
                                // are printed without failing the login.
                                if (isSMS.equals("1")) {
                                    String quickLoginToken = JsonUtil.getJsonValue(data, "quickLoginToken");
                                    AuthoSharePreference.putQuickLoginToken(context, quickLoginToken);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Switching accounts clears the lock-pattern flag and pattern; the
                            // same phone, or no previous user, keeps them. Example: last user A
                            // logging in as B resets both before B is recorded.
                            if (App.instance.getLastLoginUser() == null
                                    || App.instance.getLastLoginUser().equals(tel)) {
                            } else {
                                App.instance.setLockPatternFlag(false);
                                App.instance.setLockPattern(null);
                            }
                            // Recorded only after the comparison above and then persisted by
                            // saveConfig; doing this first would make every login compare equal to
                            // itself.
                            App.instance.setLastLoginUser(tel);
                            App.instance.setLastLoginPassword(pwd);
                            App.instance.saveConfig();

                            // The user is set after the config save and before the listener, so
                            // the callback already sees the new user.
                            context.getApp().setUserInfo(user);

                            // Success is reported before the push alias is set, and the alias
                            // result never affects it.
                            listener.finish(true, "登录成功");

                            // setAlias is posted to the UI thread and ties push delivery to the
                            // phone number; the empty callback discards the result code.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JPushInterface.setAlias(context, tel, new TagAliasCallback() {

                                        @Override
                                        public void gotResult(int arg0, String arg1,
                                                              Set<String> arg2) {
                                        }
                                    });
                                }
                            });

                        } else {
                            // The message is read only on the failure branch, so a failure reply
                            // without a message falls into the catch and shows the generic error.
                            String message = json.getString("message");
                            listener.finish(false, message);
                        }
                    } catch (Exception e) {
                        // Covers malformed JSON, missing keys and any exception thrown while
                        // parsing or storing the user after a success.
                        listener.finish(false, "登录失败，返回的信息有误!");
                    }
                } finally {
                    DialogUtils.hideProgressDialog(context);
                }
            }
        }).start();
    }

    /**
     * Asks the quick-pay endpoint to check a card number of the given type for the current
     * merchant. The listener receives the success flag, the server message and an integer status;
     * a null message with -1 means there was no usable reply.
     */
    public static void checkCreditCard(final String acctNo, final String cardType, final BaseActivity context,
                                       final CheckCreditCard listener) {
        DialogUtils.showProgressDialog(context, "正在检测信用卡，请稍后...");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("cmd", "checkCreditCard");
                        params.put("acctNo", acctNo);
                        params.put("cardType", cardType);
                        params.put("merchantId", context.getUserInfo().getMerchantNo());

                        // Unlike the other requests, this one posts to quickpayUrl.
                        String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().quickpayUrl(), params);

                        if (rsp == null || rsp.equals("")) {
                            if (listener != null)
                                listener.finish(false, null, -1);
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(rsp);
                            boolean bSuccess = json.getBoolean("success");
                            String message = json.getString("message");
                            // status is required: a reply missing it is treated like malformed
                            // JSON and yields (false, null, -1) even when success is true.
                            int status = json.getInt("status");
                            if (bSuccess) {
                                if (listener != null)
                                    listener.finish(true, message, status);
                            } else {
                                if (listener != null)
                                    listener.finish(false, message, status);
                            }
                        } catch (Exception e) {
                            if (listener != null)
                                listener.finish(false, null, -1);
                        }
                    } finally {
                        DialogUtils.hideProgressDialog(context);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null)
                listener.finish(false, null, -1);
        }
    }

    /**
     * Requests the merchant's online account info on an AsyncTask handed to activity.putAsyncTask.
     * Every listener call is posted to the UI thread with runOnUiThread. Any exception during the
     * request or parsing is swallowed and ends in (false, null).
     */
    public static void getOLAccountInfo(final BaseActivity activity,
                                        final GetOLAccountInfoListener listener) {
        DialogUtils.showProgressDialog(activity, "正在获取账号信息，请稍后...");
        // Hiding the dialog happens in doInBackground's finally, not in an onPostExecute, which
        // this task does not override.
        activity.putAsyncTask(new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... str) {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "getOlAccountInfo");
                    params.put("merchantId", activity.getApp().getUserInfo().getMerchantNo());

                    try {
                        String rsp = HttpUtils
                                .httpPost(App.instance.getRequestUrl().onlineUrl(), params);

                        if (rsp != null && !rsp.equals("")) {
                            JSONObject json = new JSONObject(rsp);

                            boolean bSuccess = json.getBoolean("success");
                            String message = json.getString("message");

                            // Returning early here keeps the shared failure block below from
                            // firing a second callback.
                            if (!bSuccess) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.finish(false, null);
                                    }
                                });
                                return false;
                            }

                            JSONObject data = json.getJSONObject("data");

                            final List<CardInfo> cardList = new ArrayList<CardInfo>();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null)
                                        listener.finish(true, cardList);
                                }
                            });
                            // Returning skips the shared failure callback; only the finally that
                            // hides the dialog still runs.
                            return true;
                        }
                    } catch (Exception e) {
                    }

                    // Reached for empty replies and for any exception swallowed above.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.finish(false, null);
                        }
                    });

                } finally {
                    DialogUtils.hideProgressDialog(activity);
                }
                return false;
            }
        });
    }

    /**
     * Asks the server to open D+1 settlement for the merchant and passes the server message back
     * with the success flag. A null message means an empty reply or unparsable JSON. The callback
     * runs on the worker thread.
     */
    public static void openD1(final BaseActivity context, final OpenD1Listener listener) {
        DialogUtils.showProgressDialog(context, "正在开通D+1，请稍后...");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("cmd", "openD1");
                        params.put("merchantId", context.getUserInfo().getMerchantNo());

                        String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);

                        if (rsp == null || rsp.equals("")) {
                            if (listener != null)
                                listener.finish(false, null);
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(rsp);
                            boolean bSuccess = json.getBoolean("success");
                            // message is read on both branches, so a reply missing it drops into
                            // the catch as a failure.
                            String message = json.getString("message");
                            if (bSuccess) {
                                if (listener != null)
                                    listener.finish(true, message);
                            } else {
                                if (listener != null)
                                    listener.finish(false, message);
                            }
                        } catch (Exception e) {
                            if (listener != null)
                                listener.finish(false, null);
                        }
                    } finally {
                        DialogUtils.hideProgressDialog(context);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null)
                listener.finish(false, null);
        }
    }

    /**
     * Checks the T0 fund pool for the given amount against t0Url. Unlike openD1, failures without
     * a server message still carry a fixed network-error text, so the listener always has a
     * message to show.
     */
    public static void checkFundPool(final BaseActivity context, final String amount,
                                     final CheckFundPoolListener listener) {
        DialogUtils.showProgressDialog(context, "正在获取交易信息，请稍后...");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("cmd", "checkFundPool");
                        params.put("merchantId", context.getUserInfo().getMerchantNo());
                        // amount is sent exactly as given; nothing here formats or validates it.
                        params.put("amount", amount);

                        String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().t0Url(), params);

                        if (rsp == null || rsp.equals("")) {
                            if (listener != null)
                                listener.finish(false, "请求失败，请检测网络");
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(rsp);
                            boolean bSuccess = json.getBoolean("success");
                            String message = json.getString("message");
                            if (bSuccess) {
                                if (listener != null)
                                    listener.finish(true, message);
                            } else {
                                if (listener != null)
                                    listener.finish(false, message);
                            }
                        } catch (Exception e) {
                            if (listener != null)
                                listener.finish(false, "请求失败，请检测网络");
                        }
                    } finally {
                        DialogUtils.hideProgressDialog(context);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null)
                listener.finish(false, "请求失败，请检测网络");
        }
    }

    /**
     * Reads the merchant's T0 status and reason from the data object of a t0Url reply. Only a
     * success reply fills them; every failure gives (false, null, null) on the worker thread.
     */
    public static void getMerchantT0Status(final BaseActivity context,
                                           final GetMerchantT0StatusListener listener) {
        DialogUtils.showProgressDialog(context, "正在获取状态，请稍后...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "getMerchantT0Status");
                    params.put("merchantId", context.getUserInfo().getMerchantNo());

                    String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().t0Url(), params);

                    if (rsp == null || rsp.equals("")) {
                        if (listener != null)
                            listener.finish(false, null, null);
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(rsp);
                        boolean bSuccess = json.getBoolean("success");
                        if (bSuccess) {
                            JSONObject data = json.getJSONObject("data");
                            String status = JsonUtil.getJsonValue(data, "status");
                            // The reason comes from data.message, not from the top-level message.
                            String reason = JsonUtil.getJsonValue(data, "message");
                            if (listener != null)
                                listener.finish(true, status, reason);
                        } else if (listener != null) {
                            listener.finish(false, null, null);
                        }
                    } catch (Exception e) {
                        if (listener != null)
                            listener.finish(false, null, null);
                    }
                } finally {
                    DialogUtils.hideProgressDialog(context);
                }
            }
        }).start();
    }

    /**
     * True only when the user is bound and merchantStatus equals "4". Any exception, for example
     * when getUserInfo returns null, is caught and reported as false rather than thrown.
     */
    public static boolean isApproval(Context context) {
        try {
            boolean isValid = false;
            String merchantStatus = getUserInfo(context).getMerchantStatus();
            boolean isBindStatus = isBindStatus(context);
            if (isBindStatus) {
                // The null check comes first, so a missing status cannot throw. Example: bound
                // with "3" gives false, bound with "4" gives true, unbound with "4" gives false.
                if (merchantStatus != null && merchantStatus.equals("4")) {
                    isValid = true;
                }
            }
            return isValid;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike isApproval, nothing is caught here, so a missing UserInfo throws to the caller.
     */
    public static boolean isBindStatus(Context context) {
        return getUserInfo(context).getBindStatus();
    }

    /**
     * Treats the control bitmap as a zero-indexed string of flags. Example: "0110" gives true for
     * indexes 1 and 2 and false for 0 and 3. An index at or beyond the length throws
     * StringIndexOutOfBoundsException, and a null bitmap throws as well.
     */
    public static boolean checkControlFlag(Context context, int index) {
        return getUserInfo(context).getControlBitmap().charAt(index) == '1';
    }

    /**
     * The cast assumes the application object is App; any other Application class throws
     * ClassCastException.
     */
    public static UserInfo getUserInfo(Context context) {
        return ((App) context.getApplicationContext()).getUserInfo();
    }

    /**
     * Uploads the file at path headPic as a multipart field named headPic through HttpUtils.post,
     * together with the merchant number. Every callback echoes headPic back so the caller knows
     * which image the result is for. The message is null when there was no usable reply.
     */
    public static void uploadHeadImg(final String headPic, final BaseActivity context,
                                     final UpdateHead listener) {
        DialogUtils.showProgressDialog(context, "正在上传头像，请稍后...");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, File> files = new HashMap<String, File>();
                        // The path is not checked for existence here; whatever HttpUtils.post does
                        // with it decides the outcome.
                        files.put("headPic", new File(headPic));

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("cmd", "uploadHeadImg");
                        params.put("merchantId", context.getUserInfo().getMerchantNo());

                        String rsp = HttpUtils.post(App.instance.getRequestUrl().webappUrl(), params,
                                files);

                        // The raw response is printed to standard output on every call, including
                        // empty or failed ones.
                        System.out.println("上传头像:" + rsp);

                        if (rsp == null || rsp.equals("")) {
                            if (listener != null)
                                listener.finish(false, null, headPic);
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(rsp);
                            boolean bSuccess = json.getBoolean("success");
                            String message = json.getString("message");
                            if (bSuccess) {
                                if (listener != null)
                                    listener.finish(true, message, headPic);
                            } else {
                                if (listener != null)
                                    listener.finish(false, message, headPic);
                            }
                        } catch (Exception e) {
                            if (listener != null)
                                listener.finish(false, null, headPic);
                        }
                    } finally {
                        DialogUtils.hideProgressDialog(context);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null)
                listener.finish(false, null, headPic);
        }
    }

    /**
     * Follows the same AsyncTask pattern as getOLAccountInfo, but maps data onto a Wallet with
     * JsonUtil.fromJson and posts it to the listener on the UI thread.
     */
    public static void getWalletInfo(final BaseActivity activity,
                                     final GetWalletListener listener) {
        DialogUtils.showProgressDialog(activity, "正在获取钱包信息，请稍后...");
        activity.putAsyncTask(new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... str) {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "getWallet");
                    params.put("merchantId", activity.getApp().getUserInfo().getMerchantNo());

                    try {
                        String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);

                        // An empty reply skips parsing and reaches the shared failure callback
                        // below.
                        if (rsp != null && !rsp.equals("")) {
                            JSONObject json = new JSONObject(rsp);

                            boolean bSuccess = json.getBoolean("success");
                            String message = json.getString("message");

                            // The early return avoids the fall-through failure callback.
                            if (!bSuccess) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.finish(false, null);
                                    }
                                });
                                return false;
                            }

                            JSONObject data = json.getJSONObject("data");

                            // If fromJson throws, the catch swallows it and the result is (false,
                            // null).
                            final Wallet wallet = JsonUtil.fromJson(data, Wallet.class);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null)
                                        listener.finish(true, wallet);
                                }
                            });
                            return true;
                        }
                    } catch (Exception e) {
                    }

                    // Shared failure path for empty replies and swallowed exceptions.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.finish(false, null);
                        }
                    });

                } finally {
                    DialogUtils.hideProgressDialog(activity);
                }
                return false;
            }
        });
    }

    /**
     * Fetches the merchant's most recent transaction and builds a TradeInfo for display. (true,
     * null) means the server succeeded but had no data, which differs from (false, null) for any
     * failure, so callers must tell them apart. payType only decides canWithdraw.
     */
    public static void getLastTransDetail(final BaseActivity context, final int payType,
                                          final GetLastTransDetailListener listener) {
        DialogUtils.showProgressDialog(context, "正在获取交易信息，请稍后...");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("cmd", "getLastTransDetail");
                        params.put("merchantId", context.getUserInfo().getMerchantNo());
                        String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);

                        if (rsp == null || rsp.equals("")) {
                            if (listener != null)
                                listener.finish(false, null);
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(rsp);
                            boolean bSuccess = json.getBoolean("success");
                            String message = json.getString("message");
                            if (bSuccess) {
                                // org.json isNull is true for a missing key and for JSON null, so
                                // both give (true, null).
                                if (json.isNull("data") == false) {
                                    JSONObject data = json.getJSONObject("data");
                                    TradeInfo tradeInfo = new TradeInfo();
                                    // The amount gets the yuan suffix; example: "12.50" becomes
                                    // "12.50元".
                                    tradeInfo.amount = JsonUtil.getJsonValue(data, "amount") + "元";
                                    tradeInfo.appFlowNo = JsonUtil.getJsonValue(data, "appFlowNo");
                                    tradeInfo.refNo = JsonUtil.getJsonValue(data, "refNo");
                                    tradeInfo.cardNo = PayUtils.formatMaskCardNo(JsonUtil.getJsonValue(data, "cardNo"));
                                    // The channel type is fixed to "0" rather than read from the
                                    // reply.
                                    tradeInfo.chType = "0";
                                    tradeInfo.dateTime = JsonUtil.getJsonValue(data, "dateTime");
                                    tradeInfo.merchantName = JsonUtil.getJsonValue(data, "merchantName");
                                    tradeInfo.statusText = JsonUtil.getJsonValue(data, "statusText");
                                    tradeInfo.isSign = JsonUtil.getJsonBooleanValue(data, "sign");
                                    // payType 3 disables withdrawal; any other value, such as 1 or
                                    // 2, enables it.
                                    if (payType == 3) {
                                        tradeInfo.canWithdraw = false;
                                    } else {
                                        tradeInfo.canWithdraw = true;
                                    }
                                    if (listener != null)
                                        listener.finish(true, tradeInfo);
                                } else {
                                    if (listener != null)
                                        listener.finish(true, null);
                                }
                            } else {
                                if (listener != null)
                                    listener.finish(false, null);
                            }
                        } catch (Exception e) {
                            if (listener != null)
                                listener.finish(false, null);
                        }
                    } finally {
                        DialogUtils.hideProgressDialog(context);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null)
                listener.finish(false, null);
        }
    }

    /**
     * Looks up a card number on webappUrl and reports through the same CheckCreditCard listener as
     * checkCreditCard, with the same (false, null, -1) when there is no usable reply. It sends no
     * merchant number and no card type.
     */
    public static void getCardInfo(final String cardNo, final BaseActivity context,
                                   final CheckCreditCard listener) {
        DialogUtils.showProgressDialog(context, "正在获取卡信息，请稍后...");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("cmd", "getCardInfo");
                        params.put("cardNo", cardNo);

                        String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);

                        if (rsp == null || rsp.equals("")) {
                            if (listener != null)
                                listener.finish(false, null, -1);
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(rsp);
                            boolean bSuccess = json.getBoolean("success");
                            String message = json.getString("message");
                            // As in checkCreditCard, a reply without status fails parsing and
                            // reports -1.
                            int status = json.getInt("status");
                            if (bSuccess) {
                                if (listener != null)
                                    listener.finish(true, message, status);
                            } else {
                                if (listener != null)
                                    listener.finish(false, message, status);
                            }
                        } catch (Exception e) {
                            if (listener != null)
                                listener.finish(false, null, -1);
                        }
                    } finally {
                        DialogUtils.hideProgressDialog(context);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null)
                listener.finish(false, null, -1);
        }
    }

    /**
     * Blocking variant: it runs the request on the calling thread, so it belongs on a background
     * thread, and it shows no dialog. It returns null for every failure and for a reply without
     * data. It fills the same fields as the async version except canWithdraw, which it never sets.
     */
    public static TradeInfo getLastTransDetail(final BaseActivity activity) {
        TradeInfo tradeInfo = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "getLastTransDetail");
        params.put("merchantId", activity.getUserInfo().getMerchantNo());
        String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);
        // An empty reply skips parsing and falls through to return null.
        if (rsp != null && !rsp.equals("")) {

            try {
                JSONObject json = new JSONObject(rsp);
                boolean bSuccess = json.getBoolean("success");
                String message = json.getString("message");
                if (bSuccess) {
                    if (json.isNull("data") == false) {
                        JSONObject data = json.getJSONObject("data");

                        TradeInfo info = new TradeInfo();
                        info.amount = JsonUtil.getJsonValue(data, "amount") + "元";
                        info.appFlowNo = JsonUtil.getJsonValue(data, "appFlowNo");
                        info.refNo = JsonUtil.getJsonValue(data, "refNo");
                        info.cardNo = PayUtils.formatMaskCardNo(JsonUtil.getJsonValue(data, "cardNo"));
                        info.chType = "0";
                        info.dateTime = JsonUtil.getJsonValue(data, "dateTime");
                        info.merchantName = JsonUtil.getJsonValue(data, "merchantName");
                        info.statusText = JsonUtil.getJsonValue(data, "statusText");
                        info.isSign = JsonUtil.getJsonBooleanValue(data, "sign");
                        // Assigned only after every field has been read, so a failure midway still
                        // returns null instead of a partial TradeInfo.
                        tradeInfo = info;
                    }
                }
            } catch (Exception e) {

            }
        }
        return tradeInfo;
    }

    /**
     * Fetches the share title, content and image URL, caches them on the App with setShareContent
     * and hands them to the listener on the worker thread. It sends only the cmd, needs no
     * logged-in user and shows no progress dialog.
     */
    public static void getShareContent(final BaseActivity context, final GetShareContentListener listener) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // There is no try/finally around this body because there is no dialog to
                    // close.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "getShareContent");
                    String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);

                    if (rsp == null || rsp.equals("")) {
                        if (listener != null)
                            listener.finish(false, null);
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(rsp);
                        boolean bSuccess = json.getBoolean("success");
                        String message = json.getString("message");
                        if (bSuccess) {
                            JSONObject data = json.getJSONObject("data");
                            ShareContent shareContent = new ShareContent();
                            shareContent.setTitle(JsonUtil.getJsonValue(data, "title"));
                            shareContent.setContent(JsonUtil.getJsonValue(data, "content"));
                            shareContent.setImageUrl(JsonUtil.getJsonValue(data, "imageUrl"));
                            // Cached before the callback, as in getMerchantInfo.
                            context.getApp().setShareContent(shareContent);
                            if (listener != null)
                                listener.finish(true, shareContent);
                        } else {
                            if (listener != null)
                                listener.finish(false, null);
                        }
                    } catch (Exception e) {
                        if (listener != null)
                            listener.finish(false, null);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null)
                listener.finish(false, null);
        }
    }

    /**
     * Result of getOLAccountInfo, delivered on the UI thread; the list is null on failure.
     */
    public interface GetOLAccountInfoListener {
        public abstract void finish(boolean bSuccess, List<CardInfo> dataList);
    }

    /**
     * Callback for getMerchantInfo, run on the worker thread; merchantInfo is null on failure.
     */
    public interface GetMerchantInfoListener {
        public abstract void finish(boolean bSuccess, MerchantInfo merchantInfo);
    }

    public interface OpenD1Listener {
        public abstract void finish(boolean success, String message);
    }

    public interface CheckFundPoolListener {
        public abstract void finish(boolean bSuccess, String message);
    }

    /**
     * On failure both status and reason are null.
     */
    public interface GetMerchantT0StatusListener {
        public abstract void finish(boolean bSuccess, String status, String reason);
    }

    /**
     * Shared by refreshUserStatus, readMsg and the refresh inside checkUserStatus; it carries only
     * the success flag.
     */
    public interface RefreshUserStatusListener {
        public abstract void finish(boolean bSuccess);
    }

    /**
     * headPic is the local path that was passed to uploadHeadImg.
     */
    public interface UpdateHead {
        public abstract void finish(boolean bSuccess, String message, String headPic);
    }

    /**
     * Delivered on the UI thread by getWalletInfo; wallet is null on failure.
     */
    public interface GetWalletListener {
        public abstract void finish(boolean bSuccess, Wallet wallet);
    }

    /**
     * tradeInfo may be null even on success, when the server had no last transaction.
     */
    public interface GetLastTransDetailListener {
        public abstract void finish(boolean bSuccess, TradeInfo tradeInfo);
    }

    /**
     * Used by both checkCreditCard and getCardInfo; the int is the server's status, or -1 when the
     * reply was missing or malformed.
     */
    public interface CheckCreditCard {
        public abstract void finish(boolean bSuccess, String message, int bSNT);
    }

    /**
     * Every call from login passes a non-null message: the server text, the success text, or a
     * fixed error string.
     */
    public interface LoginListener {
        public abstract void finish(boolean bSuccess, String message);
    }

    /**
     * bSuccess carries the bind status rather than a request result; merchantStatus is empty when
     * unbound.
     */
    public interface CheckUserStatusListener {
        public abstract void finish(boolean bSuccess, String merchantStatus);
    }

    /**
     * Builds a UserInfo from the data object of a login or status reply; login passes getTimeStamp
     * true and refreshUserStatus passes false. Besides filling the object, every parse also
     * overwrites the static Constants.CLIENT_ID with the phone number.
     */
    static UserInfo parseUserInfo(JSONObject data, boolean getTimeStamp) {
        UserInfo userInfo = new UserInfo();
        userInfo.setMerchantName(JsonUtil.getJsonValue(data, "merchantName"));// 商户名称
        // The server's merchantId becomes the merchant number that the other requests send as
        // merchantId or merchantNo.
        userInfo.setMerchantNo(JsonUtil.getJsonValue(data, "merchantId"));
        userInfo.setBindingStatus(JsonUtil.getJsonValue(data, "status"));
        userInfo.setMerchantStatus(JsonUtil.getJsonValue(data, "merchantStatus"));
        userInfo.setD1Status(JsonUtil.getJsonValue(data, "d1Status"));
        userInfo.setTel(JsonUtil.getJsonValue(data, "tel"));
        userInfo.setSettleCardNo(JsonUtil.getJsonValue(data, "accNo"));
        userInfo.setSettleAccName(JsonUtil.getJsonValue(data, "accName"));
        userInfo.setSettleBranch(JsonUtil.getJsonValue(data, "branchName"));
        userInfo.setMerchantRefuseInfo(JsonUtil.getJsonValue(data, "refuseReason"));
        userInfo.setIdentityNo(JsonUtil.getJsonValue(data, "identityNo"));
        userInfo.setParentOrganId(JsonUtil.getJsonValue(data, "parentOrganId"));
        userInfo.setInviteCode(JsonUtil.getJsonValue(data, "inviteCode"));
        userInfo.setInviterMerchantId(JsonUtil.getJsonValue(data, "inviterMerchantId"));
        userInfo.setRegOrganId(JsonUtil.getJsonValue(data, "regOrganId"));
        userInfo.setWithdrawLimit(JsonUtil.getJsonValue(data, "withdrawLimit"));
        userInfo.setT0RefuseReason(JsonUtil.getJsonValue(data, "t0RefuseReason"));
        userInfo.setCommissionType(JsonUtil.getJsonValue(data, "commissionType"));
        userInfo.setCommission(JsonUtil.getJsonValue(data, "commission"));
        userInfo.setCommissionD0(JsonUtil.getJsonValue(data, "commissionD0"));
        userInfo.setCommissionD0Fee(JsonUtil.getJsonValue(data, "commissionD0Fee"));
        userInfo.setSettleCycle(JsonUtil.getJsonValue(data, "settleCycle"));
        userInfo.setAlipayRate(JsonUtil.getJsonValue(data, "alipayRate"));
        userInfo.setDirectMode(JsonUtil.getJsonValue(data, "directMode"));
        userInfo.setWechatRate(JsonUtil.getJsonValue(data, "wechatRate"));
        userInfo.setAlipayD0Rate(JsonUtil.getJsonValue(data, "alipayD0Rate"));// 支付宝D0手续费率
        userInfo.setAlipayD0Fee(JsonUtil.getJsonValue(data, "alipayD0Fee"));// 支付宝D0单笔固定费用
        userInfo.setWechatD0Rate(JsonUtil.getJsonValue(data, "wechatD0Rate"));// 微信D0手续费率
        userInfo.setWechatD0Fee(JsonUtil.getJsonValue(data, "wechatD0Fee"));// 微信D0单笔固定费用
        // Optional fields are wrapped in their own try blocks, so one bad value does not abort the
        // rest of the parse.
        try {
            userInfo.setHeadImgUrl(JsonUtil.getJsonValue(data, "headImgUrl"));// 头像
        } catch (Exception e) {

        }
        userInfo.setControlBitmap(JsonUtil.getJsonValue(data, "controlBitmap"));

        // Only login asks for the timestamp; a refresh leaves it unset.
        if (getTimeStamp)
            userInfo.setLoginTimeStamp(JsonUtil.getJsonLongValue(data, "loginTimeStamp"));

        // 是否开启快捷
        String isOpenQuickPay = JsonUtil.getJsonValue(data, "isOpenQuickPay");
        // Missing or "0" means off; any other value, such as "1" or "2", turns quick pay on.
        userInfo.setOpenQuickPay(isOpenQuickPay == null || isOpenQuickPay.equals("0") ? false : true);
        // This shared static is overwritten on every parse, so the most recently parsed user's
        // phone wins.
        Constants.CLIENT_ID = userInfo.getTel();

        try {
            //是否设置交易密码
            String isSetPayPwd = JsonUtil.getJsonValue(data, "isSetPayPwd");
            // Stricter than quick pay: only "1" means a pay password is set, while "0", "2" or a
            // missing value all mean not set.
            userInfo.setSetPayPwd(isSetPayPwd == null || !isSetPayPwd.equals("1") ? false : true);
        } catch (Exception e) {

        }

        try {
            userInfo.setOlPayType(JsonUtil.getJsonValue(data, "olPayType"));
        } catch (Exception e) {
            // If reading olPayType throws, the pay type falls back to "0".
            userInfo.setOlPayType("0");
        }

        try {
            userInfo.setMerchantT0Status(JsonUtil.getJsonValue(data, "merchantT0Status"));
        } catch (Exception e) {

        }
        return userInfo;
    }

    /**
     * Callback for getShareContent, run on the worker thread.
     */
    public interface GetShareContentListener {
        public abstract void finish(boolean bSuccess, ShareContent shareContent);
    }

    /**
     * Marks a message as read for the current merchant without a dialog, then reports the server's
     * success flag on the worker thread. msgNo is copied into a final local so the anonymous
     * Runnable can capture it.
     */
    public static void readMsg(final BaseActivity context, String msgNo, final RefreshUserStatusListener listener) {
        final String id = msgNo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cmd", "readMsg");
                params.put("merchantId", context.getUserInfo().getMerchantNo());
                params.put("msgId", id);
                String rsp = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);

                if (rsp == null || rsp.equals("")) {
                    if (listener != null)
                        listener.finish(false);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(rsp);
                    boolean bSuccess = json.getBoolean("success");
                    // The server's flag is passed on as is; a missing success key falls into the
                    // catch and reports false.
                    listener.finish(bSuccess);
                } catch (Exception e) {
                    if (listener != null)
                        listener.finish(false);
                }
            }
        }).start();
    }

}
