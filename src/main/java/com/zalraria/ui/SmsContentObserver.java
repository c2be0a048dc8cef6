/*
 * Watches the SMS store and, on each change, reads the newest inbox message and copies its first 4
 * to 6 digit code into the given input box. The query runs in onChange, and the text update is
 * posted back to the activity's UI thread. Failures such as missing permission are only logged.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信监听：收件箱有新短信时，取最新一条中的数字验证码填入输入框
 */
public class SmsContentObserver extends ContentObserver {
	/**
	 * Digits bounded by non-digits on both sides; "code 123456." yields 123456, while a run of 7
	 * digits such as "1234567" yields nothing.
	 */
	private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");
	private Activity activity;
	private EditText editText;

	public SmsContentObserver(Activity activity, EditText editText) {
		// The Handler binds to the constructing thread's Looper, so the observer must be built on
		// a thread that has one, such as the UI thread.
		super(new Handler());
		this.activity = activity;
		this.editText = editText;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			// Fetches only the body column, newest first, so the first row is the latest message.
			cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "body" },
					null, null, "date desc");
			// Only the newest message is examined; older messages are never scanned.
			if (cursor != null && cursor.moveToFirst()) {
				Matcher matcher = CODE_PATTERN.matcher(cursor.getString(0));
				// Takes the first match; "ref 123, code 4567" gives 4567, because 123 is too short
				// to match.
				if (matcher.find()) {
					final String code = matcher.group();
					// Posted to the UI thread because the EditText may only be touched from there.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							editText.setText(code);
							editText.setSelection(code.length());
						}
					});
				}
			}
		} catch (Exception e) {
			// 没有读短信权限或无短信内容提供者
			e.printStackTrace();
		} finally {
			// Closed in finally so the cursor is released even when the query or match throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
