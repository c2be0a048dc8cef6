/*
 * Static helpers that store and read a few login and UI flags in one private SharedPreferences
 * file. Each put method opens the file, writes a single key and commits synchronously, returning
 * whether the write reached storage. Each get method reads one key and returns a fixed default
 * until the matching put has stored a value. Values persist across app restarts, and the keys are
 * private constants, so callers must go through these methods.
 */
package com.zalraria.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class  AuthoSharePreference {
    /**
     * File name shared by every method; changing it would leave previously saved values unreadable
     * through this class.
     */
    private static final String SHAREPREFERENCE_NAME = "sharepname";
    private static final String QuickLoginToken = "quickLoginToken";
    private static final String Tel = "Tel";
    private static final String isLoginByNumandPsw = "isLoginByNumandPsw";
    private static final String isSms = "isSms";
    private static final String Guide = "Guide";
    /**
     * Key for the flag recording whether the exit option was ticked.
     */
    private static final String bigOut = "bigOut";      //退出打勾
    /**
     * 设置SharedPreferences中用户的记录的快登Token值
     */
    public static boolean putQuickLoginToken(Context context, String token) {
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(QuickLoginToken, token);
        // commit writes on the calling thread and returns false if the write fails, which is what
        // every put method passes back.
        return edit.commit();
    }
    /**
     * 设置SharedPreferences中用户退出是否打勾
     */
    public static boolean putbigOut(Context context,boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(bigOut,flag);
        return edit.commit();
    }

    public static boolean getbigOut(Context context){
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the flag was never stored.
        boolean bigOut1 = preferences.getBoolean(bigOut,false);
        return bigOut1;
    }

    public static boolean putGuide(Context context, boolean Guide0) {
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(Guide,Guide0);
        return edit.commit();
    }
    public static boolean getGuide(Context context){
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so this returns true until putGuide stores a value.
        boolean guide = preferences.getBoolean(Guide,true);
        return guide;
    }

    /**
     * 设置SharedPreferences中用户的记录的Tel
     */
    public static boolean putTel(Context context, String _Tel) {
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(Tel, _Tel);
        return edit.commit();
    }
    /**
     * 是否采用手机号登录和手机验证码登录
     */
    public static boolean putisLoginByNumandPsw(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(isLoginByNumandPsw,flag);
        return edit.commit();
    }
    /**
     * 是否是短信发送账单
     */
    public static boolean putisSms(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(isSms,flag);
        return edit.commit();
    }
    /**
     * 获取sharedpreference中用户登录的Tel
     */
    public static String getTel(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no phone number was stored.
        String tel = preferences.getString(Tel, "");
        return tel;
    }
    /**
     * 获取sharedpreference中是否采用手机号登录
     */
    public static boolean getisLoginByNumandPsw(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // False until putisLoginByNumandPsw stores a value.
        boolean isLoginByNumandPsw0 = preferences.getBoolean(isLoginByNumandPsw,false);


        return isLoginByNumandPsw0;
    }
    /**
     * 获取sharedpreference中用户账单查询时是否是短信发送
     */
    public static boolean getisSms(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        boolean issms = preferences.getBoolean(isSms,false);
        return issms;
    }
    /**
     * 获取sharedpreference中用户的快登Token值
     */
    public static String getQuickLoginToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // An empty string means no token has been saved yet.
        String quickLoginToken = preferences.getString(QuickLoginToken, "");

        return quickLoginToken;
    }


}
