/*
 * Pages through six guide screens, each inflated fresh with a content image and a caption image
 * taken from parallel arrays. Only the last page shows the enter button, and tapping it finishes
 * the hosting Activity. Each page view is added to the container on creation and removed on
 * destroy.
 */
package com.zalraria.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalraria.R;

/**
 * 用户向导页面适配器：每页一张内容图与一张说明图，最后一页显示“进入”按钮，点击关闭向导
 */
public class UserGuideAdapter extends PagerAdapter {
	/**
	 * Index i of this array pairs with index i of BOTTOM_IMAGES; both must have the same length,
	 * because the count comes from this one.
	 */
	private static final int[] CONTENT_IMAGES = { R.drawable.guide_img1, R.drawable.guide_img2, R.drawable.guide_img3,
			R.drawable.guide_img4, R.drawable.guide_img5, R.drawable.guide_img6 };
	private static final int[] BOTTOM_IMAGES = { R.drawable.guide_text1, R.drawable.guide_text2, R.drawable.guide_text3,
			R.drawable.guide_text4, R.drawable.guide_text5, R.drawable.guide_text6 };
	private Context mContext;

	public UserGuideAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return CONTENT_IMAGES.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.include_userguide_item, container, false);
		((ImageView) view.findViewById(R.id.userguide_iv_content)).setImageResource(CONTENT_IMAGES[position]);
		((ImageView) view.findViewById(R.id.userguide_iv_bottom)).setImageResource(BOTTOM_IMAGES[position]);
		View btnEnter = view.findViewById(R.id.userguide_btn_enter);
		// With 6 pages this is position 5.
		if (position == getCount() - 1) {
			btnEnter.setVisibility(View.VISIBLE);
			btnEnter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Activity) mContext).finish();
				}
			});
		} else {
			// Hidden on every other page so that only the last page can close the guide.
			btnEnter.setVisibility(View.GONE);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view that instantiateItem added and returned.
		container.removeView((View) object);
	}
}
