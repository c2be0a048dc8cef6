/*
 * Base list adapter that supplies count, item and id from a list, leaving getView to subclasses.
 * The list may be shared with the caller and is always mutated in place.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：持有上下文与数据列表，子类只需实现getView
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mList;

	public AbstractListAdapter(Context context) {
		// Without a caller's list, the adapter owns a new empty one.
		this(context, new ArrayList<T>());
	}

	/**
	 * 列表与调用方共用，调用方修改列表后调用notifyDataSetChanged
	 */
	public AbstractListAdapter(Context context, List<T> list) {
		this.mContext = context;
		this.mList = list;
	}

	/**
	 * 用新数据替换列表内容并刷新
	 */
	public void setData(List<T> list) {
		// Clearing happens first, so the argument must be a different list from mList; passing
		// mList itself leaves the adapter empty. A null argument also just empties it.
		mList.clear();
		if (list != null) {
			mList.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever items are inserted or removed.
		return position;
	}
}
