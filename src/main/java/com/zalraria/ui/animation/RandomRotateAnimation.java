/*
 * Shakes one randomly chosen icon every 3 seconds while the activity lives. start posts a
 * self-rescheduling Runnable on a Handler; each run picks an id, rocks that view and posts itself
 * again, stopping once the activity is finishing.
 */
package com.zalraria.ui.animation;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import java.util.Random;

/**
 * 首页图标晃动：start 后每隔一段时间随机选一个图标左右摆动一次，直到 Activity 结束。
 */
public class RandomRotateAnimation {

	/** 两次晃动的间隔（毫秒） */
	private static final int INTERVAL = 3000;

	private final Activity activity;
	private final View rootView;
	private final int[] viewIds;
	private final Random random = new Random();
	/**
	 * Bound to the constructing thread's Looper, so the animation runs there, typically on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	public RandomRotateAnimation(Activity activity, View rootView, int... viewIds) {
		this.activity = activity;
		this.rootView = rootView;
		this.viewIds = viewIds;
	}

	/**
	 * The first shake comes after one interval; each further call starts another independent
	 * chain.
	 */
	public void start() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Returning without reposting is the only way the chain ends.
				if (activity.isFinishing()) {
					return;
				}
				// viewIds must not be empty, since nextInt(0) throws; an id missing from rootView
				// just skips that round.
				View view = rootView.findViewById(viewIds[random.nextInt(viewIds.length)]);
				if (view != null) {
					// 以中心为轴在 -15° 到 15° 间来回摆动
					RotateAnimation rotate = new RotateAnimation(-15, 15, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					// Six passes of 100 ms each, about 600 ms per shake in total.
					rotate.setDuration(100);
					rotate.setRepeatCount(5);
					rotate.setRepeatMode(Animation.REVERSE);
					view.startAnimation(rotate);
				}
				handler.postDelayed(this, INTERVAL);
			}
		}, INTERVAL);
	}
}
