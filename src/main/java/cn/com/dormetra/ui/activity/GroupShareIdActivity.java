/*
 * Shows a chat group's share number and a QR code for joining it, and lets the user share, save or
 * copy them from a popup menu. initViews reads the group id from the intent, builds the popup,
 * registers a group-change listener and calls refreshGroupInfo, which fills up to four member
 * avatars and asks the server for the share id. Server replies come back as messages to onMessage.
 * A share id leads to a QR-code request, and a missing one leads to a create request whose reply
 * loops back to the same case. showQrCode turns the returned QR id into a bitmap. The share and
 * save handlers snapshot the drawn QR container, so they need the layout measured and the code
 * shown.
 */
package cn.com.dormetra.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.layout.RoundImageView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.f;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.BatchedNotifier;
import unnamed.FileLogger;
import unnamed.JsonUtil;
import unnamed.MainThread;
import unnamed.QrCodeUtil;
import unnamed.SharePlatform;
import unnamed.ViewUtils;

/**
 * @Description 显示群号和二维码界面
 */
public class GroupShareIdActivity extends BaseActivity {
  /**
   * Shown with its label only when the group has exactly two members, while avatarTypeThree and
   * labelTypeThree appear only for exactly three; see refreshGroupInfo.
   */
  RoundImageView avatarTypeTwo;
  RoundImageView avatarTypeThree;
  TextView labelTypeTwo;
  TextView labelTypeThree;
  TextView groupNameView;
  TextView shareIdView;
  ImageView qrImageView;
  ProgressBar progressBar;
  ViewGroup avatarContainer;
  /**
   * captureQrBitmap captures everything drawn in this view, not just qrBitmap, for sharing and
   * saving.
   */
  private ViewGroup qrContainer;
  /**
   * refreshGroupInfo fills these slots, owner first. Index i is bound to the view with id
   * avatarIds[i], so both arrays must keep the same length.
   */
  RoundImageView[] avatars = new RoundImageView[4];
  private String groupId;
  /**
   * Set only from the id field of the QR-generation reply; showQrCode does nothing while it is
   * null.
   */
  private String qrId; // 二维码里面包含的id
  private View menuView;
  private PopupWindow menuPopup;
  private View weixinButton;
  private View smsButton;
  private View saveButton;
  private View copyButton;

  /**
   * Rendered from qrUrl in showQrCode; the save handler treats a non-null value as proof that a
   * code was generated.
   */
  Bitmap qrBitmap;
  /**
   * Share number from the server; while it is empty or null, sharing and copying are refused with
   * a toast.
   */
  private String shareId;
  /**
   * Stays null until showQrCode runs with a qrId; the WEIXIN share refuses to run without it.
   */
  private String qrUrl;

  /**
   * Written by the two share handlers just before they build their ShareAction.
   */
  private SharePlatform selectedPlatform;

  static int[] avatarIds = {R.id.avatar1, R.id.avatar2, R.id.avatar3, R.id.avatar4};
  /**
   * Looked up once in initViews; groupListener compares change events against this exact instance
   * by reference.
   */
  ChatGroup group;
  /**
   * Title passed in the intent; after a matching group change the action bar shows name and member
   * count instead.
   */
  String actionBarTitle;

  @Override
  public int getLayoutResId() {
    return R.layout.group_share_id_view;
  }

  @Override
  public void initViews() {
    super.initViews();

    groupNameView = (TextView) findViewById(R.id.group_name);
    shareIdView = (TextView) findViewById(R.id.share_id);
    qrImageView = (ImageView) findViewById(R.id.dimension);

    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    avatarContainer = (ViewGroup) findViewById(R.id.avatar_container);
    for(int i = 0; i < avatars.length; i++) {
      avatars[i] = (RoundImageView) findViewById(avatarIds[i]);
      avatars[i].setRectRadius(2.0f);
    }
    avatarTypeTwo = (RoundImageView) findViewById(R.id.avatars_type_two);
    avatarTypeThree = (RoundImageView) findViewById(R.id.avatars_type_three);
    avatarTypeTwo.setRectRadius(2.0f);
    avatarTypeThree.setRectRadius(2.0f);
    labelTypeTwo = (TextView) findViewById(R.id.label_type_two);
    labelTypeThree = (TextView) findViewById(R.id.label_type_three);
    qrContainer = (ViewGroup) findViewById(R.id.qr_container);

    // The groupid extra drives everything that follows; refreshGroupInfo does nothing when it is
    // empty.
    Intent intent = getIntent();
    groupId = intent.getStringExtra("groupid");
    group = ChatGroup.findGroupById(groupId);
    actionBarTitle = intent.getStringExtra("actionBarTitle");
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setTitle(actionBarTitle);
    }

