/*
 * Popup-style screen that lets the user take a photo with the camera app or pick one from the
 * gallery, then hands back a file path. For a photo it builds a timestamped path under external
 * storage, keeps it in the static TEMP_FILE and in saved instance state, and tells the camera to
 * write there. For a pick it decodes the chosen image and saves it to a new timestamped path. On
 * success the path goes into the launching intent under PICTURE_PATH with result code 1 and the
 * screen finishes; a touch outside the popup also finishes it.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.PictureUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SelectPicPopupWindow 拍照和选择图片的框框
 */
public class SelectPicPopupWindow extends BaseActivity implements View.OnClickListener {

	private Button btn_take_photo, btn_pick_photo, btn_cancel;
	private LinearLayout layout;
	/**
	 * The launching intent, reused as the result intent.
	 */
	private Intent intent;
	
	// 拍照
	private static final int CAPTURE_PICTURE_REQUEST_CODE = 1;
	private static final int PHOTO_SELECTOR_REQUEST_CODE = 2;
	public static final String PICTURE_PATH = "photo_path";
	/**
	 * Path the camera was told to write to; it is restored from saved state because this screen
	 * can be recreated while the camera app is in front.
	 */
	private static String TEMP_FILE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.getString(PICTURE_PATH) != null) {
			TEMP_FILE = savedInstanceState.getString(PICTURE_PATH);
		}
		setContentView(R.layout.activity_photo_options);
		initView();
	}
	
	public String buildFileName()
	{
		Date d = new Date();
		// The name has one-second resolution, so two names built within the same second are equal
		// and the later file overwrites the earlier one.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String sdcardPath = Environment.getExternalStorageDirectory() + "/";
		String filePath = sdcardPath + "zalraria/photo/";
		File folder = new File(filePath);
		// mkdirs creates zalraria/photo and any missing parents; its result is not checked.
		folder.mkdirs();
		String fileName = sdf.format(d);
		return filePath + fileName + ".jpg";
	}

	@Override
	protected void initView() {
		super.initView();
		if(!isLoginAndLoadConfig()){
			finish();
		}
		intent = getIntent();
		btn_take_photo = (Button) this.findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) this.findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);
		// 添加选择窗口范围监听可以优先获取触点，即不再执行onTouchEvent()函数，点击其他地方时执行onTouchEvent()函数销毁Activity
		layout = (LinearLayout) findViewById(R.id.pop_layout);
		// A click inside the popup is consumed here and only shows a hint, so it never reaches
		// onTouchEvent and does not close the screen.
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口", Toast.LENGTH_SHORT).show();
			}
		});
		// 设置按钮监听
		btn_cancel.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_take_photo.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		// Only a successful capture or pick closes the window; a cancelled camera or gallery leaves
		// it open.
		if(resultCode == Activity.RESULT_OK)
		{
			switch(requestCode)
			{
			case CAPTURE_PICTURE_REQUEST_CODE:
				// Depends on TEMP_FILE being set in onClick or restored in onCreate; if the camera
				// wrote nothing, no result is set but the screen still finishes.
				File tempFile = new File(TEMP_FILE);
				if(tempFile.exists())
				{
					String imgPath = tempFile.getPath();
					Bundle bundle = new Bundle();
					bundle.putString(PICTURE_PATH, imgPath);
					intent.putExtras(bundle);
					// The result code is 1, not Activity.RESULT_OK (-1), so callers must test for
					// 1.
					setResult(1, intent);
				}
				break;
			case PHOTO_SELECTOR_REQUEST_CODE:
				// The picked picture is saved to a file of its own, so the caller gets a path as
				// from the camera.
				try {
					// A null data intent, an unreadable stream or a failed save throws and is
					// caught here, and the screen then finishes without a result.
					String imgPath = PictureUtils.saveBitmap(BitmapFactory.decodeStream(
							getContentResolver().openInputStream(data.getData())), buildFileName());
					if (imgPath != null) {
						intent.putExtra(PICTURE_PATH, imgPath);
						setResult(1, intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
            try {
                // 拍照
            	// 拍照之前给当前路径命名
            	TEMP_FILE = buildFileName();
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera writes the full image to this file instead of
                // returning it in the result intent.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(TEMP_FILE)));
                startActivityForResult(captureIntent, CAPTURE_PICTURE_REQUEST_CODE);
            } catch (Exception e) {
            	e.printStackTrace();
            }
			break;
		case R.id.btn_pick_photo:
			// 从相册选择
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PHOTO_SELECTOR_REQUEST_CODE);
			break;
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/** 触屏监听 */
	public boolean onTouchEvent(MotionEvent event) {
		// finish方法来销毁窗口
		finish();
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved even when null; onCreate then skips the missing value.
		outState.putString(PICTURE_PATH, TEMP_FILE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
