/* Stand-in for xUtils 3: dip / pixel conversion at the screen's density. */
package org.xutils.common.util;

import android.content.res.Resources;

public final class DensityUtil {
	public static int dip2px(float dpValue) {
		return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(float pxValue) {
		return (int) (pxValue / Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
