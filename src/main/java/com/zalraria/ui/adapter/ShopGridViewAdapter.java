/*
 * Fills a goods grid. For each ShopGoods the row binds the image through the xUtils image loader,
 * the name, the actual price, and the market price drawn with a strike-through. The constructor
 * reads the display size once from the activity's window and builds ImageOptions shared by all
 * rows, and getView reuses rows through the ViewHolder tag.
 */
package com.zalraria.ui.adapter;

import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.ShopGoods;
import com.zalraria.ui.base.BaseActivity;

import java.util.List;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ShopGridViewAdapter extends AbstractListAdapter<ShopGoods> {

	int screenWidth;//屏幕宽度
	int screenHeight;//屏幕高度
	ImageOptions imageOptions;

	public ShopGridViewAdapter(BaseActivity context, List<ShopGoods> list) {
		super(context, list);

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;


		imageOptions = new ImageOptions.Builder()
				.setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))//设置ImageView大小
				.setRadius(DensityUtil.dip2px(5)).setCrop(true).setPlaceholderScaleType(ImageView.ScaleType.MATRIX).build();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view != null)
			holder = (ViewHolder) view.getTag();
		else {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_shop_goods, parent, false);
			holder.imgGoods = (ImageView) view.findViewById(R.id.img_goods);
			holder.textGoodsName = (TextView) view.findViewById(R.id.text_goods_name);
			holder.textPrice = (TextView) view.findViewById(R.id.text_price);
			holder.textMarketPrice = (TextView) view.findViewById(R.id.text_market_price);
			view.setTag(holder);
		}
		try {
			ShopGoods model = mList.get(position);
			String url = model.getImageUrl();

			x.image().bind(holder.imgGoods, url, imageOptions);

			ViewGroup.LayoutParams para = holder.imgGoods.getLayoutParams();
			// Makes the image square at half the screen width minus 10 px, so two tiles fit
			// across. For example, a width of 1080 px gives 530 by 530. This sets the view's
			// layout params apart from the size given in imageOptions.
			para.width = screenWidth / 2 - 10;
			para.height = screenWidth / 2 - 10;
			holder.imgGoods.setLayoutParams(para);

			holder.textGoodsName.setText(model.getName());
			holder.textPrice.setText("￥" + model.getActualPrice());
			holder.textMarketPrice.setText("市价:￥" + model.getMarketPrice());
			// ORs in the strike-through flag so the paint's existing flags stay set. Every row
			// sets it, so recycled rows stay consistent.
			holder.textMarketPrice.getPaint().setFlags(holder.textMarketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);//删除线
		} catch (Exception e) {
		}
		return view;
	}


	public static class ViewHolder {
		ImageView imgGoods;
		TextView textGoodsName;
		TextView textPrice;
		TextView textMarketPrice;
	}

}
