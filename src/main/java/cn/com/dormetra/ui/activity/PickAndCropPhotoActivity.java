/*
 * Gets an image from the camera or the gallery, optionally crops it square with the system crop
 * action, and returns its Uri under "uri" on the launching intent. Intent extras choose the size
 * ("width"/"height", default 1024), the source ("takePhoto"), the target ("saveUri") and whether
 * to crop ("needCrop", default true). Request code 1 is the gallery pick and 2 is the camera
 * capture, and both lead to 3, the crop, through onActivityResult.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import cn.com.dormetra.R;

import java.io.File;

import unnamed.ActivityHelper;
import unnamed.ServerEnvironment;
import unnamed.ViewUtils;

public class PickAndCropPhotoActivity extends Activity {
    private int outputWidth;
    private int outputHeight;
    private boolean takePhoto;
    private Uri tempUri;
    private Uri saveUri;
    private boolean needCrop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        outputWidth = intent.getIntExtra("width", 1024);
        outputHeight = intent.getIntExtra("height", 1024);
        takePhoto = intent.getBooleanExtra("takePhoto", false);
        saveUri = intent.getParcelableExtra("saveUri");
        needCrop = intent.getBooleanExtra("needCrop", true);
        // The external cache is needed when no saveUri is given, or when a captured photo needs a
        // temporary file before cropping. For example, takePhoto=true, needCrop=false with a
        // saveUri needs no cache, because the camera writes straight to saveUri.
        if ((saveUri == null || (takePhoto && needCrop)) && getExternalCacheDir() == null) {
            ViewUtils.showToastRes(R.string.no_sdcard);
            finish();
            return;
        }
        if (takePhoto) {
            // Without cropping, the camera output is already the final file, so it goes directly
            // to saveUri.
            if (!needCrop && saveUri != null) {
                tempUri = saveUri;
            } else {
                String imgPath = getExternalCacheDir().getAbsolutePath() + "/_temp_take_photo_.jpg";
                File imgFile = new File(imgPath);
                tempUri = Uri.fromFile(imgFile);
            }
        }
        // Default crop target in the external cache, used when the caller gives no saveUri.
        if (saveUri == null) {
            String imgPath = getExternalCacheDir().getAbsolutePath() + "/_temp_pick_and_crop_photo_.jpg";
            File imgFile = new File(imgPath);
            saveUri = Uri.fromFile(imgFile);
        }
        // On recreation the Uris are rebuilt from the intent, but the pick or capture is not
        // launched again. The pending result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        if (takePhoto) {
            String status = Environment.getExternalStorageState();
            // 判断是否有SD卡
            if (status.equals(Environment.MEDIA_MOUNTED)) {
                Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                startActivityForResult(takeIntent, 2);
            } else {
                ViewUtils.showToastRes(R.string.no_sdcard);
                finish();
            }
        } else {
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ActivityHelper resume and pause hooks run only when the server environment is named
        // "public".
        if ("public".equals(ServerEnvironment.getEnvName())) {
            ActivityHelper.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ("public".equals(ServerEnvironment.getEnvName())) {
            ActivityHelper.onPause(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed step finishes the activity without setting a result, so the caller
        // gets the default RESULT_CANCELED.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        switch (requestCode) {
            case 1:
                // The gallery returns its Uri in the result intent, while the camera wrote to
                // tempUri, which the next case uses.
                cropPhoto(data.getData());// 裁剪图片
                break;

            case 2:
                cropPhoto(tempUri);
                break;
            case 3:
                // The crop step wrote its output to saveUri, which is returned to the caller.
                if (saveUri != null) {
                    Intent intent = getIntent();
                    intent.putExtra("uri", saveUri);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void cropPhoto(Uri uri) {
        // With a null source, only a toast is shown, and the method returns without finishing or
        // setting a result.
        if (uri == null) {
            ViewUtils.showToastRes(R.string.need_pick_photo);
            return;
        }
        if (needCrop) {
            Intent intent = new Intent();
            intent.setAction("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            // Requests a 1:1 crop box scaled to outputWidth x outputHeight. "return-data" is
            // false, so the cropper writes to saveUri instead of returning a bitmap.
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1); // 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", outputWidth); // 输出图片大小
            intent.putExtra("outputY", outputHeight);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
            startActivityForResult(intent, 3);
        } else {
            // Without cropping, the source Uri is returned as it is. For a camera photo that is
            // tempUri, which equals saveUri when the caller supplied one.
            Intent intent = getIntent();
            intent.putExtra("uri", uri);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity with no result, and the key event is still passed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
