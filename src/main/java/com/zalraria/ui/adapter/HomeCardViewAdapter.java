/*
 * Shows the home screen's feature cards, each with an image resource and a name. Each card's
 * height comes from the container size passed to setContainerSize. Cards at certain positions get
 * a separate background selector, and which positions depends on whether the item count is a
 * multiple of three. All other cards get back the background the layout was inflated with.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.HomeCardBean;

import java.util.List;

public class HomeCardViewAdapter extends AbstractListAdapter<HomeCardBean>  {
    int screenWidth;
    int screenHeight;
    private int width;
    /**
     * Stays 0 until setContainerSize is called, so cards bound before then get a height of 0.
     */
    private int height;
    public static class ViewHolder {
        ImageView imgCard;
        TextView textName;
        Drawable defaultBackground;
    }

    public HomeCardViewAdapter(Context context, List<HomeCardBean> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            if (convertView != null) {
                holder = (HomeCardViewAdapter.ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_card_view, parent, false);
                holder.imgCard = (ImageView) convertView.findViewById(R.id.card_image);
                holder.textName = (TextView) convertView.findViewById(R.id.card_name);
                // Captured once at inflation so that a recycled view moved away from a special
                // position can get its original background back.
                holder.defaultBackground = convertView.getBackground();
                convertView.setTag(holder);
            }

            try {
                HomeCardBean model = mList.get(position);
                int id = model.getResId();
                 holder.imgCard.setImageResource(id);
                holder.textName.setText(model.getName());

            } catch (Exception e) {
            }
            //默认是9的宫格，这里根据场景进行判断
            if(mList.size()%3==0){
                // When the item count is a multiple of three, e.g. 9, the cards at positions 2 and
                // 5 get bg_card_right_selector.
                if ((position == 2)||(position == 5)){
                    convertView.setBackgroundResource(R.drawable.bg_card_right_selector);

                } else {
                    convertView.setBackgroundDrawable(holder.defaultBackground);
                }
            }else {
                // For other counts, e.g. 4 or 5, positions 1 and 3 get that selector instead.
                if ((position == 1) || (position == 3)){
                    convertView.setBackgroundResource(R.drawable.bg_card_right_selector);
                } else {
                    convertView.setBackgroundDrawable(holder.defaultBackground);
                }
            }
            //设置高度
            if(convertView.getLayoutParams().height!=height/2){
                // Each card is half the container height, e.g. 600 gives 300. The check skips the
                // write when the params already match.
                convertView.getLayoutParams().height=height/2;
            }
        }catch (Exception e){
            e.printStackTrace();
            convertView=null;
        }
        return convertView;
    }
    /**
     * Stores the container size, then invalidates the data set so every visible card is rebuilt
     * with the new height/2.
     */
    public  void setContainerSize(int width , int height){
        this.width=width;
        this.height=height;
        notifyDataSetInvalidated();
    }
}