    // Inflated without a parent because it becomes the popup's content view rather than part of
    // the activity layout.
    menuView = getLayoutInflater().inflate(R.layout.group_menu_view, null);
    weixinButton = menuView.findViewById(R.id.weixin);
    smsButton = menuView.findViewById(R.id.sms);
    saveButton = menuView.findViewById(R.id.save);
    copyButton = menuView.findViewById(R.id.copy);

    menuPopup = new PopupWindow(this);
    // 120 dp converted by dpToPx; at density 2.0 this gives 240 px.
    menuPopup.setWidth(dpToPx(this, 120));
    menuPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    // An empty background, together with the focusable and outside-touchable settings, lets a
    // touch outside the popup or the back key dismiss it.
    BitmapDrawable background = new BitmapDrawable();
    menuPopup.setBackgroundDrawable(background);
    menuPopup.setFocusable(true);
    menuPopup.setTouchable(true);
    menuPopup.setOutsideTouchable(true);
    menuPopup.setContentView(menuView);

    // Registered here and removed in onDestroy; the listener only reacts to changes of the group
    // field.
    ChatGroup.addChangeListener(groupListener);
    refreshGroupInfo();
    FileLogger.info("进入到请求二维码");

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters groupListener so that later group changes no longer call into this finished
    // activity.
    ChatGroup.removeChangeListener(groupListener);
  }

  @Override
  public void initListeners(Activity activity) {
    super.initListeners(activity);

    weixinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        selectedPlatform = SharePlatform.WEIXIN;
        SharePlatform platform = selectedPlatform;
        ShareAction action = new ShareAction(GroupShareIdActivity.this);
        // The do-while(false) lets each failed check break out, skipping share() but still
        // reaching dismiss() below.
        do {
          // WEIXIN needs both shareId and qrUrl. The media image is a snapshot of qrContainer
          // taken at this moment, so the code must already be drawn.
          if (SharePlatform.WEIXIN.equals(platform)) {
            if (TextUtils.isEmpty(shareId) || TextUtils.isEmpty(qrUrl)) {
              ViewUtils.showToast("分享群号或二维码不存在，无法分享");
              break;
            }
            UMImage image = new UMImage(GroupShareIdActivity.this, captureQrBitmap());
            action.withTitle(PhoneCallApplication.shareTitle).withMedia(new UMImage(GroupShareIdActivity.this, captureQrBitmap()));
          }
          // Only the branch matching platform runs. SMS sends text built from the format string
          // with the user's name and the share id.
          if (SharePlatform.SMS.equals(platform)) {
            if (TextUtils.isEmpty(shareId)) {
              ViewUtils.showToast("分享群号不存在");
              break;
            }
            action.withText(String.format(PhoneCallApplication.smsShareFormat, Contact.self.getNameOrDefault(), shareId));
          }
          // shareListener receives the outcome and shows the success, error or cancel toast.
          action.setPlatform(platform)
              .setCallback(shareListener)
              .share();
        } while (false);
        menuPopup.dismiss();
      }
    });

    // Same flow as the WEIXIN handler but with platform SMS, so only the text branch applies.
    smsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        selectedPlatform = SharePlatform.SMS;
        SharePlatform platform = selectedPlatform;
        ShareAction action = new ShareAction(GroupShareIdActivity.this);
        do {
          if (SharePlatform.WEIXIN.equals(platform)) {
            if (TextUtils.isEmpty(shareId) || TextUtils.isEmpty(qrUrl)) {
              ViewUtils.showToast("分享群号或二维码不存在，无法分享");
              break;
            }
            UMImage image = new UMImage(GroupShareIdActivity.this, captureQrBitmap());
            action.withTitle(PhoneCallApplication.shareTitle).withMedia(new UMImage(GroupShareIdActivity.this, captureQrBitmap()));
          }
          if (SharePlatform.SMS.equals(platform)) {
            if (TextUtils.isEmpty(shareId)) {
              ViewUtils.showToast("分享群号不存在");
              break;
            }
            action.withText(String.format(PhoneCallApplication.smsShareFormat, Contact.self.getNameOrDefault(), shareId));
          }
          action.setPlatform(platform)
              .setCallback(shareListener)
              .share();
        } while (false);
        menuPopup.dismiss();
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A set qrBitmap shows that a code was generated, but the saved image is a fresh capture
        // of the whole qrContainer.
        if (qrBitmap != null) {
          // The destination joins the external storage root with the app files directory path. The
          // file name is the current time in milliseconds plus .jpg, such as 1234567890123.jpg.
          String path = Environment.getExternalStorageDirectory() + "/" + getApplicationContext().getFilesDir().getAbsolutePath();
          saveBitmap(captureQrBitmap(), path, "" + System.currentTimeMillis() + ".jpg", GroupShareIdActivity.this);
        } else {
          ViewUtils.showToast("生成二维码失败，无法保存");
        }
        menuPopup.dismiss();
      }
    });

    copyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (TextUtils.isEmpty(shareId)) {
          ViewUtils.showToast("群号不存在，复制失败");
        } else {
          // Copies the raw shareId, without the space that onMessage adds for display.
          ClipboardManager cm = (ClipboardManager) GroupShareIdActivity.this.getSystemService(
              GroupShareIdActivity.this.CLIPBOARD_SERVICE);
          // 将文本内容放到系统剪贴板里。
          cm.setText(String.valueOf(shareId));
          ViewUtils.showToast("已复制群号到剪切板");
        }
        menuPopup.dismiss();
      }
    });
  }

  /**
   * Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5
   * gives 5.0, which becomes 5.
   */
  private static int dpToPx(Context context, float dp) {
    float density = context.getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }

  /**
   * Rebuilds the avatar grid and the two- and three-member extras from a fresh lookup, then
   * requests the share id. Called from initViews and again from groupListener on each matching
   * change.
   */
  public void refreshGroupInfo() {
    if (!TextUtils.isEmpty(groupId)) {
      ChatGroup group = ChatGroup.findGroupById(groupId);
      groupNameView.setText(group.getDisplayName());
      // The owner takes slot 0 when present, then other members fill slots in set iteration order
      // until all four are used. For example, an owner with two other members fills slots 0 to 2
      // and hides slot 3.
      int numAvatars = 0;
      if (group.getOwner() != null) {
        bindAvatar(avatars[numAvatars], group.getOwner());
        numAvatars++;
      }
      for (Contact c1 : group.getMemberSet()) {
        if (numAvatars >= avatars.length) {
          break;
        }
        // Reference check so the owner is not drawn twice when the member set also contains them.
        if (c1 == group.getOwner()) {
          continue;
        }
        bindAvatar(avatars[numAvatars], c1);
        numAvatars++;
      }
      // INVISIBLE rather than GONE keeps the empty slots' space in the layout. bindAvatar makes
      // used slots visible again, so repeated refreshes with changing member counts stay
      // consistent.
      while (numAvatars < avatars.length) {
        avatars[numAvatars].setVisibility(View.INVISIBLE);
        numAvatars++;
      }
      avatarTypeTwo.setVisibility(group.getMemberCount() == 2 ? View.VISIBLE : View.GONE);
      labelTypeTwo.setVisibility(group.getMemberCount() == 2 ? View.VISIBLE : View.GONE);

      avatarTypeThree.setVisibility(group.getMemberCount() == 3 ? View.VISIBLE : View.GONE);
      labelTypeThree.setVisibility(group.getMemberCount() == 3 ? View.VISIBLE : View.GONE);
      FileLogger.info("群号:::", groupId);
      if (!TextUtils.isEmpty(groupId)) {
        // Both outcomes are posted through activityHelper with codes handled in onMessage, so UI
        // updates happen there rather than in this callback.
        ApiClient.getGroupShareId(groupId, new ApiClient.ApiCallback() {
          @Override
          public void onSuccess(JSONObject jsonObj) {
            activityHelper.sendMessage(20103, jsonObj);
            FileLogger.info("成功分享ID", jsonObj);
          }

          @Override
          public void onFailure(int code, JSONObject jsonObj) {
            activityHelper.sendMessage(20104, null);
            FileLogger.info("失败分享ID", jsonObj);
          }
        });
      }
    }
  }

  /**
   * Makes the slot visible before loading, undoing any earlier hide by refreshGroupInfo.
   */
  private static void bindAvatar(ImageView iv, Contact contact) {
    iv.setVisibility(View.VISIBLE);
    contact.showAvatar(false, iv);
  }

  @Override
  public void onMessage(Message message) {
    JSONObject obj;
    switch(message.what) {
      // Share-id reply. A non-empty share_id is displayed and used for the QR request; otherwise a
      // new share id is created, and that reply comes back to this same case.
      case 20103:
        obj = (JSONObject) message.obj;
        shareId = JsonUtil.getString(obj, "share_id", null);
        if (!TextUtils.isEmpty(shareId)) {
          StringBuffer share_id = new StringBuffer(shareId);
          // Inserts a space after the fifth character for display, so 123456789 becomes 12345
          // 6789; an id shorter than five characters makes insert throw.
          share_id.insert(5, " ");
          shareIdView.setText(share_id);
          // Parameters embedded in the QR target: platform, join action, group id and share id.
          JSONObject urlParameters = new JSONObject();
          try {
            urlParameters.put("plat", "mobile");
            urlParameters.put("type", "join");
            urlParameters.put("id", groupId);
            urlParameters.put("shareid", shareId);
          } catch (JSONException e) {
            e.printStackTrace();
            // Returning here skips both showQrCode and the QR request.
            return;
          }
          // On first load qrId is still null here, so nothing visible changes; the later reply in
          // case 20101 draws the code.
          showQrCode();
          FileLogger.info("网路请求requestDimension_genDimension");
          // Replies arrive as case 20101 on success and case 20102 on failure.
          ApiClient.genDimension(urlParameters, "7", "day", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
              activityHelper.sendMessage(20101, jsonObj);
            }

            @Override
            public void onFailure(int code, JSONObject jsonObj) {
              activityHelper.sendMessage(20102, null);
            }
          });

        } else {
          // Success posts 20103 again, so the new id goes through the display branch above;
          // another empty share_id would trigger yet another creation.
          ApiClient.createGroupShareId(groupId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
              activityHelper.sendMessage(20103, jsonObj);
            }

            @Override
            public void onFailure(int code, JSONObject jsonObj) {
              activityHelper.sendMessage(20104, null);
            }
          });
        }
        break;
      // Reached when either the fetch or the create request fails.
      case 20104:
        ViewUtils.showToast("获取群号失败");
        break;
      // QR reply: the id field becomes qrId, and showQrCode renders it.
      case 20101:
        obj = (JSONObject) message.obj;
        qrId = JsonUtil.getString(obj, "id", null);
        showQrCode();
        break;
      // QR failure shows a non-cancelable dialog whose OK button closes the activity.
      case 20102:
        new AlertDialog.Builder(this)
            .setMessage("生成二维码失败，请重试")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            })
            .show();
        break;
    }
  }

  /**
   * Hides the spinner, builds qrUrl from qrId and renders it into qrBitmap and the image view.
   * With qrId null it leaves everything unchanged.
   */
  private void showQrCode() {
    FileLogger.info("显示二维码");
    if (qrId != null) {
      progressBar.setVisibility(View.INVISIBLE);
      qrUrl = "http://www.qrshare.example/apps/?id=" + qrId;
      FileLogger.info("二维码地址：", qrUrl);
      qrBitmap = QrCodeUtil.createQrBitmap(qrUrl);

      qrImageView.setImageBitmap(qrBitmap);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.group_share_id, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for the menu item, otherwise whatever the superclass reports.
    boolean result = true;

    switch (item.getItemId()) {
      case R.id.action_menu:
        showMenu();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  /**
   * The gravity overload of showAsDropDown is newer platform API, and the annotation silences lint
   * for it. The popup opens under the action_menu view, shifted 16 dp left and aligned right.
   */
  @SuppressLint("NewApi")
  private void showMenu() {
    menuPopup.showAsDropDown(findViewById(R.id.action_menu), -dpToPx(this, 16),
        dpToPx(this, 0),
        Gravity.RIGHT);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    // The menu key is consumed here, and the popup opens on its first down event. All other keys
    // go to the superclass.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      if (event.getRepeatCount() == 0) {
        showMenu();
      }
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  /**
   * Draws qrContainer's current appearance into a new ARGB_8888 bitmap of its size. The view must
   * be laid out first, since createBitmap rejects a zero width or height.
   */
  private Bitmap captureQrBitmap() {
    Bitmap bm = Bitmap.createBitmap(qrContainer.getWidth(), qrContainer.getHeight(),
        Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bm);
    qrContainer.draw(c);
    return bm;
  }

  /**
   * Returns true only after the JPEG (quality 80) is written and the media scan is broadcast. Any
   * I/O error shows a toast and returns false. The finally block closes the stream again on every
   * path.
   */
  public boolean saveBitmap(Bitmap bm, String imgFileDir, String fileName, Context context) {
    // If the folder cannot be made, the FileOutputStream constructor throws FileNotFoundException,
    // and the method reports failure.
    File f = new File(imgFileDir);
    if (!f.exists()) {
      f.mkdirs();
    }
    File myCaptureFile = new File(imgFileDir, fileName);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(myCaptureFile);
      bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
      fos.flush();
      fos.close();
      //把文件插入到系统图库
      String imgAbsPath = myCaptureFile.getAbsolutePath();
      Intent intent = new Intent(
          Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      File file = new File(imgAbsPath);
      Uri uri = Uri.fromFile(file);
      intent.setData(uri);
      context.sendBroadcast(intent);
      Toast.makeText(GroupShareIdActivity.this, "保存图片成功", Toast.LENGTH_SHORT).show();
      return true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.flush();
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    Toast.makeText(GroupShareIdActivity.this, "保存图片失败", Toast.LENGTH_SHORT).show();
    return false;
  }

  /**
   * 分享的回调结果
   */
  private UMShareListener shareListener = new UMShareListener() {
    @Override
    public void onResult(SharePlatform platform) {
      f.c("plat", "platform" + platform);

      // Compares by enum name, so WEIXIN_FAVORITE gets a distinct collected toast while every
      // other platform gets the shared one.
      if (platform.name().equals("WEIXIN_FAVORITE")) {
        Toast.makeText(GroupShareIdActivity.this, platform + " 收藏成功啦",
            Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(GroupShareIdActivity.this, platform + " 分享成功啦",
            Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void onError(SharePlatform platform, Throwable t) {
      Toast.makeText(GroupShareIdActivity.this, platform + " 分享失败啦",
          Toast.LENGTH_SHORT).show();
      if (t != null) {
        f.c("throw", "throw:" + t.getMessage());
      }
    }

    @Override
    public void onCancel(SharePlatform platform) {
      Toast.makeText(GroupShareIdActivity.this, platform + " 分享取消了",
          Toast.LENGTH_SHORT).show();
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards the result to the share SDK instance for this activity, so a share that returned
    // through another app can complete.
    UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    f.c("result", "onActivityResult");
  }

  /**
   * Only prop values 121 and 122 for this exact group trigger work. That work is posted to the
   * main thread because it updates views.
   */
  BatchedNotifier.Listener<ChatGroup> groupListener = new BatchedNotifier.Listener<ChatGroup>() {
    @Override
    public void onChanged(ChatGroup object, int prop, Object[] extra) {
      if (object == group) {
        switch (prop) {
          case 121:
          case 122:
            MainThread.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                if (group != null) {
                  ActionBar actionBar = getActionBar();
                  FileLogger.info("actionBarTitle:" + actionBarTitle);
                  // The title is the name plus the member count, so a group named Team with 5
                  // members shows Team(5). The log line above prints the field's intent title, not
                  // this local.
                  String actionBarTitle = group.getDisplayName() + "(" + group.getMemberCount() + ")";
                  if (actionBar != null) {
                    actionBar.setTitle(actionBarTitle);
                  }
                  // Reloads avatars and issues a fresh share-id request, so every such change
                  // repeats the server calls.
                  refreshGroupInfo();
                }
              }
            });
        }
      }
    }
  };
}
