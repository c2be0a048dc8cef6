/*
 * A carousel view that inflates a layout with a ScrollViewPager and a dot row, builds one
 * ImageView per image from resource ids, bitmaps or URLs, and advances by itself every few
 * seconds. A single-thread scheduled executor runs SlideShowTask off the UI thread. That task
 * moves currentItem forward under a lock on viewPager, then posts a message so the handler turns
 * the pager on the main thread. The page-change listener keeps currentItem and the dot highlights
 * in step with the visible page, and wraps swipes past either end. Playback starts in the
 * constructor, restarts on attach and stops on detach, and it skips ticks until a setter has
 * filled the pages.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalraria.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xutils.x;

/**
 * 首页广告条自定义控件
 * 
 * 
 */
public class SlideShowView extends FrameLayout {

	// 页面适配器
	private MyPagerAdapter pageAdapter;

	// 展示的图片组彩图
	private Bitmap[] imageRes =null;
	// 展示的图片组资源id
	private int[] imageResIds;
	// 展示的图片组url
	private String[] imageUrls;

	/**
	 * Pages handed to the adapter; the timer thread reads its size, so changes happen under the
	 * viewPager lock.
	 */
	private List<ImageView> imageViewsList;

	// 小点点
	private List<View> dotViewsList;

	/**
	 * Also serves as the lock object shared by initUI, SlideShowTask and the page listener.
	 */
	private ScrollViewPager viewPager;

	// 当前图片的索引号
	private int currentItem = 0;
	// 定时任务
	private ScheduledExecutorService scheduledExecutorService;

	private Context context;

	/**
	 * Created while the view is constructed, so messages are handled on that thread's looper; the
	 * message carries no data and only says "show currentItem".
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Example: with 3 pages the timer moved currentItem from 2 to 0, so the pager jumps
			// back to the first page.
			viewPager.setCurrentItem(currentItem);
		}

	};
	/**
	 * 轮播图数量
	 */
	private static final int IMAGE_COUNT = 5;
	private static final boolean isAutoPlay = true;
	/**
	 * Seconds between automatic advances; the first advance comes 1 second after startPlay.
	 */
	private static final int TIME_INTERVAL = 5;

	/**
	 * Selects which of the three arrays initUI reads; each public setter changes it.
	 */
	private ImageSourceType imageSourceType = ImageSourceType.RES;

