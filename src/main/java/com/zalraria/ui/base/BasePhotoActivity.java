package com.zalraria.ui.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalraria.utils.PictureUtils;

/**
 * 拍照Activity基类：为图片按钮拍照，缩放保存后显示在按钮上并回调selectedPicPath
 */
public class BasePhotoActivity extends BaseActivity {
	private static final int REQUEST_TAKE_PHOTO = 0x3F01;
	private static final int DEFAULT_SIZE = 480;

	private ImageView photoView;
	private int photoWidth;
	private int photoHeight;

	public void getPhoto(ImageView view) {
		getPhoto(view, DEFAULT_SIZE, DEFAULT_SIZE);
	}

	/**
	 * 调用相机拍照，照片缩放到不超过width x height
	 */
	public void getPhoto(ImageView view, int width, int height) {
		photoView = view;
		photoWidth = width;
		photoHeight = height;
		try {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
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
		if (requestCode != REQUEST_TAKE_PHOTO || resultCode != RESULT_OK || data == null || photoView == null) {
			return;
		}
		try {
			Bitmap bitmap = data.getParcelableExtra("data");
			Uri uri = data.getData();
			if (bitmap == null && uri != null) {
				bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
			}
			if (bitmap == null) {
				return;
			}
			float scale = Math.min(1f, Math.min((float) photoWidth / bitmap.getWidth(), (float) photoHeight / bitmap.getHeight()));
			if (scale < 1f) {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
			}
			String path = PictureUtils.saveBitmap(bitmap);
			setCurImage(photoView, path);
			selectedPicPath(photoView instanceof ImageButton ? (ImageButton) photoView : null, path);
		} catch (Exception e) {
			Toast.makeText(this, "图片出错啦！", Toast.LENGTH_SHORT).show();
		}
	}
}
