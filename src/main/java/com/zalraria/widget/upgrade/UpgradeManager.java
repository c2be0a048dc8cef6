/*
 * Checks a server for a newer app build or configuration package and acts on the answer. check()
 * posts the local version data from a worker thread, parses the JSON reply, compares dotted
 * versions as integers and stores an UpgradeInfo before posting a result code to handler. The
 * handler runs on the looper of the thread that built the manager. It hides the progress dialog,
 * reports to the optional listener, then shows the download dialog for app upgrades or starts
 * updateConfig for config upgrades. mContext is cast to Activity and BaseActivity, so it must be
 * one.
 */
package com.zalraria.widget.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.zalraria.App;
import com.zalraria.AppInitializer;
import com.zalraria.ConfigData;
import com.zalraria.Constants;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.CustomDialog;
import com.zalraria.utils.AppUtils;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 检测更新
 *
 */
public class UpgradeManager {
	//检测结果
	public static final int CHECK_SUCCESS = 0;//有升级数据
	/**
	 * These codes travel as Message.what to handler and are passed on unchanged to
	 * listener.checkResult.
	 */
	public static final int CHECK_NOUPGRADE = 1;//无升级
	public static final int CHECK_FAIL = 2;//数据获取错误
	public static final int CHECK_NETFAIL = 3;//无网络连接
	
	//升级资源类型
	public static final int RES_TYPE_APP = 0;//应用程序
	/**
	 * Compared as strings against the server's appResType, so the server must send "0" or "2".
	 */
	public static final int RES_TYPE_CONFIG = 2;//应用配置
	
    private Context mContext;
    /**
     * Controls the progress dialog, the result toasts, whether a saved ignored version is honoured
     * and whether the ignore button appears.
     */
    private boolean isManualCheck = true;
    /**
     * Written by the worker thread just before CHECK_SUCCESS is sent; for other codes it is null
     * or left over from an earlier check.
     */
    private UpgradeInfo upgradeInfo;
    private CustomDialog noticeDialog;
    
    UpgradeListener listener;
    
