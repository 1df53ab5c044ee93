/*
 * Shows and edits the signed-in user's profile, held in Contact.self. Each row opens a dialog or
 * another screen. The text fields share EditFieldListener, which sends the new value with
 * ApiClient.sendContactInfo and, on success, updates Contact.self, the row label and the
 * ChatDatabase copy on the UI thread. The avatar follows a fixed order: PickAndCropPhotoActivity
 * writes the raw file at photoUri, processAvatar scales it into full and small files, uploadAvatar
 * sends both, and applyAvatar sets the photo on the contact and deletes the raw file. Progress and
 * results are reported through activityHelper messages.
 */
package cn.com.dormetra.ui.activity;

import cn.com.dormetra.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.Contact;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.BitmapUtils2;
import unnamed.PrefsStore;
import unnamed.ProgressHandler;
import unnamed.ViewUtils;

public class MyInfoActivity extends BaseActivity {
    private TextView accountText = null;
    private TextView emailText = null;
    private TextView genderText = null;
    private ImageView avatarView = null;
    private TextView nicknameText = null;
    private TextView nameText = null;
    private TextView signText = null;
    private TextView regionText = null;
    /**
     * Points at the raw avatar file from initViews onward; the picker is told to write there and
     * onActivityResult decodes from there.
     */
    Uri photoUri = null;

    static boolean isValidEmail(String text) {
        Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        return pattern.matcher(text).matches();
    }

    /**
     * The three avatar files share the app cache directory: raw holds the picked image, and full
     * and small hold the scaled copies that are uploaded.
     */
    private static String getFullAvatarPath() {
        return AppContext.getCacheDirPath(false) + "/full_avatar.jpg";
    }

    public static String getSmallAvatarPath() {
        return AppContext.getCacheDirPath(false) + "/small_avatar.jpg";
    }

