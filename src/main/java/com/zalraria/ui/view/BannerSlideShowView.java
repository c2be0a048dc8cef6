/*
 * Banner carousel: setImageUrls builds one image page and one indicator dot per banner, resets to
 * the first page and starts a timer that advances one page every five seconds, wrapping to the
 * start. Page changes, by swipe or timer, repaint the dots, and tapping a page reports its index
 * and id to the listener. Detaching stops the timer; only another setImageUrls call starts it
 * again.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalraria.R;
import com.zalraria.model.BannerBean;

import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图：显示服务器下发的图片，每隔几秒自动翻页，点击某页回调 BannerSelectMainBottonButton。
 */
public class BannerSlideShowView extends FrameLayout {

	/** 点击轮播图：itemIndex 为序号，itemId 为该条目的 id */
	public interface BannerSelectMainBottonButton {
		void setSelectBottomButton(int itemIndex, String itemId);
	}

	/** 自动翻页间隔（毫秒） */
	private static final int TIME_INTERVAL = 5000;

	/**
	 * Parallel lists: page i and dot i belong to the same banner, and the adapter serves pages
	 * straight from imageViews.
	 */
	private final List<ImageView> imageViews = new ArrayList<ImageView>();
	private final List<View> dotViews = new ArrayList<View>();
	private final Handler handler = new Handler();
	private ScrollViewPager viewPager;
	private LinearLayout dotLayout;

	/**
	 * Reposts itself after each run; with 3 pages, current page 2 moves to (2 + 1) % 3 = 0.
	 */
	private final Runnable slideTask = new Runnable() {
		@Override
		public void run() {
			// With no banners yet the page change is skipped but the timer keeps running.
			if (imageViews.size() > 0) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.size());
			}
			handler.postDelayed(this, TIME_INTERVAL);
		}
	};

	public BannerSlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor nothing is inflated, so viewPager and dotLayout stay null.
		if (isInEditMode()) {
			return;
		}
		LayoutInflater.from(context).inflate(R.layout.include_slideshow, this, true);
		viewPager = (ScrollViewPager) findViewById(R.id.viewPager);
		dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(imageViews.get(position));
				return imageViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getItemPosition(Object object) {
				// Treating every page as changed makes the pager rebuild all pages after
				// notifyDataSetChanged, since the image list is replaced wholesale.
				return POSITION_NONE;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
	}

	/** 设置轮播的条目并从第一页开始自动翻页 */
	public void setImageUrls(final List<BannerBean.Banner> banners, final BannerSelectMainBottonButton listener) {
		// Cancels the running loop first so repeated calls do not stack several timers.
		handler.removeCallbacks(slideTask);
		imageViews.clear();
		dotViews.clear();
		dotLayout.removeAllViews();
		for (int i = 0; i < banners.size(); i++) {
			// Copied into a final local so each click listener keeps its own banner index.
			final int index = i;
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(R.drawable.banner_default_icon2);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setSelectBottomButton(index, banners.get(index).getId());
				}
			});
			x.image().bind(imageView, banners.get(i).getImageUrl());
			imageViews.add(imageView);

			View dot = new View(getContext());
			// Dots are 6dp squares with half that as margin on each side; at density 2 that is
			// 12px with 6px margins.
			int size = (int) (6 * getResources().getDisplayMetrics().density);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.leftMargin = size / 2;
			params.rightMargin = size / 2;
			dotLayout.addView(dot, params);
			dotViews.add(dot);
		}
		// The adapter must learn of the new list before the current item is set.
		viewPager.getAdapter().notifyDataSetChanged();
		viewPager.setCurrentItem(0);
		selectDot(0);
		handler.postDelayed(slideTask, TIME_INTERVAL);
	}

	private void selectDot(int position) {
		for (int i = 0; i < dotViews.size(); i++) {
			dotViews.get(i).setBackgroundResource(i == position ? R.drawable.dot_focus : R.drawable.dot_blur);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing the pending run stops the carousel; reattaching does not restart it.
		handler.removeCallbacks(slideTask);
	}
}
