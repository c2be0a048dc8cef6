/*
 * Shows the supported card-reader models in a grid. Each cell has a model image, its name, a
 * connection-type tag, and a check icon when the model is selected. The success glyph is looked up
 * once in the constructor and set on each newly inflated cell. getView maps the DeviceType to a
 * drawable, shows or hides the check from isSelect, and labels and colours the tag by connect
 * type.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.device.DeviceConnectType;
import com.zalraria.device.DeviceType;
import com.zalraria.model.DeviceTypeBean;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.List;

public class DeviceGridViewAdapter extends AbstractListAdapter<DeviceTypeBean> {

    /**
     * Glyph value looked up from App under the name icon_success, applied to the select icon of
     * every new cell.
     */
    int icon   = 0;
    int screenWidth = 0;
    int screenHeight = 0;

    public DeviceGridViewAdapter(Context context, List<DeviceTypeBean> list) {
        super(context, list);
        icon = App.instance.getIconValue("icon_success");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView != null)
            holder = (ViewHolder) convertView.getTag();
        else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
            holder.imgDevice = (ImageView) convertView.findViewById(R.id.img_device);
            holder.textName = (TextView) convertView.findViewById(R.id.text_dev_name);
            holder.textCommType = (TextView) convertView.findViewById(R.id.text_comm_type);
            holder.iconSelect = (IconFontView) convertView.findViewById(R.id.icon_select);
            // Set only at inflation, since the glyph never changes; recycled cells keep it.
            holder.iconSelect.setIcon(icon);
            convertView.setTag(holder);
        }

        // Any exception, such as a null device type, ends binding silently, and the cell keeps
        // whatever was set before that point.
        try {
            DeviceTypeBean deviceTypeBean = mList.get(position);
            // ME11's drawable is the default, so a type not matched below also shows it. I21B and
            // ANFPOSSHOUSHUA both use i21b, and BBPOS uses m198.
            int id  =R.drawable.me11;
            // Every branch makes the same visibility choice from isSelect, and only the drawable
            // differs. A type outside this chain leaves the check icon as the recycled cell last
            // had it.
            if(deviceTypeBean.getDeviceType() == DeviceType.ME11){
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                }
            }else if(deviceTypeBean.getDeviceType() == DeviceType.ME30){
                id  =R.drawable.me30;
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                }
            }else if(deviceTypeBean.getDeviceType() == DeviceType.M60A1){
                id  =R.drawable.m60a1;
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                }
            }else if(deviceTypeBean.getDeviceType() == DeviceType.M60B1){
                id  =R.drawable.m60b;
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                }
            }else if(deviceTypeBean.getDeviceType() == DeviceType.M60A2){
                id  =R.drawable.m60a2;
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                }
            }else if(deviceTypeBean.getDeviceType() == DeviceType.P27){
                id  =R.drawable.p27;
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                }
            }else if(deviceTypeBean.getDeviceType() == DeviceType.BBPOS){
                id  =R.drawable.m198;
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                }
            }else if(deviceTypeBean.getDeviceType() == DeviceType.P8){
                id  =R.drawable.p8;
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                }
            }else if(deviceTypeBean.getDeviceType() == DeviceType.I21B){
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                    id  =R.drawable.i21b;
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                    id  =R.drawable.i21b;
                }
            }else if(deviceTypeBean.getDeviceType() == DeviceType.ANFPOS){
                id  =R.drawable.g30;
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                }
            }else if(deviceTypeBean.getDeviceType() == DeviceType.ANFPOSSHOUSHUA){
                if(deviceTypeBean.isSelect()){
                    holder.iconSelect.setVisibility(View.VISIBLE);
                    id  =R.drawable.i21b;
                }else{
                    holder.iconSelect.setVisibility(View.GONE);
                    id  =R.drawable.i21b;
                }
            }
            // The image is set for every type, so a recycled cell never keeps the previous model's
            // picture.
            holder.imgDevice.setImageResource(id);
            holder.textName.setText(deviceTypeBean.getName());
            // Only AUDIO (音频, common button colour) and BLUETOOTH (蓝牙, green) set the tag. Any
            // other connect type keeps what a recycled cell last showed.
            if (deviceTypeBean.getDeviceType().getConnectType() == DeviceConnectType.AUDIO) {
                holder.textCommType.setText("音频");
                holder.textCommType.setBackgroundColor(mContext.getResources().getColor(R.color.common_button_bg_color));
            } else if(deviceTypeBean.getDeviceType().getConnectType() == DeviceConnectType.BLUETOOTH){
                holder.textCommType.setText("蓝牙");
                holder.textCommType.setBackgroundColor(mContext.getResources().getColor(R.color.green));
            }

        } catch (Exception e) {
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView textName;
        TextView textCommType;
        ImageView imgDevice;
        IconFontView iconSelect;
    }
}
