/*
 * Shows a filterable city list from the app's DBHelper. An empty keyword loads the full list, any
 * other trimmed text loads the search results, and the no-result text appears when the list is
 * empty. The caller's listener sits in a static field that show() sets before starting the
 * activity and onDestroy clears, so a later show() replaces an earlier listener. Tapping a row
 * re-reads that city by id, reports it if found, and finishes either way.
 */
package com.zalraria.widget.cityselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.db.DBHelper;
import com.zalraria.db.model.City;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择：列出数据库中的全部城市（按拼音排序），输入框按名称、拼音或拼音首字母筛选。
 * 选中后带上所属省份回调 CitySelectedListener.selected 并关闭。
 */
public class CitySelectorActivity extends Activity {

	public interface CitySelectedListener {
		void selected(City city);
	}

	/**
	 * Static because show() runs before any instance of this activity exists; show sets it and
	 * onDestroy clears it.
	 */
	private static CitySelectedListener listener;

	/**
	 * The adapter is built on this list. load changes the list in place and then notifies, so the
	 * adapter is never replaced.
	 */
	private final List<City> cities = new ArrayList<City>();
	private ArrayAdapter<City> adapter;
	private TextView textNoResult;

	public static void show(Activity activity, CitySelectedListener listener) {
		CitySelectorActivity.listener = listener;
		activity.startActivity(new Intent(activity, CitySelectorActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_cityselector_activity_city_selector);

		textNoResult = (TextView) findViewById(R.id.text_noresult);
		ListView listView = (ListView) findViewById(R.id.search_result);
		adapter = new ArrayAdapter<City>(this, R.layout.widget_cityselector_item_city, R.id.city, cities) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Sets the row text from getName instead of the toString that ArrayAdapter would
				// put there by default.
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(R.id.city)).setText(getItem(position).getName());
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 按编号重新读取，带上省份名称
				City city = App.instance.getDbHelper().getCityById(cities.get(position).getId());
				if (listener != null && city != null) {
					listener.selected(city);
				}
				// Finishes even when the lookup returns null, in which case the listener is not
				// called.
				finish();
			}
		});

		EditText editCity = (EditText) findViewById(R.id.edit_city);
		editCity.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-queries. Input is trimmed, so typing only spaces shows the full
				// list again.
				load(s.toString().trim());
			}
		});
		// Fills the full list at start. adapter and textNoResult must be assigned before this call
		// because load uses both.
		load("");
	}

	private void load(String keyword) {
		DBHelper dbHelper = App.instance.getDbHelper();
		cities.clear();
		cities.addAll(keyword.length() == 0 ? dbHelper.getCityList() : dbHelper.getResultCityList(keyword));
		adapter.notifyDataSetChanged();
		textNoResult.setVisibility(cities.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static listener so it is not kept after this screen is destroyed.
		listener = null;
	}
}
