/*
 * Lists known devices by serial number. A row is marked connected (已连接) when its serial equals the
 * SN of the device parameters held by TradeProcess, and not connected (未连接) otherwise. Rows are
 * recycled through a ViewHolder kept in the view tag, and binding errors are swallowed.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.DeviceBean;
import com.zalraria.trades.TradeProcess;

import java.util.ArrayList;

public class DeviceListAdapter extends AbstractListAdapter<DeviceBean> {

    public DeviceListAdapter(Context context, ArrayList<DeviceBean> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView != null)
            holder = (ViewHolder) convertView.getTag();
        else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device_status, parent, false);
            holder.textSerialNo = (TextView) convertView.findViewById(R.id.text_serial_no);
            holder.textStatus = (TextView) convertView.findViewById(R.id.text_status);

            convertView.setTag(holder);
        }

        try {
            DeviceBean dev = mList.get(position);
            holder.textSerialNo.setText(dev.getSerialNo());
            // _sn stays empty when there are no device params or no SN. Then only a device whose
            // serial is itself empty would match, and every other row shows 未连接.
            String _sn = "";
            if (TradeProcess.instance.getDeviceParams() != null) {
                if (TradeProcess.instance.getDeviceParams().getSN() != null)
                    _sn = TradeProcess.instance.getDeviceParams().getSN();
            }
            // Calling equals on _sn, which is never null, means a null serial simply compares
            // false instead of throwing.
            if (_sn.equals(dev.getSerialNo())) {
                holder.textStatus.setText("已连接");
            } else {
                holder.textStatus.setText("未连接");
            }
        } catch (Exception e) {
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView textSerialNo;
        TextView textStatus;
    }
}
