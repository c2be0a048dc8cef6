/*
 * Shows a QR code for the "SiteUrl" intent extra, sized to the screen width less 100 pixels.
 * initView measures the display, and createQRImage encodes the text with ZXing into a
 * black-and-white bitmap that goes into the injected image view. addLogo can overlay a centred
 * logo, but initView passes no logo, so the plain code is shown. A WriterException leaves the
 * image view with a null bitmap.
 */
package com.zalraria.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;

import java.util.Hashtable;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class QRcodeImgActivity extends BaseActivity {

	@ViewInject(R.id.qrcode)
	ImageView imageView;
	@Event(R.id.btn_back)
	private void onBackButtonClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcodeimg);

		x.view().inject(this);

		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		Bitmap mBitmap = null;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Square image: a 720-pixel-wide display, for example, gives a 620 by 620 bitmap.
		mBitmap = createQRImage(getIntent().getStringExtra("SiteUrl"), dm.widthPixels - 100, dm.widthPixels - 100, null);
		imageView.setImageBitmap(mBitmap);
	}

	/**
	 * Returns null for a missing or zero-sized code, and the code itself for a missing or
	 * zero-sized logo; otherwise returns a new bitmap with the logo drawn over its middle.
	 */
	private static Bitmap addLogo(Bitmap src, Bitmap logo) {
		if (src == null) {
			return null;
		}

		if (logo == null) {
			return src;
		}

		// 获取图片的宽高
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int logoWidth = logo.getWidth();
		int logoHeight = logo.getHeight();

		if (srcWidth == 0 || srcHeight == 0) {
			return null;
		}

		if (logoWidth == 0 || logoHeight == 0) {
			return src;
		}

		// logo大小为二维码整体宽度的1/7
		float scaleFactor = srcWidth * 1.0f / 7 / logoWidth;
		Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(src, 0, 0, null);
			// Scaling about the centre before drawing the logo at centred unscaled coordinates
			// keeps it centred. A 620-pixel code and a 100-pixel logo give a factor of 620/7/100 ≈
			// 0.886, so the logo ends up about 89 pixels wide.
			canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
			canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		} catch (Exception e) {
			bitmap = null;
			e.getStackTrace();
		}

		return bitmap;
	}

	private static Bitmap createQRImage(String url, final int width, final int height, Bitmap logoBitmap) {
		Bitmap bitmap = null;
		try {
			com.google.zxing.qrcode.QRCodeWriter writer = new com.google.zxing.qrcode.QRCodeWriter();
			// This first matrix only feeds the size printout; it is replaced below by one encoded
			// with the UTF-8 character-set hint.
			BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, width, height);
			System.out.println("w:" + matrix.getWidth() + "h:" + matrix.getHeight());

			// 二维矩阵转为一维像素数组,也就是一直横着排了
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

			matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hst);

			// Row-major ARGB buffer where module (x, y) maps to index y * width + x, e.g. (3, 2)
			// at width 620 is 1243; set modules become opaque black, the rest opaque white.
			int[] pixels = new int[width * height];

			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {

					if (matrix.get(x, y)) {
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			// The logo overlay is applied only when a logo bitmap is passed in.
			if (logoBitmap != null) {
				bitmap = addLogo(bitmap, logoBitmap);
			}
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
