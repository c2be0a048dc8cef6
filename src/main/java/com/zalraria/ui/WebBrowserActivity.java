/*
 * Opens a URL or a bundled asset page in an in-app WebView with a title bar. The static launchers
 * put the title and the final URL into the intent under the shared keys, and initView reads them
 * back, enables JavaScript and loads the page.
 */
package com.zalraria.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 网页浏览：在WebView中显示标题与网址，链接在本页内打开
 */
public class WebBrowserActivity extends BaseActivity {
	/**
	 * Extra keys shared by the launchers and initView; changing one side alone breaks the
	 * hand-off.
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_URL = "url";

	@ViewInject(R.id.text_title)
	TextView textTitle;
	@ViewInject(R.id.web_view)
	WebView webView;

	public static void showWebActivity(Context context, String title, String url) {
		showWebActivity(context, title, url, false);
	}

	/**
	 * @param isAsset 为true时url为assets下的文件路径，如"main/license.html"
	 */
	public static void showWebActivity(Context context, String title, String url, boolean isAsset) {
		Intent intent = new Intent(context, WebBrowserActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_URL, isAsset ? "file:///android_asset/" + url : url);
		context.startActivity(intent);
	}

	/**
	 * 推荐有礼/我要赚钱页面，地址中已带商户号
	 */
	public static void showRecommendWebActivity(Context context, String title, String url) {
		// Behaves exactly like the plain launcher; the url is used as given.
		showWebActivity(context, title, url, false);
	}

	@Event(R.id.btn_back)
	private void onBackButtonClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);
		x.view().inject(this);
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		String title = getIntent().getStringExtra(KEY_TITLE);
		// A missing title shows as empty text.
		textTitle.setText(title == null ? "" : title);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to an external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(KEY_URL));
	}
}
