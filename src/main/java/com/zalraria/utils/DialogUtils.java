/*
 * Static helpers that build and show dialogs, list pickers, toasts and one shared waiting spinner
 * for the UI. Alert, confirm and list dialogs use the project's CustomDialog builder. Button
 * callbacks report 1 for the positive button and 2 for the negative one through DialogListener.
 * The spinner lives in one static field: showProgressDialog replaces whatever is there, and
 * hideProgressDialog dismisses it and clears the field. Both spinner methods post their work with
 * runOnUiThread, so they may be called from any thread.
 */
package com.zalraria.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalraria.R;
import com.zalraria.ui.dialog.CustomDialog;
import com.zalraria.widget.acprogress.ACProgressFlower;

import org.xutils.common.util.DensityUtil;

/**
 * 对话框工具类
 */
public class DialogUtils {

    /**
     * The one spinner shared by every caller; it is read and written only inside runOnUiThread
     * runnables, so all access happens on the main thread.
     */
    private static ACProgressFlower progressDialog;

    /**
     * Each preset is an icon code, a size and a color; the size is 24 px converted to dip once,
     * when the class loads. ICON_INFO and ICON_ALARM share a code and differ only in color.
     */
    public static final DialogIcon ICON_INFO = new CommonDialogIcon(0xE6B7, DensityUtil.px2dip(24f), Color.GREEN);
    public static final DialogIcon ICON_SUCCESS = new CommonDialogIcon(0xE6B9, DensityUtil.px2dip(24f), Color.GREEN);
    public static final DialogIcon ICON_ERROR = new CommonDialogIcon(0xE6B8, DensityUtil.px2dip(24f), Color.RED);
    public static final DialogIcon ICON_ALARM = new CommonDialogIcon(0xE6B7, DensityUtil.px2dip(24f), Color.parseColor("#E7641C"));
    public static final DialogIcon ICON_HELP = new CommonDialogIcon(0xE659, DensityUtil.px2dip(24f), Color.BLUE);

    /**
     * 警告Dialog
     * 
     * @param title 标题
     * @param msg 内容
     * @param icon 左侧显示的图标
     * @param context 上下文
     * @param listener 用户点击按钮的监听器
     */
    public static void alertDialog(final String title, final String msg, DialogIcon icon, final Context context, final DialogListener listener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(title).setMessage(msg);
        // The icon is optional here, unlike in confirmDialog, so a null icon just leaves the
        // dialog without one.
        if (icon != null) builder.setIcon(icon.getIcon(), icon.getSize(), icon.getColor());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Dismissal is guarded and any exception from it is swallowed, so the listener
                    // below is still told about the click.
                    if (context != null) dialog.dismiss();
                } catch (Exception e) {
                }

