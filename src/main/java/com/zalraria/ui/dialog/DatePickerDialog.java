/*
 * Wraps the platform date picker so callers work with 1-based months: the dialog starts on today,
 * setDate moves it, and each confirmed pick is stored and passed to the listener.
 */
package com.zalraria.ui.dialog;

import android.app.Activity;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * 日期选择对话框：默认今天，选定后回调年、月（1-12）、日
 */
public class DatePickerDialog {
	public interface DatePickerListener {
		void onResult(int year, int month, int day);
	}

	private Activity activity;
	private String title;
	private int year;
	private int month;
	private int day;
	private DatePickerListener datePickerListener;

	public DatePickerDialog(Activity activity, String title) {
		this.activity = activity;
		this.title = title;
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar months are 0-based, so 1 is added here and subtracted again whenever the
		// platform picker is involved.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	public void setDatePickerListener(DatePickerListener datePickerListener) {
		this.datePickerListener = datePickerListener;
	}

	/**
	 * 设置打开时显示的年月，月份为1-12
	 */
	public void setDate(int year, int month) {
		this.year = year;
		this.month = month;
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		// Keeps the stored day valid for the new month, e.g. day 31 moved to a 30-day month
		// becomes 30.
		day = Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public void show() {
		android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(activity,
				new android.app.DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int y, int m, int d) {
						// Storing the pick means a later show() opens on the last chosen date.
						year = y;
						month = m + 1;
						day = d;
						if (datePickerListener != null) {
							datePickerListener.onResult(year, month, day);
						}
					}
				}, year, month - 1, day);
		dialog.setTitle(title);
		dialog.show();
	}
}
