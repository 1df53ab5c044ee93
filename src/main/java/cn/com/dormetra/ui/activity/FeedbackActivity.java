/*
 * Collects a feedback text and up to five photos, submits them with device details, then uploads
 * the photos and, for ordinary feedback, a zipped log archive. In initViews, the grid's add cell
 * opens PickAndCropPhotoActivity. Its result appends a Uri to photoUris, the list shared with
 * PhotoGridAdapter, and a broadcast receiver removes Uris by position. The submit button runs on a
 * task queue: it checks the length, calls ApiClient.submitFeedback, and on success stores
 * feedbackId, may publish a finish event to the terminal in boxId, and shows a dialog that closes
 * the activity. The "boxid" intent extra sets the title, whether the immediate row is shown and
 * whether logs are uploaded.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.layout.ExtendGridView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.ApiClient;
import unnamed.AppHelper;
import unnamed.DefaultDisplayer;
import unnamed.DisplayCallback;
import unnamed.FileLogger;
import unnamed.ImageLoader;
import unnamed.ImageLoaderHolder;
import unnamed.MainThread;
import unnamed.NetworkUtils;
import unnamed.PhotoGridAdapter;
import unnamed.PrefsStore;
import unnamed.PushClient;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {

    /**
     * The text typed here becomes the feedback body; it is trimmed before sending, and its length
     * is checked with all whitespace removed.
     */
    EditText contentEdit;

    /**
     * Set from the "id" of a successful submit response; picture and log uploads run only when it
     * is non-null and are attached to this id.
     */
    String feedbackId;

    // 图片相关
    private ExtendGridView photoGrid;
    /**
     * Built in initViews and given the photoUris list through setPhotoUris, so changing that list
     * and then calling notifyDataSetChanged is how the grid gets refreshed.
     */
    private PhotoGridAdapter photoAdapter;
    // 用来记录已经选取的图片
    ArrayList<Uri> photoUris = new ArrayList<Uri>();

    // 设备ID
    String boxId = null;
    // 问题反馈
    private Button submitButton;
    // 立即(是否通知服务端问题已解决)
    CheckBox immediateCheck;
    // 立即边上的查看
    View toggleRow;

    @Override
    public int getLayoutResId() {
        return R.layout.feedback_activity;
    }

    @Override
    public void initViews() {
        contentEdit = (EditText) findViewById(R.id.feedback_content);
        submitButton = (Button) findViewById(R.id.fb_submit);
        toggleRow = findViewById(R.id.imagine_switch);
        immediateCheck = (CheckBox) findViewById(R.id.imagine);
        // Tapping anywhere on the row flips the checkbox, but only while the checkbox is enabled,
        // so a disabled checkbox keeps its state.
        toggleRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (immediateCheck.isEnabled()) {
                    immediateCheck.setChecked(!immediateCheck.isChecked());
                }
            }
        });

        // gridview相关
        photoGrid = (ExtendGridView) findViewById(R.id.photoGridView);

        // 图片gridview设置列数
        photoGrid.setNumColumns(5);
        // 点击已选图片之后的格子时，选择图片来源
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only cells at or past the end of photoUris open the source dialog. With 2
                // photos, position 2 gives 2 < 3 and shows it, while position 1 gives 2 < 2 and
                // does nothing.
                if (photoUris.size() < position + 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
                    builder.setTitle(R.string.feedback_add_photo_title);
                    // Item 0 is the camera entry, so i == 0 sets takePhoto, and any other choice
                    // picks from the library; cropping is turned off for both.
                    builder.setItems(new String[]{getString(R.string.image_from_camera), getString(R.string.image_from_library)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent i2 = new Intent(FeedbackActivity.this, PickAndCropPhotoActivity.class);
                            i2.putExtra("takePhoto", i == 0);
                            i2.putExtra("needCrop", false);
                            // Request code 1 is the only code onActivityResult accepts for
                            // appending a picked photo.
                            startActivityForResult(i2, 1);

                        }
                    });
                    builder.show();
                }
            }
        });
        // recycle the old adapter's bitmap if any
        if (photoAdapter != null) {
            // photoAdapter is null on the first call, so this only acts if initViews runs again on
            // the same instance. It frees the old adapter's bitmap before the adapter is replaced.
            if (photoAdapter.bitmap != null && !photoAdapter.bitmap.isRecycled()) {
                photoAdapter.bitmap.recycle();
            }
        }
        photoAdapter = new PhotoGridAdapter(this,
                photoGrid);
        // 开始反馈按钮
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The whole submit runs as a task on the queue named "submitFeedBackThread".
                // Because of that, the toasts and dialogs below are posted back with
                // runOnUiThread.
                MainThread.runInTaskQueue(
                        "submitFeedBackThread", new Runnable() {

                            @Override
                            public void run() {
                                // 通知服务端
                                String sendContent = contentEdit.getText().toString().trim();
                                // The length rule counts only non-whitespace characters, while
                                // sendContent keeps inner spaces. "  hello world " becomes
                                // "helloworld", 10 characters, which passes the minimum; anything
                                // over 1000 is rejected.
                                String content = sendContent.replaceAll("\\s", "");
                                // 判断用户输入是否合法
                                if (content.length() < 10) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(FeedbackActivity.this, "请至少输入10个字!", Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                                } else if (content.length() > 1000) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(FeedbackActivity.this, "最多输入1000个字!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // Model, system version, screen size, network type and IP are
                                    // gathered here. All of them except the network type go into
                                    // the submit call; the network type only appears in the log
                                    // line after it.
                                    String phoneModel = NetworkUtils.getDeviceModel();
                                    final String oss = NetworkUtils.getSystemVersion();
                                    int deviceHeight = NetworkUtils.getScreenHeight(FeedbackActivity.this);
                                    int deviceWidth = NetworkUtils.getScreenWidth(FeedbackActivity.this);
                                    String connectState = String.valueOf(NetworkUtils.getNetworkType(FeedbackActivity.this));
                                    String deviceIP = new NetworkUtils(FeedbackActivity.this).getIpAddress();

                                    activityHelper.showProgress(R.string.submiting_feedback);
                                    // The body sent is the trimmed text followed by labelled
                                    // nickname, real name and mobile fields, with
                                    // PrefsStore.getMobile called with "unknown" and true. boxId
                                    // is null for ordinary feedback.
                                    ApiClient.submitFeedback("android", deviceIP, phoneModel,
                                            sendContent + " 昵称:" + Contact.self.getNickname() + " 真名:" + Contact.self.getName() + " 手机:" + PrefsStore.getMobile("unknown", true), NetworkUtils.formatHeight(deviceHeight), NetworkUtils.formatWidth(deviceWidth), oss, boxId,
                                            new ApiClient.ResultCallback() {

                                                @Override
                                                public void onSuccess(JSONObject object) {
                                                    try {
                                                        activityHelper.sendMessage(
                                                                10001,
                                                                null);
                                                        // getString throws JSONException if the response has
                                                        // no "id". The catch only prints the trace, so no
                                                        // terminal event is published and no success dialog
                                                        // appears.
                                                        feedbackId = object
                                                                .getString("id");
                                                        // For terminal feedback only, the event carries the
                                                        // new feedback id, targets device "all" and passes
                                                        // the checkbox state as "immediately".
                                                        if (boxId != null) {
                                                            /*
                                                             * 发布"关闭工单信息"给终端
                                                             */
                                                            HashMap<String, Object> hashMap = new HashMap<String, Object>();
                                                            hashMap.put("feedid",
                                                                    feedbackId);
                                                            hashMap.put("device",
                                                                    "all");
                                                            hashMap.put(
                                                                    "immediately",
                                                                    immediateCheck
                                                                            .isChecked());
                                                            PushClient.publishEvent(
                                                                    boxId,
                                                                    "mx.feed.finish_problem",
                                                                    "any",
                                                                    hashMap);
                                                        }
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Tapping OK is the only path in this activity that
                                                                // finishes it after a submit.
                                                                new AlertDialog.Builder(FeedbackActivity.this)
                                                                        .setTitle("成功")
                                                                        .setMessage(R.string.feedback_submit_ok)
                                                                        .setPositiveButton(android.R.string.ok,
                                                                                new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                                        finish();
                                                                                    }
                                                                                }).show();
                                                            }
                                                        });

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(
                                                        int statusCode,
                                                        JSONObject errorResponse) {
                                                    // A failed submit only logs and shows a toast; the
                                                    // activity stays open with the text kept.
                                                    FileLogger.error("submit fail");
                                                    activityHelper.showToastRes(R.string.text_submit_fail);
                                                }
                                            });
                                    Log.d("FeedbackActivity", phoneModel + ";" + connectState + ":"
                                            + deviceWidth + ":" + deviceHeight + ";" + oss);
                                }
                                // Picture and log uploads are keyed by feedbackId, so they run
                                // only once a submit has stored an id.
                                if (feedbackId != null) {
                                    for (int i = 0; i < photoUris.size(); i++) {
                                        final Uri uri = photoUris.get(i);
                                        // Each photo gets its own cache file named by its index,
                                        // so the files in one loop do not overwrite each other.
                                        // For example, the second photo is written to
                                        // feedbackcompresspic1.jpg.
                                        final File f = new File(AppContext.getCacheDirPath(false) + "/"
                                                + "feedbackcompresspic" + i + ".jpg");
                                        try {
                                            // The stream is opened before loading and handed to
                                            // the callbacks, which own closing it. onSuccess
                                            // closes it after compressing; onFail and onCancel
                                            // close it through closeStream.
                                            final BufferedOutputStream bos = new BufferedOutputStream(
                                                    new FileOutputStream(f));
                                            if (f.exists()) {
                                                ImageLoaderHolder.getInstance().loadImage(uri.toString().trim(),
                                                        new ImageLoader.Builder()
                                                                .cacheInMemory()
                                                                .cacheOnDisk()
                                                                .considerExifParams()
                                                                .resetViewBeforeLoading()
                                                                .setCropToBounds()
                                                                .setRecycleAfterDisplay()
                                                                .setPostProcessor()
                                                                .setDisplayer(new DefaultDisplayer())
                                                                .build(), new DisplayCallback() {
                                                            @Override
                                                            public void onStart() {
                                                                FileLogger.info("feedback load pic start");
                                                            }

                                                            @Override
                                                            public void onFail() {
                                                                FileLogger.error("feedback load pic fail");
                                                                closeStream(bos);
                                                            }

                                                            @Override
                                                            public void onSuccess(Bitmap img) {
                                                                // The loaded bitmap is re-encoded as JPEG at quality
                                                                // 50 into the cache file, which shrinks the picture
                                                                // before upload.
                                                                img.compress(Bitmap.CompressFormat.JPEG,
                                                                        50,
                                                                        bos);
                                                                try {
                                                                    // Flushing and closing before uploadPicture puts the
                                                                    // whole JPEG on disk before the upload reads the
                                                                    // file by its path.
                                                                    bos.flush();
                                                                    bos.close();
                                                                    // 上传图片
                                                                    ApiClient.uploadPicture(f.getAbsolutePath(),
                                                                            feedbackId,
                                                                            new ApiClient.ResultCallback() {
                                                                                @Override
                                                                                public void onSuccess(JSONObject object) {
                                                                                    FileLogger.info("upload feedback pic succ");
                                                                                }

                                                                                @Override
                                                                                public void onFailure(int statusCode, JSONObject errorResponse) {
                                                                                    FileLogger.error("upload feedback pic fail");
                                                                                }
                                                                            });
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                    FileLogger.error(e.getMessage());
                                                                }
                                                            }

                                                            @Override
                                                            public void onCancel() {
                                                                FileLogger.info("feedback load pic cancel");
                                                                closeStream(bos);
                                                            }
                                                        });


                                            }
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    // 上传Zip日志
                                    if (boxId == null) {
                                        final File zipFile = FileLogger.exportLogs();
                                        if (zipFile == null) {
                                            FileLogger.error("zip logs failed.");
                                        } else {
                                            // The limit is 0x100000 = 1,048,576 bytes in dev or
                                            // test environments or when
                                            // PrefsStore.isInternalUpgrade is true, and 0xA0000 =
                                            // 655,360 bytes otherwise. It is passed to
                                            // uploadZipLog along with the archive.
                                            int uploadLengthLimit = 0x100000 /* 1M */;
                                            if (!(AppHelper.isDevOrTestEnv() || PrefsStore.isInternalUpgrade())) {
                                                uploadLengthLimit = 0xA0000 /* 640kb */;
                                            }
                                            ApiClient.uploadZipLog(
                                                    zipFile,
                                                    uploadLengthLimit,
                                                    feedbackId,
                                                    new ApiClient.ResultCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject object) {
                                                            FileLogger.info("upload feedback ziplog succ");
                                                        }

                                                        @Override
                                                        public void onFailure(int statusCode, JSONObject errorResponse) {
                                                            FileLogger.info("upload feedback ziplog fail. errorCode is " + statusCode + "json is " + errorResponse);
                                                        }
                                                    });
                                        }
                                    }
                                }
                            }
                        });
            }
        });

        photoGrid.setVisibility(View.VISIBLE);
        // 设置适配器
        photoGrid.setAdapter(photoAdapter);
        // The add cell is shown while fewer than five photos are picked; on first setup the list
        // is empty, so it is visible.
        photoAdapter
                .setAddButtonVisible(photoUris.size() < 5,
                        true);
        // The adapter is given this same list object, and later additions and removals are made on
        // it.
        photoAdapter.setPhotoUris(photoUris);
        IntentFilter filter = new IntentFilter();
        filter.addAction("key_photo_delete_action");
        // Listens for "key_photo_delete_action" broadcasts that carry a "position" extra. It is
        // registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(photoDeleteReceiver, filter);
        long id = getIntent().getLongExtra("boxid", -1);
        // A missing "boxid" extra defaults to -1, which gives a null boxId (ordinary feedback).
        // Any id of 0 or more is kept as its decimal string, so 42 becomes "42".
        boxId = id < 0 ? null : String.valueOf(id);

        if (id < 0) {
            getActionBar().setTitle("问题反馈");
            // Without a terminal, the immediate row is hidden, because the checkbox value is only
            // sent in the terminal event.
            toggleRow.setVisibility(View.GONE);     //hide this completely!
        } else {
            getActionBar().setTitle("会议终端问题反馈");
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registerReceiver call in initViews.
        unregisterReceiver(photoDeleteReceiver);
    }

    /**
     * Closes the stream and logs, rather than throws, any IOException, so the image callbacks can
     * call it without their own try block.
     */
    private static void closeStream(BufferedOutputStream bos) {
        try {
            bos.close();
        } catch (IOException e) {
            FileLogger.error(e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request code 1 are handled. The picked Uri comes in the
        // "uri" extra and is appended, so its grid position equals its list index.
        if (resultCode == Activity.RESULT_OK) {
            // IMPORTANT! update gridview to display the images
            if (requestCode == 1) {
                Bundle extras = data.getExtras();
                Uri uri = (Uri) extras.get("uri");
                photoUris.add(uri);
                // On reaching five photos the add cell is hidden, which keeps the count at the
                // limit set in initViews.
                if (photoUris.size() == 5) {
                    photoAdapter
                            .setAddButtonVisible(false, false);
                }
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    // 接收照片删除的广播
    BroadcastReceiver photoDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("key_photo_delete_action")) {
                int position = intent.getIntExtra("position", -1);
                // A position of -1 (the default) or one at or past the list size is ignored. After
                // a removal fewer than five photos remain, so the add cell is shown again;
                // deleting index 4 of five leaves four and brings it back.
                if (position != -1 && position < photoUris.size()) {
                    photoUris.remove(position);
                    photoAdapter.setAddButtonVisible(true, false);
                    // 删除照片后重新布局
                    photoAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
