/*
 * Builds a dialog in code: the Builder collects the title, icon glyph, message or custom view,
 * content height and up to three buttons, and create() assembles a white vertical layout of title
 * row, content area and button row. The title row is left out when there is neither an icon nor a
 * title, and the button row when no button text was set. Each button calls its listener with the
 * dialog and its DialogInterface button constant, or dismisses the dialog when no listener was
 * given.
 */
package com.zalraria.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalraria.App;

/**
 * 通用对话框：标题（可带图标字体图标）、消息或自定义内容、最多三个按钮
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
		// Done in the constructor because window features must be requested before content is set;
		// create() later supplies the whole layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		private static final int DEFAULT_ICON_SIZE = 24;// dp
		private final Context context;
		private String title;
		private String message;
		/**
		 * Glyph code from the app's icon font; 0 means no icon is shown.
		 */
		private int icon;
		private int iconSize = DEFAULT_ICON_SIZE;
		private int iconColor = Color.BLACK;
		private View contentView;
		/**
		 * Content area height in pixels; 0 or a negative value lets the area wrap its content.
		 */
		private int contentLayoutHeight;
		private String positiveText, negativeText, customText;
		private DialogInterface.OnClickListener positiveListener, negativeListener, customListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * @param icon 图标字体中的字符编码
		 */
		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder setIcon(int icon, int size, int color) {
			this.icon = icon;
			this.iconSize = size;
			this.iconColor = color;
			return this;
		}

		public Builder setIconColor(int color) {
			this.iconColor = color;
			return this;
		}

		/**
		 * 用自定义内容代替消息
		 */
		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		/**
		 * @param height 内容区高度（像素）
		 */
		public Builder setContentLayoutHeight(int height) {
			this.contentLayoutHeight = height;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public Builder setCustomButton(String text, DialogInterface.OnClickListener listener) {
			this.customText = text;
			this.customListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			int padding = dp(12);
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(Color.WHITE);
			// 280dp converted to pixels, so short messages still get a wide dialog.
			root.setMinimumWidth(dp(280));

			LinearLayout titleLayout = new LinearLayout(context);
			titleLayout.setGravity(Gravity.CENTER_VERTICAL);
			titleLayout.setPadding(padding, padding, padding, padding);
			if (icon != 0) {
				TextView iconView = new TextView(context);
				iconView.setTypeface(App.instance.getIconFontTypeFace());
				// The int is cast to a single char and drawn in the icon font typeface from App.
				iconView.setText(String.valueOf((char) icon));
				iconView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iconSize);
				iconView.setTextColor(iconColor);
				iconView.setPadding(0, 0, padding / 2, 0);
				titleLayout.addView(iconView);
			}
			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			titleView.setTextColor(Color.BLACK);
			titleLayout.addView(titleView);
			// The title view is always built, but the row is attached only when there is an icon
			// or a non-empty title.
			if (icon != 0 || !TextUtils.isEmpty(title)) {
				root.addView(titleLayout);
			}

			FrameLayout content = new FrameLayout(context);
			content.setPadding(padding, 0, padding, padding);
			// A custom view takes precedence over the message; with neither, the padded content
			// area stays empty.
			if (contentView != null) {
				content.addView(contentView);
			} else if (message != null) {
				TextView messageView = new TextView(context);
				messageView.setText(message);
				messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				messageView.setTextColor(Color.DKGRAY);
				content.addView(messageView);
			}
			root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					contentLayoutHeight > 0 ? contentLayoutHeight : ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout buttons = new LinearLayout(context);
			// Buttons go left to right as positive, neutral (custom), negative, each with weight 1
			// so they share the width equally.
			addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			addButton(dialog, buttons, customText, customListener, DialogInterface.BUTTON_NEUTRAL);
			addButton(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			if (buttons.getChildCount() > 0) {
				root.addView(buttons);
			}
			dialog.setContentView(root);
			return dialog;
		}

		private void addButton(final CustomDialog dialog, LinearLayout buttons, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Null text means the button was never set, so nothing is added.
			if (text == null) {
				return;
			}
			Button button = new Button(context);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A listener replaces the default dismissal, so it must dismiss the dialog
					// itself if the dialog should close.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
			buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		private int dp(int dp) {
			// Adding 0.5 before truncation rounds: 7dp at density 1.5 gives 10.5 + 0.5 = 11.
			return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
		}
	}
}