	public enum ImageSourceType{
		RES, BITMAP, URL
	}

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.context = context;
		// The layout editor skips inflation and threads, which need a real runtime.
		if(!isInEditMode()){
			initData();
			if (isAutoPlay) {
				startPlay();
			}
		}
	}

	/**
	 * 释放图片资源
	 */
	private void destoryBitmaps() {

		for (int i = 0; i < IMAGE_COUNT; i++) {
			Drawable drawable = imageViewsList.get(i).getDrawable();
			if (drawable != null) {
				// 解除drawable对view的引用
				drawable.setCallback(null);
			}
		}

	}

	/**
	 * 初始化Views等UI
	 */
	private void initData() {
		imageViewsList = new ArrayList<>();
		dotViewsList = new ArrayList<>();
		LayoutInflater inflater = LayoutInflater.from(context);
		// Attaching to this FrameLayout makes the inflated children findable by findViewById on
		// this view.
		inflater.inflate(R.layout.include_slideshow, this, true);

		viewPager = (ScrollViewPager) findViewById(R.id.viewPager);
		viewPager.setFocusable(true);

		pageAdapter = new MyPagerAdapter();
		viewPager.setAdapter(pageAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

	}

	/**
	 * 开始轮播图切换
	 */
	private void startPlay() {
		// A fresh executor each time, because a shut-down executor cannot be reused;
		// onAttachedToWindow relies on this by checking isShutdown.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1,
				TIME_INTERVAL, TimeUnit.SECONDS);
	}

	/**
	 * 停止轮播图切换
	 */
	private void stopPlay() {
		// Lets a running tick finish but schedules no more.
		scheduledExecutorService.shutdown();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The constructor already started playback, so this restarts only after a detach has shut
		// the executor down, keeping a single timer.
		if (!isInEditMode() && isAutoPlay
				&& (scheduledExecutorService == null || scheduledExecutorService.isShutdown())) {
			startPlay();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (scheduledExecutorService != null) {
			stopPlay();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Rebuilds all pages and dots from the array named by imageSourceType; that array must be
	 * non-null, and this touches views, so call it on the main thread.
	 */
	public void initUI(Context context) {
		int length = 0;

		// 热点个数与图片特殊相关
		LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
		dotLayout.removeAllViews();
		synchronized (viewPager) {
			imageViewsList.clear();
		}
		dotViewsList.clear();
		switch (imageSourceType){
			case RES:
				length = imageResIds.length;
				break;
			case BITMAP:
				length = imageRes.length;
				break;
			case URL:
				length = imageUrls.length;
				break;
			default:
                break;
		}

		for (int i = 0; i < length; i++) {
			ImageView view = new ImageView(context);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			// The placeholder background shows behind the image, for example while a URL image is
			// still loading.
			view.setBackgroundResource(R.drawable.shop_pic_default);
			switch (imageSourceType){
				case RES:
					view.setTag(imageResIds[i]);
					view.setImageResource(imageResIds[i]);
					break;
				case BITMAP:
					view.setTag(imageRes[i]);
					view.setImageBitmap(imageRes[i]);
					break;
				case URL:
					view.setTag(imageUrls[i]);
					// xUtils loads the URL asynchronously and sets the bitmap on the view when
					// ready.
					x.image().bind(view, imageUrls[i]);
					break;
                default:
                    break;
			}

            synchronized (viewPager) {
                imageViewsList.add(view);
            }

			ImageView dotView = new ImageView(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 4;
			layoutParams.rightMargin = 4;
			// Only the dot matching the pager's current item is highlighted; on a first fill that
			// is item 0.
			dotView.setBackgroundResource(i == viewPager.getCurrentItem() ? R.drawable.dot_focus : R.drawable.dot_blur);
			dotLayout.addView(dotView, layoutParams);
			dotViewsList.add(dotView);
		}
		// Because getItemPosition returns POSITION_NONE, this makes the pager drop and recreate
		// every page from the new list.
		pageAdapter.notifyDataSetChanged();
	}

	/**
	 * Each of the three setters switches the source type and rebuilds the pages at once.
	 */
	public void setImageRes(Bitmap[] imageRes) {
		this.imageRes = imageRes;
		this.imageSourceType = ImageSourceType.BITMAP;
		initUI(context);
	}

	public void setImageResId(int[] imageResIds){
		this.imageResIds = imageResIds;
		this.imageSourceType = ImageSourceType.RES;
		initUI(context);
	}

	public void setImageUrls(String[] imageUrls){
		this.imageUrls = imageUrls;
		this.imageSourceType = ImageSourceType.URL;
		initUI(context);
	}

	/**
	 * 设置父ScrollView
	 *
	 * @param parentVerticalScrollView
	 */
	public void setParentVerticalScrollView(VerticalScrollView parentVerticalScrollView) {
		viewPager.setParentVerticalScrollView(parentVerticalScrollView);
	}

	// 切换轮播图
	/**
	 * 轮播图切换任务
	 *
	 *
	 */
	private class SlideShowTask implements Runnable {

		@Override
		public void run() {
			synchronized (viewPager) {
				// 尚未设置图片时跳过，避免异常终止定时任务
				if (imageViewsList.size() == 0) {
					return;
				}
				// Wraps to the start, e.g. 3 pages with currentItem 2 gives (2+1)%3 = 0.
				currentItem = (currentItem + 1) % imageViewsList.size();
				// Pager changes must run on the main thread, so the tick only posts to the
				// handler.
				handler.obtainMessage().sendToTarget();
			}
		}

	}

	/**
	 * 轮播图切换监听器
	 *
	 *
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Shadows the outer constant; true once the pager is settling toward a page, false while
		 * the user drags.
		 */
		boolean isAutoPlay = false;

		@Override
		public void onPageScrollStateChanged(int arg0) {
			switch (arg0) {
			// ViewPager scroll states: 1 dragging, 2 settling, 0 idle.
			case 1:// 手势滑动中
				isAutoPlay = false;
				break;
			case 2:// 界面切换中
				isAutoPlay = true;
				break;
			case 0:// 滑动结束，即切换完毕或者加载完毕
				// 当前为最后一张，此时从右向左滑，则切换到第一张
				if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !isAutoPlay) {
					viewPager.setCurrentItem(0);
				}
				// 当前为第一张，此时从左向右滑，则切换到最后一张
				else if (viewPager.getCurrentItem() == 0 && !isAutoPlay) {
					viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
				}
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			synchronized (viewPager) {
				// The next timer tick continues from the page the user chose rather than from the
				// old index.
				SlideShowView.this.currentItem = pos;
			}
			for (int i = 0; i < dotViewsList.size(); i++) {
				if (i == pos) {
					((View) dotViewsList.get(pos)).setBackgroundResource(R.drawable.dot_focus);
				} else {
					((View) dotViewsList.get(i)).setBackgroundResource(R.drawable.dot_blur);
				}
			}
		}

	}

	/**
	 * 填充ViewPager的页面适配器 适配器作用是存储数据，提供给ViewPager使用
	 *
	 *
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Forces every page to be recreated on notifyDataSetChanged, so rebuilt ImageViews
			// replace the old ones.
			return POSITION_NONE;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return imageViewsList.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Adds the prebuilt ImageView itself and returns it as the page key, matching the
			// identity test in isViewFromObject.
			ImageView imageView = imageViewsList.get(position);
			((ViewPager) container).addView(imageViewsList.get(position));
			return imageViewsList.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	/**
	 * 构造网络图片数组
	 */
	class GetListTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... arg0) {
        	boolean re = false;
			try {
				imageUrls = new String[] {
							"http://image.zcool.com.cn/56/35/1303967876491.jpg",
							"http://image.zcool.com.cn/59/54/m_1303967870670.jpg",
						"http://image.zcool.com.cn/47/19/1280115949992.jpg" };

				re = true;
			} catch (Exception e) {
				e.printStackTrace();
				re = false;
			}
			return re;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// onPostExecute runs on the main thread, so rebuilding views here is allowed.
				initUI(context);
			}

		}
	}

}
