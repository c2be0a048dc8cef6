/*
 * Captures a handwritten signature for the trade held in the App's TradeInfo and uploads it.
 * onCreate asks for external-storage write permission on API levels above 22. initView then shows
 * the trade details, puts a PaintView under the tip text and wires the clear and OK buttons. OK
 * runs on a worker thread: it rejects signatures with too few or too many points or strokes, saves
 * the drawn bitmap through PictureUtils, and posts it as a multipart request with cmd "signature",
 * type and appFlowNo. On success it clears the App's TradeInfo, opens OrderActivity with the
 * voucher URL and finishes, while the back key is consumed so it does not close the screen.
 */
package com.zalraria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.Constants;
import com.zalraria.R;
import com.zalraria.model.TradeInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PictureUtils;
import com.zalraria.widget.paintview.PaintView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ElectronicSignatureActivity extends BaseActivity {

    /**
     * Request code for the storage permission request, matched again in doNext when the answer
     * arrives.
     */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1001;
    int mColorIndex;
    PaintView mView;
    TradeInfo tradeInfo;
    TextView tipText;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this call
        // comes ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electronic_signature);
        // Runtime permissions and checkSelfPermission exist only from API 23. canMakeSmores gates
        // the check so older devices skip it.
        if (canMakeSmores()) {
            CheckPermission();
        }
        // Runs without waiting for the permission answer, so the screen is built while the system
        // dialog may still be showing.
        this.initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private boolean canMakeSmores() {
        // True only for API 23 and above. For example, SDK 23 returns true and SDK 22 returns
        // false.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void CheckPermission() {
        // Asks only when the permission is not granted yet. The answer comes back through
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    @Override
    protected void initView() {
        super.initView();
        // finish() only schedules closing, so execution continues to the TradeInfo check and the
        // view setup below.
        if (!this.isLoginAndLoadConfig()) {
            finish();
        }
        this.tradeInfo = this.getApp().getTradeInfo();
        // Without a trade there is nothing to sign. The method returns before any view lookups use
        // tradeInfo.
        if (this.tradeInfo == null) {
            this.finish();
            return;
        }
        this.tipText = (TextView) this.findViewById(R.id.tipText);
        // The tip's layout params are read before the container is emptied, so the tip can be
        // re-added with the same placement.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.tipText.getLayoutParams();
        this.mView = new PaintView(this);
        FrameLayout containerLayout = (FrameLayout) this.findViewById(R.id.tablet_view);
        // The PaintView is added first and the tip second, so the tip draws over the drawing
        // surface.
        containerLayout.removeAllViewsInLayout();
        containerLayout.addView(this.mView);
        containerLayout.addView(this.tipText, params);
        // The tip hides when a stroke starts and shows again after the pad is cleared.
        this.mView.setPaintEvent(new PaintView.PaintEvent() {
            @Override
            public void paintStart() {
                tipText.setVisibility(View.GONE);
            }

            @Override
            public void paintClear() {
                tipText.setVisibility(View.VISIBLE);
            }
        });
        this.mView.requestFocus();
        this.tipText.bringToFront();

        ((TextView) this.findViewById(R.id.merchantName)).setText(this.tradeInfo.merchantName);
        ((TextView) this.findViewById(R.id.amount)).setText(this.tradeInfo.amount);
        ((TextView) this.findViewById(R.id.cardNo)).setText(this.tradeInfo.cardNo);
        ((TextView) this.findViewById(R.id.transDate)).setText(this.tradeInfo.dateTime);
        ((TextView) this.findViewById(R.id.refNo)).setText(this.tradeInfo.refNo);
        ((TextView) this.findViewById(R.id.text_status)).setText(this.tradeInfo.statusText);
        ((Button) this.findViewById(R.id.tablet_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mView.clear();
            }
        });
        // Declared final so the worker thread's UI callbacks can disable and re-enable it.
        final Button btnOk = (Button) this.findViewById(R.id.tablet_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // File saving and the upload run off the UI thread. Toasts and button changes are
                // posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            System.out.println("绘制点数：" + mView.getPaintCount());
                            System.out.println("绘制笔画：" + mView.getStrokeCount());
                            // Accepted range is 40–500 points and 4–50 strokes, bounds included.
                            // For example, 30 points with 5 strokes fails here, and the button is
                            // still enabled.
                            if (mView.getPaintCount() < 40 || mView.getStrokeCount() < 4) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ElectronicSignatureActivity.this, "请使用正楷签字，清晰可辨认", Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            // For example, 520 points, or 60 strokes with any point count, is
                            // rejected as too complex.
                            if (mView.getPaintCount() > 500 || mView.getStrokeCount() > 50) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ElectronicSignatureActivity.this, "签名过于复杂，请使用正楷签字，清晰可辨认", Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            DialogUtils.showProgressDialog(ElectronicSignatureActivity.this, "正在打包电子签名，请稍后...");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Disables OK so a second tap cannot start another upload
                                    // while this one is running. Every failure path below enables
                                    // it again.
                                    btnOk.setEnabled(false);
                                }
                            });
                            Bitmap bt = mView.getCachebBitmap();
                            System.out.println("图片大小：" + bt.getByteCount());
                            // The bitmap is written to a file, and the returned path is what gets
                            // uploaded as the "pic" part.
                            String saveFileName = PictureUtils.saveBitmap(bt);

                            DialogUtils.showProgressDialog(ElectronicSignatureActivity.this, "正在上传电子签名，请稍后...");
                            final String appflowNo = tradeInfo.appFlowNo;
                            Map<String, String> textMap = new HashMap<String, String>();
                            textMap.put("cmd", "signature");
                            textMap.put("type", tradeInfo.chType);
                            textMap.put("appFlowNo", appflowNo);

                            //定义数据文件的map对象
                            Map<String, File> fileMap = new HashMap<String, File>();
                            fileMap.put("pic", new File(saveFileName));
                            // Blocks until the multipart post returns. A null or empty body is
                            // treated as a failed upload.
                            String response = HttpUtils.post(App.instance.getRequestUrl().webappUrl(), textMap, fileMap);
                            DialogUtils.hideProgressDialog(ElectronicSignatureActivity.this);
                            if (response == null || response.equals("")) {
                                DialogUtils.hideProgressDialog(ElectronicSignatureActivity.this);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnOk.setEnabled(true);
                                        Toast.makeText(ElectronicSignatureActivity.this, "签名上送失败,请重新上传", Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A missing success or message key throws here and ends in the
                                // inner catch, which re-enables OK and shows the failure toast.
                                final boolean success = jsonObject.getBoolean("success");
                                final String message = jsonObject.getString("message");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnOk.setEnabled(true);
                                        if (success) {
                                            finish();
                                            // This clears only the App's reference. this.tradeInfo
                                            // still holds the trade, so chType and canWithdraw
                                            // below read from it.
                                            getApp().setTradeInfo(null);
                                            String voucherUrl = Constants.getVoucherUrl(appflowNo, tradeInfo.chType);
                                            // The intent is started from the App's current
                                            // activity because this activity has already been told
                                            // to finish.
                                            Intent intent = new Intent(getApp().getCurrentActivity(), OrderActivity.class);
                                            intent.putExtra("orderUrl", voucherUrl);
                                            intent.putExtra("chType", tradeInfo.chType);
                                            intent.putExtra("canWithdraw", tradeInfo.canWithdraw);
                                            getApp().getCurrentActivity().startActivity(intent);
                                            TradeProcessDialog.dismissDialog();
                                        } else {
                                            Toast.makeText(ElectronicSignatureActivity.this, "签名上送失败,请重新上传", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                DialogUtils.hideProgressDialog(ElectronicSignatureActivity.this);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnOk.setEnabled(true);
                                        Toast.makeText(ElectronicSignatureActivity.this, "签名上送失败,请重新上传", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            DialogUtils.hideProgressDialog(ElectronicSignatureActivity.this);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnOk.setEnabled(true);
                                    Toast.makeText(ElectronicSignatureActivity.this, "签名上送失败,请重新上传", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    @Override

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key on press so it does not finish the screen. All other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