                // 1 reports the positive button, the same value confirmDialog sends.
                if (listener != null) listener.onClick(1);
            }
        });
        builder.create().show();
    }

    /**
     * 询问用户对话框的消息
     * 
     * @param title 标题
     * @param msg 内容
     * @param ctx 对话框要显示到的Activity
     * @param icon 左侧显示的图标
     * @param listener 用户选择了选项的监听器
     */
    public static void confirmDialog(final String title, final String msg, final Activity ctx, DialogIcon icon, final DialogListener listener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(ctx);
        // The icon is read without a null check, so callers must pass one; the four-argument
        // overload supplies ICON_HELP.
        builder.setTitle(title).setMessage(msg).setIcon(icon.getIcon(), icon.getSize(), icon.getColor());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss is skipped while the activity is finishing, but the listener is still
                // notified.
                if (ctx != null && !ctx.isFinishing()) dialog.dismiss();
                if (listener != null) listener.onClick(1);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 2 reports the negative button.
                if (listener != null) listener.onClick(2);
            }
        });
        Dialog dialog = builder.create();
        // The back key and taps outside do not close this dialog, so only the two buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 询问用户对话框的消息(注:默认的对话框左侧图标将显示为:"问号")
     * 
     * @param title 标题
     * @param msg 内容
     * @param activity 对话框要显示到的Activity
     * @param listener 用户选择了选项的监听器
     */
    public static void confirmDialog(String title, String msg, Activity activity, DialogListener listener) {
        confirmDialog(title, msg, activity, ICON_HELP, listener);
    }

    /**
     * 显示一个二选一的对话框
     * @param context
     * @param icon
     * @param title
     * @param message
     * @param positiveText
     * @param negativeText
     * @param positiveOnClickListener
     * @param negativeOnClickListener
     * @return Dialog
     */
    public static Dialog createConfirmDialog(Context context, int icon, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnClickListener negativeOnClickListener) {
        // Returns an unshown platform AlertDialog, so the caller must call show. The icon argument
        // is a drawable resource id, and each listener is handed straight to the platform builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveOnClickListener);
        builder.setNegativeButton(negativeText, negativeOnClickListener);
        return builder.create();
    }

    /**
     * 创建ListView
     * @param ctx 要在哪个Acitivity中创建
     * @return ListView
     */
    private static ListView createListView(Context ctx) {
        // The list fills its parent and uses a transparent cache color hint, so scrolling does not
        // paint an opaque background behind the rows.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int heigth = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, heigth);
        ListView listView = new ListView(ctx);
        listView.setLayoutParams(params);
        listView.setCacheColorHint(Color.TRANSPARENT);
        return listView;
    }

    /**
     * 关闭等待进度条
     * 
     * @param ctx 进度条所在的Activity
     */
    public static void hideProgressDialog(Activity ctx) {
        // Dismisses the spinner with no toast afterwards.
        hideProgressDialog(ctx, null);
    }

    /**
     * 关闭等待进度条
     * @param ctx 进度条所在的Activity
     * @param strToast 弹出toast内容
     */
    public static void hideProgressDialog(final Activity ctx, final String strToast) {
        // Any failure to post to the UI thread is swallowed, so a hide never throws to the caller.
        try {
            ctx.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        // Clearing the field makes repeated hides harmless and lets the next show
                        // start fresh.
                        progressDialog = null;
                    } catch (Exception e) {
                    }

                    // The toast appears only for a non-null, non-empty message, after the spinner
                    // is gone.
                    if (strToast != null && !strToast.equals("")) {
                        Toast.makeText(ctx, strToast, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * 弹出对话框选择项
     * @param ctx 要在哪个Acitivity中创建
     * @param title 对话框标题
     * @param adapter 列表适配器
     * @param listener 当用户点击了某一项时的监听器
     */
    public static void showItemSelectDialog(Context ctx, String title, BaseAdapter adapter, final AdapterView.OnItemClickListener listener) {
        ListView listView = createListView(ctx);
        listView.setAdapter(adapter);
        final CustomDialog dialog = new CustomDialog.Builder(ctx).setTitle(title).setContentView(listView).create();
        // The caller's listener runs first and the dialog closes afterwards; the listener must be
        // non-null.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 显示等待进度条
     * @param ctx 要显示进度条的Activity
     * @param msg
     */
    public static void showProgressDialog(Activity ctx, String msg) {
        // Delegates with an empty title.
        showProgressDialog(ctx, "", msg);
    }

    /**
     * 显示等待进度条
     * 
     * @param ctx 要显示进度条的Activity
     * @param title
     * @param msg
     */
    public static void showProgressDialog(final Activity ctx, final String title, final String msg) {
        try {

            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any spinner still showing is closed first, so only one is ever tracked in
                    // the field.
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    // A black background at 95% opacity.
                    progressDialog = new ACProgressFlower.Builder(ctx).bgColor(Color.BLACK).bgAlpha(0.95f).build();

                    // The user cannot cancel the spinner; only hideProgressDialog removes it.
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 弹出对话框选择项(文本)
     * 
     * @param ctx 要在哪个Acitivity中创建
     * @param title 对话框标题
     * @param data 列表项目的值
     * @param listener 当用户点击了某一项时的监听器
     */
    public static void showTextItemSelectDialog(Context ctx, String title, final String[] data, final AdapterView.OnItemClickListener listener) {
        ListView listView = createListView(ctx);
        // A null last entry is replaced with "" in the caller's own array, not in a copy.
        if (data != null && data.length > 0) {
            if (data[data.length - 1] == null) {
                data[data.length - 1] = "";
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, R.layout.item_text, data);
        listView.setAdapter(adapter);
        final CustomDialog dialog = new CustomDialog.Builder(ctx).setTitle(title).setContentView(listView).create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on null or empty entries are ignored and the dialog stays open. For
                // example, for {"A", null}, the last entry becomes "" and tapping it does nothing.
                if (data[position] != null && !data[position].equals("")) {
                    listener.onItemClick(parent, view, position, id);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * 弹出文本
     * 
     * @param ctx
     * @param text
     */
    public static void showToast(Context ctx, int text) {
        // text is a string resource id, shown with the long duration.
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }

    /**
     * 弹出文本
     * 
     * @param ctx
     * @param text
     */
    public static void showToast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Dialog Icon
     */
    public static interface DialogIcon {
        /**
         * An icon code, its color and its size, all as ints, which alertDialog and confirmDialog
         * pass to CustomDialog.Builder.setIcon.
         */
        public int getIcon();

        public int getColor();

        public int getSize();
    }

    public static class CommonDialogIcon implements DialogIcon {
        int icon;
        int color;
        int size;

        /**
         * The arguments come in the order icon, size, color, which differs from the order of the
         * getters.
         */
        public CommonDialogIcon(int icon, int size, int color) {
            this.icon = icon;
            this.size = size;
            this.color = color;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public int getIcon() {
            return icon;
        }

        @Override
        public int getSize() {
            return size;
        }
    }

    public static interface DialogListener {
        /**
         * Receives 1 for the positive button and 2 for the negative one.
         */
        public void onClick(int whichButton);
    }
}
