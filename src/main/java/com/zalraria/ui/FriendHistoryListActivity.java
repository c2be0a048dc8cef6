/*
 * Searches the user's direct friends by name and opens the chosen friend's income details. On
 * start it loads the saved search history, shows it while the keyword is empty, and fetches every
 * direct friend once on a background thread. Each keyword edit then filters the cached members
 * locally into the result list, which is shared with the list adapter. Keywords are persisted
 * newline-joined in shared preferences, most recent first, and are written only when a result is
 * actually picked.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.MyTermDirectMemberInfo;
import com.zalraria.ui.adapter.FriendListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索好友：按名称筛选直接好友，点选后打开该好友的收益明细；保存搜索历史，关键字为空时显示
 */
public class FriendHistoryListActivity extends BaseActivity {
	/**
	 * Preference key under which the history is saved as one newline-joined string.
	 */
	private static final String KEY_HISTORY = "friend_search_history";
	/**
	 * Upper bound on saved keywords; older ones are dropped from the end of the list.
	 */
	private static final int MAX_HISTORY = 10;

	@ViewInject(R.id.tab_bar_keyword_et)
	EditText editKeyword;
	@ViewInject(R.id.clear_keyword_iv)
	View imgClearKeyword;
	@ViewInject(R.id.search_result_lstview)
	ListView listResult;
	@ViewInject(R.id.search_history_ll)
	View layoutHistory;
	@ViewInject(R.id.search_history_lv)
	ListView listHistory;

	// 全部直接好友
	private List<MyTermDirectMemberInfo> members = new ArrayList<MyTermDirectMemberInfo>();
	/**
	 * Shared with resultAdapter, so it is mutated in place and the adapter is notified rather than
	 * being replaced.
	 */
	private ArrayList<MyTermDirectMemberInfo> results = new ArrayList<MyTermDirectMemberInfo>();
	/**
	 * Shared with historyAdapter in the same way; loadHistory refills it in place.
	 */
	private List<String> histories = new ArrayList<String>();
	private FriendListAdapter resultAdapter;
	private ArrayAdapter<String> historyAdapter;

	@Event(R.id.tab_bar_cancel_tv)
	private void onCancelClick(View view) {
		finish();
	}

	@Event(R.id.clear_keyword_iv)
	private void onClearKeywordClick(View view) {
		editKeyword.setText("");
	}

	@Event(R.id.clear_history_btn)
	private void onClearHistoryClick(View view) {
		// Saving an empty string makes loadHistory skip the split, so the visible list ends up
		// empty.
		saveSharedValue(KEY_HISTORY, "");
		loadHistory();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		x.view().inject(this);
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		// Returns before building the adapters or fetching members, because loadMembers needs the
		// logged-in user's merchant number.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}
		resultAdapter = new FriendListAdapter(this, results);
		listResult.setAdapter(resultAdapter);
		listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions line up with results because resultAdapter renders exactly that list.
				MyTermDirectMemberInfo member = results.get(position);
				// Only a keyword that led to a chosen friend is remembered; typing alone never
				// saves history.
				saveHistory(editKeyword.getText().toString().trim());
				Intent intent = new Intent(FriendHistoryListActivity.this, MyIncome_DetailActivity.class);
				intent.putExtra("memberMerchantId", member.getMerchantId());
				intent.putExtra("memberName", member.getMemberName());
				startActivity(intent);
				finish();
			}
		});

		historyAdapter = new ArrayAdapter<String>(this, R.layout.item_search_history, R.id.contentTextView, histories);
		listHistory.setAdapter(historyAdapter);
		listHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Setting the text fires afterTextChanged, which runs search for the chosen
				// keyword.
				editKeyword.setText(histories.get(position));
				// Puts the cursor after the restored keyword so the user can keep typing.
				editKeyword.setSelection(editKeyword.length());
			}
		});

		editKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-filters the whole cached member list; nothing is sent to the
				// server.
				search();
			}
		});

		// History is loaded before search so that the initial empty-keyword view shows it; members
		// arrive later and trigger another search.
		loadHistory();
		search();
		loadMembers();
	}

	/**
	 * 按关键字筛选好友名称；关键字为空时显示搜索历史
	 */
	private void search() {
		String keyword = editKeyword.getText().toString().trim();
		boolean empty = TextUtils.isEmpty(keyword);
		imgClearKeyword.setVisibility(empty ? View.GONE : View.VISIBLE);
		layoutHistory.setVisibility(empty ? View.VISIBLE : View.GONE);
		listResult.setVisibility(empty ? View.GONE : View.VISIBLE);
		// Cleared on every call, so an empty keyword leaves no stale results behind the history
		// panel.
		results.clear();
		if (!empty) {
			for (MyTermDirectMemberInfo member : members) {
				// Case-sensitive substring match; for example, the keyword "Li" matches "Li Lei"
				// but not "lily", and members with a null name are skipped.
				if (member.getMemberName() != null && member.getMemberName().contains(keyword)) {
					results.add(member);
				}
			}
		}
		resultAdapter.notifyDataSetChanged();
	}

	private void loadHistory() {
		histories.clear();
		String value = getSharedValue(KEY_HISTORY, "");
		if (!TextUtils.isEmpty(value)) {
			// Splits the stored string back into entries; for example, "abc\ndef" becomes ["abc",
			// "def"].
			histories.addAll(Arrays.asList(value.split("\n")));
		}
		historyAdapter.notifyDataSetChanged();
	}

	/**
	 * 最近的关键字排在最前，最多保留MAX_HISTORY条
	 */
	private void saveHistory(String keyword) {
		if (TextUtils.isEmpty(keyword)) {
			return;
		}
		// Removing first prevents duplicates; for example, [a, b, c] with keyword b becomes [b, a,
		// c].
		histories.remove(keyword);
		histories.add(0, keyword);
		// Trims from the end, so with 11 entries the oldest one is dropped.
		while (histories.size() > MAX_HISTORY) {
			histories.remove(histories.size() - 1);
		}
		saveSharedValue(KEY_HISTORY, TextUtils.join("\n", histories));
	}

	/**
	 * 一次取回全部直接好友，在本地筛选
	 */
	private void loadMembers() {
		// Read on the UI thread before the worker starts, so the thread only uses the captured
		// value.
		final String merchantId = getUserInfo().getMerchantNo();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("cmd", "myTermDirectMemberInfo");
				params.put("merchantId", merchantId);
				// A single request for up to 2000 members starting at 0; no further pages are
				// fetched.
				params.put("start", "0");
				params.put("limit", "2000");
				// This call blocks, which is why it runs on a separate thread rather than the UI
				// thread.
				String response = HttpUtils.httpPost(App.instance.getRequestUrl().webinviteUrl(), params);
				final List<MyTermDirectMemberInfo> list = new ArrayList<MyTermDirectMemberInfo>();
				try {
					JSONObject json = new JSONObject(response);
					// When success is false, the list simply stays empty and no message is shown.
					if (json.getBoolean("success")) {
						JSONArray root = json.getJSONObject("data").getJSONArray("root");
						for (int i = 0; i < root.length(); i++) {
							MyTermDirectMemberInfo info = JsonUtil.fromJson(root.getJSONObject(i), MyTermDirectMemberInfo.class);
							if (info != null) {
								list.add(info);
							}
						}
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FriendHistoryListActivity.this, "获取好友列表失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
						}
					});
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Members are swapped on the UI thread so that search never reads the list
						// while it is being built, and search is re-run so the current keyword
						// applies to the new data.
						members = list;
						search();
					}
				});
			}
		}).start();
	}
}