    public UpgradeManager(Context context,boolean isManual)
    {
        this.mContext = context;
        this.isManualCheck = isManual;
    }
    public UpgradeManager(Context context,boolean isManual,UpgradeListener l)
    {
        this.mContext = context;
        this.isManualCheck = isManual;
        this.listener = l;
    }
	/**
	 * Rounds up to two decimals and prints as float, e.g. 1572864 bytes gives 1.5MB, while exactly
	 * 1048576 is not above 1 and falls through to 1024.0KB; 0 gives 0.0KB.
	 */
	public static String bytes2kb(long bytes) {
           BigDecimal filesize = new BigDecimal(bytes);
           BigDecimal megabyte = new BigDecimal(1024 * 1024);
           float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP).floatValue();
          if (returnValue > 1)
              return(returnValue + "MB");
          BigDecimal kilobyte = new BigDecimal(1024);
          returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP).floatValue();
          return(returnValue + "KB");
	}
    
    /**
     * 检查更新
     */
    public void check()
    {
        // Only manual checks show the progress dialog, but handler hides it for every result.
        if (isManualCheck)
        	DialogUtils.showProgressDialog((Activity)mContext,"请稍后，正在检查更新...");
        new Thread()
		{
            public void run() {
            	String versionCode = App.instance.getVerCodeName();
            	//1.检测网络是否正常
            	if (!AppUtils.isNetworkAvailable(mContext))
            	{
            		handler.sendEmptyMessage(CHECK_NETFAIL);
            		return;
            	}
            	
            	//2.发送数据获取请求
            	String url = App.instance.getRequestUrl().defaultWebappUrl();
				Map<String, String> params = new HashMap<String, String>();
				params.put("cmd", "checkVersion");
				params.put("version", versionCode);
				params.put("configVersion", App.instance.getConfigVersion());
				params.put("organId", App.instance.getAppOrganId());
				params.put("system", "ANDROID");
				
				// A null or non-JSON reply makes the JSONObject constructor throw, which the catch
				// turns into CHECK_FAIL, as it does for any missing key read with getString or
				// getBoolean.
				String rspStr = HttpUtils.httpPost(url, params);
				try {
					JSONObject jsonObject = new JSONObject(rspStr);
					if(jsonObject.getBoolean("success"))
					{
			             //3.解析请求返回的数据(parse the json)
						if (jsonObject.isNull("data") || jsonObject.get("data").toString().equals("null"))
							handler.sendEmptyMessage(CHECK_NOUPGRADE);
						else
						{
							// A non-null data object means the server offers a version; its fields
							// are read unconditionally.
							JSONObject JSON2 = jsonObject.getJSONObject("data");
							String appName;
				            String appResType = JSON2.getString("appResType");
				            String appVer = JSON2.getString("appVer");
				            String updateType = JSON2.getString("updateType");//0:平滑模式；1：强制模式
				            String size = JSON2.getString("fileSize");
				            // An empty or non-numeric fileSize leaves fileSize at 0, so the dialog
				            // shows 0.0KB rather than failing the check.
				            if(size == null || size.equals(""))
				            	size = "0";
				            int fileSize = 0;
				            try {
				            	fileSize = Integer.parseInt(size);
							} catch (Exception e) {}
				            
				            size = bytes2kb(fileSize);
				            String downloadUrl = JSON2.getString("url");
				            appName = "zalraria" + appVer + ".apk";
				            // The changelog comes from the top-level message field, not from data.
				            String expMsg = jsonObject.getString("message");
				            
				            //4.进行版本比较
				            int localVersion = App.instance.getVerCode();
				            // Dots are stripped and the digits read as one integer, e.g. local
				            // config 1.2.3 becomes 123 and server 1.2.10 becomes 1210, which
				            // counts as newer. Unparsable text becomes -1, so an unparsable server
				            // version never counts as newer.
				            if (appResType.equals("2"))
				            	localVersion = NumericUtils.parseInt(App.instance.getConfigVersion().replace(".", ""),-1);
				            int netVersion=NumericUtils.parseInt(appVer.replace(".", ""),-1);
				           
				            if (netVersion>localVersion)
				            {
				                //如果是手动检测(直接提示)
				                //如果是定时检测
				                //如果发布此版本的时候强制升级，那么之前的版本忽略更新无效
				                String ignoreVersion = ((BaseActivity)mContext).getSharedValue("ignoreVersion", "v1.0.0");
				                if (isManualCheck ||!ignoreVersion.equals(appVer) || updateType.equals("1"))
				                {
					                //有版本更新
					                upgradeInfo = new UpgradeInfo(downloadUrl,appVer,size,appName,expMsg,appResType,updateType);
					                upgradeInfo.setManual(isManualCheck);
					                handler.sendEmptyMessage(CHECK_SUCCESS);
				                }
				                else
				                {
				                    //设置的忽略此版本更新
				                    handler.sendEmptyMessage(CHECK_NOUPGRADE);
				                }
				            }
				            else
				            {
				                //当前无升级版本
				            	handler.sendEmptyMessage(CHECK_NOUPGRADE);
				            }
						}
					}
					else
					{
						handler.sendEmptyMessage(CHECK_FAIL);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CHECK_FAIL);
				}
		     }
		}.start();
	}
    
    /**
     * 显示升级提示
     */
	private void showNoticeDialog()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("版本号：" + showVersion(upgradeInfo.getVersion()) + "\n");
        sb.append("文件大小：" + upgradeInfo.getSize() + "\n");
        sb.append("更新日志：\n" + upgradeInfo.getMessage());
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle("版本更新").setMessage(sb.toString()).setIcon(0xe6b3).setIconColor(0xff00ff00);
				
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
		   		// The same path goes to DownloadInstall and to the download task, which gets the
		   		// URL and path as its two arguments.
		   		String pathfile = Constants.APK_SAVE_PATH + "//" + upgradeInfo.getName();
		   		DownloadInstall downloadInstall = new DownloadInstall(mContext, pathfile,upgradeInfo);
		   		new DownloadAsyncTask(downloadInstall).execute(upgradeInfo.getUrl(),pathfile);
		   		dialog.dismiss();
			}
		});
				
		// A forced update replaces the postpone button with one that exits the app through
		// App.appExit.
		if (upgradeInfo.getUpdateType() != null && upgradeInfo.getUpdateType().equals("1"))//强制升级(不允许忽略)
		{
			builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					App app = (App)mContext.getApplicationContext();
					app.appExit();
				}
			});
		}
		else
		{
			// Postponing saves nothing, so the next automatic check prompts again.
			builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (listener != null)
						listener.ignoreUpdate();
				}
			});
			//只有自动检测的版本才有忽略升级
			if (!upgradeInfo.isManual())
			{
				// Saves the version under ignoreVersion, which check() compares with appVer to
				// skip later automatic prompts for that version.
				builder.setCustomButton("忽略", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((BaseActivity)mContext).saveSharedValue("ignoreVersion", upgradeInfo.getVersion());
						dialog.dismiss();
						if (listener != null)
							listener.ignoreUpdate();
					}
				});
			}
		}
				
		noticeDialog = builder.create();
		// Forced dialogs cannot be closed with Back or a tap outside, leaving only download or
		// exit.
		if (upgradeInfo.getUpdateType() != null && upgradeInfo.getUpdateType().equals("1"))//强制升级(不允许忽略)
		{
			noticeDialog.setCancelable(false);
			noticeDialog.setCanceledOnTouchOutside(false);
		}
		noticeDialog.show();
    }
	    
	private String showVersion(String version)
	{
		// Versions with no dot get one between each digit: "123".replace("", ".") gives ".1.2.3.",
		// and the substring drops the outer dots to give "1.2.3".
		if (version.indexOf(".") == -1)
		{
			version = version.replace("", ".");
			version = version.substring(1, version.length()-1);
		}
		return version;
	}
	
	//在子线程下载
	private void updateConfig()
    {
		// All downloads use blocking getSync, so the whole sequence runs on this worker thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final RequestParams params = new RequestParams(upgradeInfo.getUrl());
				params.setAutoResume(false);
				params.setAutoRename(false);
				params.setSaveFilePath(AppInitializer.getConfigFilePath(mContext));
				params.setCancelFast(false);
				// Set once the database has been closed and deleted, so the catch knows it must
				// rebuild it.
				boolean dbClosed = false;
				try {
					File result = org.xutils.x.http().getSync(params, File.class);
					if (result != null)
					{
						// Allows no types by default, then adds null, primitives, String,
						// Collection and Map hierarchies and classes under the com.zalraria
						// package; unknown XML elements are skipped rather than failing.
						XStream xStream = new XStream(new DomDriver());
				       	xStream.addPermission(NoTypePermission.NONE);
				       	xStream.addPermission(NullPermission.NULL);
				       	xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
				       	xStream.allowTypes(new Class[] { String.class });
				       	xStream.allowTypeHierarchy(Collection.class);
				       	xStream.allowTypeHierarchy(Map.class);
				       	xStream.allowTypesByWildcard(new String[] { "com.zalraria.**" });
				       	xStream.ignoreUnknownElements();
				       	xStream.processAnnotations(com.zalraria.ConfigData.class);
				       	
				       	ConfigData response = (ConfigData)xStream.fromXML(result);
				       	if (response !=null)
				       	{
							// The icon font is downloaded again only when its version differs from
							// the one the app reports.
							if (!response.getApp().getIconFontFile().getVersion().equals(App.instance.getIconFontFileVersion()))
							{
								final RequestParams rparams = new RequestParams(response.getApp().getIconFontFile().getUrl());
								rparams.setAutoResume(false);
								rparams.setAutoRename(false);
								rparams.setSaveFilePath(AppInitializer.getIconFontFilePath(mContext));
								rparams.setCancelFast(false);
								result = org.xutils.x.http().getSync(rparams, File.class);
							}
							// The database is closed before appdata.db is deleted and the new data
							// file is downloaded; if this step fails, the catch rebuilds the
							// database.
							if (!response.getApp().getDataFile().getVersion().equals(App.instance.getDataFileVersion()))
							{
								App.instance.getDbHelper().getDbDbManager().close();
								dbClosed = true;
								mContext.deleteDatabase("appdata.db");
								final RequestParams rparams = new RequestParams(response.getApp().getDataFile().getUrl());
								rparams.setAutoResume(false);
								rparams.setAutoRename(false);
								rparams.setSaveFilePath(AppInitializer.getDataFilePath(mContext));
								rparams.setCancelFast(false);
								result = org.xutils.x.http().getSync(rparams, File.class);
							}
				       	}
				       	
				       	// Runs whenever the config file downloaded, even if parsing returned null.
				       	// The UI thread re-initialises the database helper, then the alert's
				       	// button kills all activities, restarts the app and reloads config.
				       	App.instance.getCurrentActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								App.instance.getDbHelper().init();
								DialogUtils.alertDialog("更新提示", "应用配置参数更新", DialogUtils.ICON_ALARM, App.instance.getCurrentActivity(), new DialogUtils.DialogListener() {
				        			
									@Override
									public void onClick(int which) {
										App.instance.killAllActivity();
										App.instance.appRestart();
										App.instance.loadConfig();
									}
								});
							}
						});
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					// Without the closed database this recovery is skipped; otherwise it deletes
					// any partial file, re-runs AppInitializer.init and re-initialises the helper
					// on the UI thread.
					if (dbClosed)
					{
						mContext.deleteDatabase("appdata.db");
						AppInitializer.init(mContext);
						App.instance.getCurrentActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								App.instance.getDbHelper().init();
							}
						});
					}
				}
			}
		}).start();
    }

    /**
     * 消息处理者
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            DialogUtils.hideProgressDialog((Activity)mContext);
            // The listener hears every result before the built-in handling runs.
            if (listener != null)
            	listener.checkResult(msg.what,upgradeInfo);
            // For CHECK_SUCCESS, a resType other than "0" or "2" does nothing beyond the listener
            // call.
            switch (msg.what)
            {
            // 有更新
                case CHECK_SUCCESS:
                    //显示提示对话框
                    if (upgradeInfo.getResType().equals(RES_TYPE_APP+""))
                        showNoticeDialog();
                    else if (upgradeInfo.getResType().equals(RES_TYPE_CONFIG+""))
                        updateConfig();
                    break;
                // The no-update, failure and no-network results only toast on manual checks and
                // stay silent on automatic ones.
                case CHECK_NOUPGRADE:
                	if (isManualCheck)
                		Toast.makeText(mContext, "当前版本是最新版本", Toast.LENGTH_SHORT).show();
                    break;
                case CHECK_FAIL:
                	if (isManualCheck)
                		Toast.makeText(mContext, "从服务器获取更新数据失败。", Toast.LENGTH_SHORT).show();
                    break;
                case CHECK_NETFAIL:
                	if (isManualCheck)
                		Toast.makeText(mContext, "网络连接不正常。", Toast.LENGTH_SHORT).show();
                	break;
            }
        }
    };
	
}
