/*
 * Generates a QR code for a link built from the app's organ id and the signed-in user's merchant
 * number, draws the launcher icon in its centre, and shows it in the screen's image view. initView
 * makes the bitmap and keeps it in the static imgQRimage. The save button later writes that bitmap
 * as a JPEG into a folder on external storage, registers it with the system gallery and asks for a
 * media scan. On API level 23 and above, creation also checks write-storage permission and
 * requests it when it is missing.
 */
package com.zalraria.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ScanCodePaymentActivity extends BaseActivity {
    private static String lastResponseOrderId;
    /**
     * Bitmap shown on screen and written out by the save button; being static, it is shared by
     * every instance and holds its value until the next initView replaces it.
     */
    static Bitmap imgQRimage;
    @ViewInject(R.id.img_qr_pic)
    private ImageView imgQrPic;
    public static final int CAMERA_REQUEST_CODE = 1001;

    @Event(R.id.btn_back)
    private void onBackButtonClick(View view) {
        finish();
    }

    /**
     * Returns null when qrBitmap is null, has a zero side or drawing throws; returns qrBitmap
     * itself when the logo is null or has a zero side; otherwise returns a new ARGB_8888 copy with
     * the logo drawn on top.
     */
    private static Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBitmap) {
        int qrBitmapWidth = 0;
        int qrBitmapHeight = 0;
        int logoBitmapWidth = 0;
        int logoBitmapHeight = 0;
        Bitmap retBitmap = null;
        try {
            if (qrBitmap != null) {

                if (logoBitmap == null) {
                    return qrBitmap;
                }

                qrBitmapWidth = qrBitmap.getWidth();
                qrBitmapHeight = qrBitmap.getHeight();
                logoBitmapWidth = logoBitmap.getWidth();
                logoBitmapHeight = logoBitmap.getHeight();

                if (qrBitmapWidth == 0 || qrBitmapHeight == 0) {
                    return null;
                }
                if (logoBitmapWidth == 0 || logoBitmapHeight == 0) {
                    return qrBitmap;
                }

                float ratio;
                // Scale that makes the logo one seventh of the QR width: a 700 px code and a 192
                // px icon give 700 / 7 / 192 ≈ 0.52, so the icon ends up about 100 px wide.
                ratio = qrBitmapWidth * 1.0F / 7.0F / logoBitmapWidth;

                retBitmap = Bitmap.createBitmap(qrBitmapWidth,
                        qrBitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(retBitmap);
                // The code is drawn before the scale is applied, so it keeps its full size; only
                // the logo drawn afterwards is shrunk.
                canvas.drawBitmap(qrBitmap, 0, 0, null);
                // Scaling around the centre keeps the logo centred: it is placed at the unscaled
                // centre, e.g. (700 - 192) / 2 = 254, and the scale pulls every side in toward the
                // middle.
                canvas.scale(ratio, ratio, qrBitmapWidth / 2, qrBitmapHeight / 2);
                canvas.drawBitmap(logoBitmap, (qrBitmapWidth - logoBitmapWidth) / 2, (qrBitmapHeight - logoBitmapHeight) / 2, null);
                canvas.save(Canvas.ALL_SAVE_FLAG);
                canvas.restore();

            }

        } catch (Exception e) {
            retBitmap = null;
            e.getStackTrace();
        }

        return retBitmap;

    }

    public static Bitmap getbmpLogo(BaseActivity baseActivity) {
        return BitmapFactory.decodeResource(baseActivity.getResources(),R.drawable.ic_launcher);
    }

    /**
     * Returns null when encoding throws WriterException; a null logoBitmap skips the overlay.
     */
    private static Bitmap createQRImage(String url, final int width, final int height, Bitmap logoBitmap) {
        try {

            BitMatrix temp = new com.google.zxing.qrcode.QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height);
            System.out.println("w:" + temp.getWidth() + "h:" + temp.getHeight());

            Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); //设置字符编码
            hst.put(EncodeHintType.MARGIN, 0); //设置二维码边的空度，非负数

            //参数顺序分别为：编码内容，编码类型，生成图片宽度，生成图片高度，设置参数
            BitMatrix bitMatrix = new com.google.zxing.qrcode.QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hst);
            int[] rec = bitMatrix.getEnclosingRectangle(); //返回包含第一个非 白点 的rect中的最小整数位置
            int resWidth = rec[2] + 1;
            int resHeight = rec[3] + 1;

            BitMatrix resMatrix = new BitMatrix(resWidth, resHeight); //生成内存二维码
            resMatrix.clear(); //这里开始二维码画图操作
            for (int i = 0; i < resWidth; i++) //逐行画点
            {
                for (int j = 0; j < resHeight; j++) {
                    if (bitMatrix.get(i + rec[0], j + rec[1])) { //看原本的内存二维码在该位置有否点信息，有的话画一个黑色矩形块
                        resMatrix.set(i, j);
                    }
                }
            }

            // The screen bitmap is filled from the full-size bitMatrix, one ARGB int per pixel in
            // row-major order, so in a 300 px wide code the point (5, 2) lands at index 2 * 300 +
            // 5 = 605.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) { //如果该位置需要画二维码点的话，染成黑色
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff; //否则，染成白色
                    }
                }
            }
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);


            if (logoBitmap != null) {
                // If the overlay fails, addLogo returns null, so the result becomes null too.
                Bitmap addLogoBitmap = addLogo(result, logoBitmap);
                result = addLogoBitmap;
            }

            return result;
        } catch (WriterException wx) {
            wx.printStackTrace();
        }
        return null;
    }

    @Override
    protected void initView() {
        super.initView();


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The payload ends with the organ id and the merchant number joined by a hyphen;
        // App.instance must already hold user info at this point.
        String fullLink = "http://qr.merchant.example:18080/appweb/scancode/" + App.instance.getAppOrganId() + "-" + App.instance.getUserInfo().getMerchantNo();
        // Side length is half the screen width minus 30 px: a 1080 px wide screen gives 540 - 30 =
        // 510 px square.
        imgQRimage = createQRImage(fullLink, dm.widthPixels/2-30, dm.widthPixels/2-30,getbmpLogo(this));
        imgQrPic.setImageBitmap(imgQRimage);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scancodepay);
        // Injection must come before initView, which uses the injected imgQrPic.
        x.view().inject(this);
        initView();
        // canMakeSmores is true only above API level 22, the first level where checkSelfPermission
        // and requestPermissions exist.
        if (canMakeSmores()) {
            CheckPermission();
        }
    }

    private boolean canMakeSmores() {
        return (Build.VERSION.SDK_INT > 22);
    }

    /**
     * 申请权限
     */
    public void CheckPermission() {
        int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult tagged with CAMERA_REQUEST_CODE,
            // the code doNext matches on.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        // an interrupted permission request delivers an empty result array
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }


    @Event(R.id.btn_safe)
    private void onbtn_safeClick(View view) {
        saveImageToGallery(this, imgQRimage);
    }

    public void saveImageToGallery(Context context, Bitmap bmp) {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), "zalraria");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // Each save gets a new name taken from the current time in milliseconds.
        String fileName =  System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(ScanCodePaymentActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(ScanCodePaymentActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // 其次把文件插入到系统图库
        try {
            // Registers the written file with the MediaStore, using the file name as title; an
            // unreadable file throws FileNotFoundException, which ends the save with the failure
            // toast.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(ScanCodePaymentActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getPath()))));
        // Write and insert failures return early, so this message appears only after a save.
        Toast.makeText(ScanCodePaymentActivity.this, "图片已保存到相册", Toast.LENGTH_SHORT).show();
    }
}
