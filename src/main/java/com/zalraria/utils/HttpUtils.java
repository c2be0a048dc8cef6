/*
 * Sends a synchronous xUtils form POST and returns the response body as a string, or null if the
 * request fails. Before sending, it writes app and device fields into the caller's map. Files,
 * when given, switch the request to multipart.
 */
package com.zalraria.utils;

import android.os.Build;

import com.zalraria.App;

import java.io.File;
import java.util.Map;

import org.xutils.http.BaseParams;
import org.xutils.http.RequestParams;

/**
 * HTTP请求工具类
 */
public class HttpUtils {

    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCRg65HqgjebFxsHogK90zya7tVfjazcrRKtZLSMbjDD78p7/sUK2CKqfhvwT0aLi3Q6uk6jFpb0ls6P2RTeNBiVFgYwKmF21QwLvS8yw4ABACuy0QBsQCpCLOT9w0v3fNkioALDLXzea8vwBa/DdLRoBWCvVsPSmkdXttBS0pTSwIDAQAB";

    /**
     * httpPost
     * 
     * @param url 请求地址
     * @param params 请求参数（例如：["user_name=demo_user&pwd=123456"]）
     * @return
     */
    public static String httpPost(String url, Map<String, String> params) {
        return HttpUtils.post(url, params, null);
    }

    public static String post(String url, Map<String, String> params, Map<String, File> files) {
        // The caller's map is modified in place, so it must be non-null and mutable; the six added
        // keys overwrite any entries with the same names.
        params.put("app_info_appver", App.instance.getAppVersion());
        params.put("app_info_platform", "ANDROID");
        // Produces MANUFACTURER_MODEL, joined by an underscore.
        params.put("app_info_model", new StringBuilder().append(android.os.Build.MANUFACTURER).append("_").append(android.os.Build.MODEL).toString());
        params.put("app_info_sysver", android.os.Build.VERSION.RELEASE);
        params.put("app_info_oem_organId", App.instance.getAppOrganId());
        params.put("app_info_bundleid", App.instance.getPackageName());
        RequestParams request = new RequestParams(url);
        // A 60000 ms, that is 60 second, connection timeout.
        request.setConnectTimeout(60000);

        if (params != null) {
            for (String key : params.keySet()) {

                request.addBodyParameter(key, params.get(key));
                System.out.println("key=" + key);
            }
        }
        if (files != null) {

            ((BaseParams) request).setMultipart(true);

            for (String key : files.keySet()) {

                // Each file is sent as image/jpeg, and its map key serves as both the field name
                // and the file name.
                request.addBodyParameter(key, files.get(key), "image/jpeg", key);
            }

        }
        String result = null;

        try {
            // Any Throwable is swallowed, so a null result is the only sign of failure.
            result = org.xutils.x.http().postSync(request, String.class);
        } catch (Throwable e) {

        }

        return result;
    }

}