    public static String getRawAvatarPath() {
        return AppContext.getCacheDirPath(false) + "/raw_avatar.jpg";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing. Request code 1 is the one
        // used by photoSourceListener.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    processAvatar();
                    // processAvatar has to finish first, because the upload reads the full and
                    // small files it writes.
                    uploadAvatar(this.activityHelper, new Runnable() {
                        public final void run() {
                            // The raw file is decoded before applyAvatar deletes it; swapping
                            // these two steps would leave nothing to decode.
                            Bitmap bitmap = BitmapUtils2.decodeFile(MyInfoActivity.this.photoUri.getPath());
                            MyInfoActivity.this.avatarView.setImageBitmap(bitmap);
                            MyInfoActivity.applyAvatar();
                        }
                    });
                    break;
            }
        }
    }

    public static void processAvatar() {
        // Both sizes come from one decoded bitmap: 512x512 for the full file and 64x64 for the
        // small one.
        Bitmap bitmap = BitmapUtils2.decodeFile(getRawAvatarPath());
        BitmapUtils2.saveBitmap(BitmapUtils2.scale(bitmap, 512, 512), getFullAvatarPath());
        BitmapUtils2.saveBitmap(BitmapUtils2.scale(bitmap, 64, 64), getSmallAvatarPath());
    }

    public static void applyAvatar() {
        File avatarFile = new File(getRawAvatarPath());
        // The contact photo is set from the raw file before that file is deleted on the next line.
        Contact.self.setPhotoFromUri(Uri.fromFile(avatarFile));
        new File(getRawAvatarPath()).delete();
    }

    /**
     * Uploads the full image first and the small one only after it succeeds. onUploaded is
     * posted only when both succeed. Either failure just dismisses the progress, and the raw file
     * stays on disk.
     */
    public static void uploadAvatar(final ProgressHandler progressHandler, final Runnable onUploaded) {
        progressHandler.showProgressRes(R.string.my_info_uploading_avatar);
        // The boolean selects which image is sent: true with the full path here, false with the
        // small path in the nested call.
        ApiClient.uploadImage(true, getFullAvatarPath(), new ApiClient.ApiCallback() {
            public final void onSuccess(JSONObject result) {
                ApiClient.uploadImage(false, MyInfoActivity.getSmallAvatarPath(), new ApiClient.ApiCallback() {
                    public final void onSuccess(JSONObject reply) {
                        progressHandler.postMessage(10005, onUploaded);
                        progressHandler.postMessage(10001, null);
                    }

                    public final void onFailure(int statusCode, JSONObject reply) {
                        progressHandler.dismissProgressRes(R.string.my_info_upload_avatar_failed);
                    }
                });
            }

            public final void onFailure(int statusCode, JSONObject result) {
                progressHandler.dismissProgressRes(R.string.my_info_upload_avatar_failed);
            }
        });
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_my_info;
    }

    @Override
    public final void initViews() {
        super.initViews();
        this.avatarView = ((ImageView) findViewById(R.id.my_info_avatar));
        this.accountText = ((TextView) findViewById(R.id.my_info_account_text));
        this.nicknameText = ((TextView) findViewById(R.id.my_info_nickname_text));
        this.nameText = ((TextView) findViewById(R.id.my_info_name_text));
        this.emailText = ((TextView) findViewById(R.id.my_info_email_text));
        this.genderText = ((TextView) findViewById(R.id.my_info_gender_text));
        this.signText = ((TextView) findViewById(R.id.my_info_sign_text));
        this.regionText = ((TextView) findViewById(R.id.my_info_region_text));

        // The account row shows the stored mobile number, with an empty string as the default.
        this.accountText.setText(PrefsStore.getMobile("", (Boolean) null));
        this.nicknameText.setText(Contact.self.getNickname());
        this.nameText.setText(Contact.self.getName());
        this.emailText.setText(Contact.self.getMail());
        this.genderText.setText(Contact.self.getSexLabel());
        this.signText.setText(Contact.self.getSign());
        this.regionText.setText(Contact.self.getState());

        // Set before the row listeners are attached, because photoSourceListener hands it to the
        // picker and onActivityResult reads it back.
        this.photoUri = Uri.fromFile(new File(getRawAvatarPath()));
        Contact.self.showAvatar(true, this.avatarView);

        this.avatarView.setOnClickListener(this.avatarListener);
        // Tapping the avatar image opens the viewer; tapping the rest of the avatar row offers a
        // new photo.
        findViewById(R.id.my_info_avatar_row).setOnClickListener(this.photoSourceListener);
        findViewById(R.id.my_info_nickname_row).setOnClickListener(this.nicknameListener);
        findViewById(R.id.my_info_name_row).setOnClickListener(this.nameListener);
        findViewById(R.id.my_info_email_row).setOnClickListener(this.emailListener);
        findViewById(R.id.my_info_qrcode_row).setOnClickListener(this.qrCodeListener);
        findViewById(R.id.my_info_gender_row).setOnClickListener(this.genderListener);
        findViewById(R.id.my_info_region_row).setOnClickListener(this.regionListener);
        findViewById(R.id.my_info_sign_row).setOnClickListener(this.signListener);
    }

	public MyInfoActivity() {
	}

	private View.OnClickListener genderListener       = new View.OnClickListener() {
		// The index returned by getSex() is pre-checked, and tapping the already checked item only
		// closes the dialog.
		public final void onClick(View view) {
			// The chosen item index is stored locally; the server gets 2 for female and 1 for male
			new AlertDialog.Builder(MyInfoActivity.this).setTitle(R.string.my_info_gender_title).setSingleChoiceItems(new String[]{"女", "男"}, Contact.self.getSex(), new DialogInterface.OnClickListener() {
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					if (which == Contact.self.getSex()) {
						dialogInterface.dismiss();
					} else {
						// Example: tapping index 0 while getSex() is 1 posts sex=2 and, after
						// success, stores 0 locally.
						int sexCode = (which == 0) ? 2 : 1;
						MyInfoActivity.this.activityHelper.showProgressRes(R.string.my_info_saving);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userID", Contact.self.getId());
						map.put("sex", sexCode);

						// Only userID and sex are sent.
						ApiClient.postParams(map, new ApiClient.ApiCallback() {
							public final void onSuccess(JSONObject jsonObj) {
								// The local change waits for the server's success, so a failed
								// call leaves Contact.self, the label and the database as they
								// were.
								MyInfoActivity.this.runOnUiThread(new Runnable() {
									public final void run() {
										Contact.self.setSex(which);
										MyInfoActivity.this.genderText.setText(Contact.self.getSexLabel());
										ChatDatabase.getInstance().updateContact(Contact.self);
									}
								});
								MyInfoActivity.this.activityHelper.postMessage(10001, null);
								dialogInterface.dismiss();
							}

							// The dialog is not dismissed on failure, so the user can pick again.
							public final void onFailure(int code, JSONObject reply) {
								MyInfoActivity.this.activityHelper.postMessage(10004, Integer.valueOf(R.string.my_info_save_failed));
								MyInfoActivity.this.activityHelper.postMessage(10001, null);
							}
						});
					}
				}
			}).show();
		}
	};

    private View.OnClickListener avatarListener = new View.OnClickListener() {
        public final void onClick(View view) {
            Intent intent = new Intent(MyInfoActivity.this, AvatarImageActivity.class);
            // The viewer receives the user's own id under "contact".
            intent.putExtra("contact", Contact.self.getId());
            MyInfoActivity.this.startActivity(intent);
        }
    };
    private View.OnClickListener photoSourceListener = new View.OnClickListener() {
        public final void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MyInfoActivity.this);
            builder.setTitle(R.string.my_info_photo_source_title);
            String[] arrayOfString = new String[2];
            arrayOfString[0] = MyInfoActivity.this.getString(R.string.my_info_photo_take);
            arrayOfString[1] = MyInfoActivity.this.getString(R.string.my_info_photo_from_album);
            builder.setItems(arrayOfString, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(MyInfoActivity.this, PickAndCropPhotoActivity.class);
                    // Item 0 asks the picker to take a photo and item 1 to use the album; either
                    // way the result is written to photoUri.
                    intent.putExtra("takePhoto", which == 0);
                    intent.putExtra("saveUri", MyInfoActivity.this.photoUri);
                    // Request code 1 is the code that onActivityResult acts on.
                    MyInfoActivity.this.startActivityForResult(intent, 1);
                }
            });
            builder.show();
        }
    };
    /**
     * Nickname: at most 16 characters, must not be empty, sent under "nickname".
     */
    private View.OnClickListener nicknameListener = new EditFieldListener(R.string.my_info_edit_nickname) {
        final boolean succCallback(String text) {
            Contact.self.setNickname(text);
            MyInfoActivity.this.nicknameText.setText(text);
            return true;
        }

        final String getCurrentValue() {
            return Contact.self.getNickname();
        }

        final void putValue(JSONObject fields, String text) throws JSONException {
            fields.put("nickname", text);
        }

        final int getMaxLength() {
            return 16;
        }

        final boolean isValid(String text) {
            return !TextUtils.isEmpty(text);
        }
    };
    /**
     * Name: same limits as the nickname, sent under "name".
     */
    private View.OnClickListener nameListener = new EditFieldListener(R.string.my_info_edit_name) {
        final boolean succCallback(String text) {
            Contact.self.setName(text);
            MyInfoActivity.this.nameText.setText(text);
            return true;
        }

        final String getCurrentValue() {
            return Contact.self.getName();
        }

        final void putValue(JSONObject fields, String text) throws JSONException {
            fields.put("name", text);
        }

        final int getMaxLength() {
            return 16;
        }

        final boolean isValid(String text) {
            return !TextUtils.isEmpty(text);
        }
    };
    /**
     * E-mail: 32 characters and no isValid override, so an empty entry passes isValid but fails
     * isValidEmail in the dialog and shows the format toast.
     */
    private View.OnClickListener emailListener = new EditFieldListener(R.string.my_info_edit_email) {
        final boolean succCallback(String text) {
            Contact.self.setMail(text);
            MyInfoActivity.this.emailText.setText(text);
            return true;
        }

        final String getCurrentValue() {
            return Contact.self.getMail();
        }

        final void putValue(JSONObject fields, String text) throws JSONException {
            fields.put("mail", text);
        }

        final int getMaxLength() {
            return 32;
        }
    };
    /**
     * Signature: 16 characters and no isValid override, so clearing the field sends an empty
     * "sign".
     */
    private View.OnClickListener signListener = new EditFieldListener(R.string.my_info_edit_sign) {
        final boolean succCallback(String text) {
            Contact.self.setSign(text);
            MyInfoActivity.this.signText.setText(text);
            return true;
        }

        final String getCurrentValue() {
            return Contact.self.getSign();
        }

        final void putValue(JSONObject fields, String text) throws JSONException {
            fields.put("sign", text);
        }

        final int getMaxLength() {
            return 16;
        }
    };
    /**
     * Region: the default 32-character cap, must not be empty, sent under "stateOrProvince".
     */
    private View.OnClickListener regionListener = new EditFieldListener(R.string.my_info_edit_region) {
        final boolean succCallback(String state) {
            Contact.self.setState(state);
            MyInfoActivity.this.regionText.setText(state);
            return true;
        }

        final String getCurrentValue() {
            return Contact.self.getState();
        }

        final void putValue(JSONObject jsonObj, String state) throws JSONException {
            jsonObj.put("stateOrProvince", state);
        }

        final boolean isValid(String text) {
            return !TextUtils.isEmpty(text);
        }
    };
    private View.OnClickListener qrCodeListener = new View.OnClickListener() {
        public final void onClick(View view) {
            Intent intent = new Intent(MyInfoActivity.this, MyQrCodeActivity.class);
            MyInfoActivity.this.startActivity(intent);
        }
    };

    /**
     * Shared edit-text dialog for one profile field. Subclasses supply the current value, the JSON
     * key through putValue and the local update through succCallback, and may override the length
     * cap and isValid. titleResId is both the dialog title and the way the e-mail field is
     * recognised.
     */
    abstract class EditFieldListener implements View.OnClickListener {
        int titleResId = 0;

        EditFieldListener(int titleResId) {
            this.titleResId = titleResId;
        }

        abstract String getCurrentValue();

        /**
         * The default cap, used by the e-mail and region fields.
         */
        int getMaxLength() {
            return 32;
        }

        boolean isValid(String inputText) {
            return true;
        }

        abstract void putValue(JSONObject jsonObj, String str) throws JSONException;

        /**
         * Runs on the UI thread after the server accepts the change; a true result also saves
         * Contact.self to the database.
         */
        abstract boolean succCallback(String str);

        public void onClick(View view) {
            // Read when the dialog opens, so the unchanged check compares against what the user
            // was shown.
            final String currentValue = getCurrentValue();
            final EditText editText = new EditText(MyInfoActivity.this);
            // The filter caps the typed length, at 16 for the nickname for example; trimming later
            // can only make the saved text shorter.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaxLength())});
            editText.setText(currentValue);
            new AlertDialog.Builder(MyInfoActivity.this).setTitle(this.titleResId).setView(editText).setOnCancelListener(null).setNegativeButton(17039360, null).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                public final void onClick(final DialogInterface dialogInterface, int which) {
                    // The input is trimmed but currentValue is not, so " Tom " against a stored
                    // "Tom" counts as unchanged and nothing is sent.
                    final String inputText = editText.getText().toString().trim();
                    // An unchanged or invalid entry just closes the dialog without any message.
                    if (!AppContext.equalsSafe((Object) inputText, (Object) currentValue) && isValid(inputText)) {
                        // The e-mail field gets an extra format check
                        if ((EditFieldListener.this.titleResId == R.string.my_info_edit_email) && (!MyInfoActivity.isValidEmail(inputText))) {
                            ViewUtils.showToast("邮箱格式不正确");
                            return;
                        }
                        MyInfoActivity.this.activityHelper.showProgressRes(R.string.my_info_saving);
                        JSONObject fields = new JSONObject();
                        try {
                            // putValue adds the field's single key to the object sent to the
                            // server.
                            putValue(fields, inputText);
                        } catch (Exception ex) {
                            return;
                        }
                        // Only the changed field is sent, keyed to the user's id.
                        ApiClient.sendContactInfo(Contact.self.getId(), fields, new ApiClient.ApiCallback() {
                            public final void onSuccess(JSONObject reply) {
                                MyInfoActivity.this.runOnUiThread(new Runnable() {
                                    public final void run() {
                                        if (succCallback(inputText)) {
                                            ChatDatabase.getInstance().updateContact(Contact.self);
                                        }
                                    }
                                });
                                MyInfoActivity.this.activityHelper.postMessage(10001, null);
                            }

                            public final void onFailure(int code, JSONObject param) {
                                // A failure leaves the local value untouched and shows a retry
                                // message.
                                MyInfoActivity.this.activityHelper.dismissProgress("设置失败，请重试");
                            }
                        });
                    }
                }
            }).show();
        }
    }
}
