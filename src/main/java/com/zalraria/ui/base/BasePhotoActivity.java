/*
 * Lets a subclass take a photo for an image view: getPhoto records the target view and size bounds
 * and starts SelectPicPopupWindow for a result. onActivityResult loads the returned image, shrinks
 * it to those bounds, saves it, shows it on the view and passes the saved path to selectedPicPath
 * for subclasses to override. Only one pending request is tracked at a time.
 */
package com.zalraria.ui.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalraria.ui.SelectPicPopupWindow;
import com.zalraria.utils.PictureUtils;

/**
 * 拍照Activity基类：经拍照窗口为图片按钮拍照，缩放保存后显示在按钮上并回调selectedPicPath
 */
public class BasePhotoActivity extends BaseActivity {
	/**
	 * Request code that onActivityResult checks to recognise this screen's photo result.
	 */
	private static final int REQUEST_TAKE_PHOTO = 0x3F01;
	private static final int DEFAULT_SIZE = 480;

	private ImageView photoView;
	private int photoWidth;
	private int photoHeight;

	public void getPhoto(ImageView view) {
		getPhoto(view, DEFAULT_SIZE, DEFAULT_SIZE);
	}

	/**
	 * 打开拍照窗口（SelectPicPopupWindow），照片缩放到不超过width x height
	 */
	public void getPhoto(ImageView view, int width, int height) {
		photoView = view;
		photoWidth = width;
		photoHeight = height;
		startActivityForResult(new Intent(this, SelectPicPopupWindow.class), REQUEST_TAKE_PHOTO);
	}

	/**
	 * 在按钮上显示图片文件
	 */
	public void setCurImage(ImageView view, String path) {
		Bitmap bitmap = PictureUtils.getSmallBitmap(path);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}

	/**
	 * 拍照完成后回调，path为保存的图片路径
	 */
	public void selectedPicPath(ImageButton view, String path) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SelectPicPopupWindow answers 1 with the photo's path
		if (requestCode != REQUEST_TAKE_PHOTO || resultCode != 1 || data == null || photoView == null) {
			return;
		}
		try {
			Bitmap bitmap = PictureUtils.getSmallBitmap(data.getStringExtra(SelectPicPopupWindow.PICTURE_PATH));
			if (bitmap == null) {
				return;
			}
			// Scale is capped at 1 so images only shrink; a 960x720 bitmap with 480x480 bounds
			// gives min(0.5, 0.67) = 0.5 and becomes 480x360.
			float scale = Math.min(1f, Math.min((float) photoWidth / bitmap.getWidth(), (float) photoHeight / bitmap.getHeight()));
			if (scale < 1f) {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
			}
			String path = PictureUtils.saveBitmap(bitmap);
			setCurImage(photoView, path);
			// Views that are not ImageButtons get null here, though the saved path is still
			// passed.
			selectedPicPath(photoView instanceof ImageButton ? (ImageButton) photoView : null, path);
		} catch (Exception e) {
			Toast.makeText(this, "图片出错啦！", Toast.LENGTH_SHORT).show();
		}
	}
}
