/*
 * Lists found Bluetooth devices by name and marks the last connected one. Items are added or
 * cleared directly in the shared list, and rows are inflated from the layout id given at
 * construction.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.device.resources.BluetoothDeviceContext;

/**
 * 蓝牙搜索对话框里的设备列表，每行显示设备名称，上次连接的设备加注
 */
public class DeviceInfoListAdapter extends AbstractListAdapter<BluetoothDeviceContext> {
	private int layoutId;

	public DeviceInfoListAdapter(Context context, int layoutId) {
		super(context);
		this.layoutId = layoutId;
	}

	/**
	 * Does not notify; the caller must call notifyDataSetChanged for the row to appear.
	 */
	public void add(BluetoothDeviceContext deviceContext) {
		mList.add(deviceContext);
	}

	public void clear() {
		mList.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when there is no recycled row; the layout must contain text_dev_name.
			convertView = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
		}
		BluetoothDeviceContext deviceContext = mList.get(position);
		TextView textName = (TextView) convertView.findViewById(R.id.text_dev_name);
		// Adds a "last connected" suffix after the name when the device is flagged as the last
		// connection.
		textName.setText(deviceContext.isLastConnectDevice() ? deviceContext.getName() + "（上次连接）" : deviceContext.getName());
		return convertView;
	}
}
