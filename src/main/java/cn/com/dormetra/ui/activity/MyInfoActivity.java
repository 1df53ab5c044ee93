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

/**
 * Edits the user's own profile. Each change is sent to the server first, and Contact.self and the
 * local database are updated only after the server accepts it.
 */
public class MyInfoActivity extends BaseActivity {
    private TextView accountText = null;
    private TextView emailText = null;
    private TextView genderText = null;
    private ImageView avatarView = null;
    private TextView nicknameText = null;
    private TextView nameText = null;
    private TextView signText = null;
    private TextView regionText = null;
    Uri photoUri = null;

    static boolean isValidEmail(String paramString) {
        Pattern localPattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        return localPattern.matcher(paramString).matches();
    }

    /**
     * All three avatar files have fixed names in the cache dir, so each new pick overwrites the
     * previous one.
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
    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        // -1 is Activity.RESULT_OK. A cancelled pick changes nothing. Request code 1 is the one
        // used by photoSourceListener.
        if ((paramInt2 == -1)) {
            switch (paramInt1) {
                case 1:
                    processAvatar();
                    uploadAvatar(this.activityHelper, new Runnable() {
                        public final void run() {
                            // photoUri points at the raw file. This decode must run before
                            // applyAvatar deletes that file.
                            Bitmap localBitmap = BitmapUtils2.decodeFile(MyInfoActivity.this.photoUri.getPath());
                            MyInfoActivity.this.avatarView.setImageBitmap(localBitmap);
                            MyInfoActivity.applyAvatar();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Reads the raw image the picker wrote to photoUri and writes the two sizes that uploadAvatar
     * sends: 512x512 and 64x64.
     */
    public static void processAvatar() {
        Bitmap localBitmap = BitmapUtils2.decodeFile(getRawAvatarPath());
        BitmapUtils2.saveBitmap(BitmapUtils2.scale(localBitmap, 512, 512), getFullAvatarPath());
        BitmapUtils2.saveBitmap(BitmapUtils2.scale(localBitmap, 64, 64), getSmallAvatarPath());
    }

    public static void applyAvatar() {
        // The contact's photo is set from the raw file before the file is deleted.
        File localFile = new File(getRawAvatarPath());
        Contact.self.setPhotoFromUri(Uri.fromFile(localFile));
        new File(getRawAvatarPath()).delete();
    }

    /**
     * Uploads the full image first and the small one only after it succeeds. paramRunnable is
     * posted only when both succeed. Either failure just dismisses the progress, and the raw file
     * stays on disk.
     */
    public static void uploadAvatar(final ProgressHandler paramProgressHandler, final Runnable paramRunnable) {
        paramProgressHandler.showProgressRes(R.string.my_info_uploading_avatar);
        ApiClient.uploadImage(true, getFullAvatarPath(), new ApiClient.ApiCallback() {
            public final void onSuccess(JSONObject paramAnonymousJSONObject) {
                ApiClient.uploadImage(false, MyInfoActivity.getSmallAvatarPath(), new ApiClient.ApiCallback() {
                    public final void onSuccess(JSONObject paramAnonymous2JSONObject) {
                        paramProgressHandler.postMessage(10005, paramRunnable);
                        paramProgressHandler.postMessage(10001, null);
                    }

                    public final void onFailure(int paramAnonymous2Int, JSONObject paramAnonymous2JSONObject) {
                        paramProgressHandler.dismissProgressRes(R.string.my_info_upload_avatar_failed);
                    }
                });
            }

            public final void onFailure(int paramAnonymousInt, JSONObject paramAnonymousJSONObject) {
                paramProgressHandler.dismissProgressRes(R.string.my_info_upload_avatar_failed);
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

        this.accountText.setText(PrefsStore.getMobile("", (Boolean) null));
        this.nicknameText.setText(Contact.self.getNickname());
        this.nameText.setText(Contact.self.getName());
        this.emailText.setText(Contact.self.getMail());
        this.genderText.setText(Contact.self.getSexLabel());
        this.signText.setText(Contact.self.getSign());
        this.regionText.setText(Contact.self.getState());

        // The picker is given this same raw path as its save target, so processAvatar reads what
        // it wrote.
        this.photoUri = Uri.fromFile(new File(getRawAvatarPath()));
        Contact.self.showAvatar(true, this.avatarView);

        this.avatarView.setOnClickListener(this.avatarListener);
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
		public final void onClick(View paramView) {
			// The chosen item index is stored locally; the server gets 2 for female and 1 for male
			new AlertDialog.Builder(MyInfoActivity.this).setTitle(R.string.my_info_gender_title).setSingleChoiceItems(new String[]{"女", "男"}, Contact.self.getSex(), new DialogInterface.OnClickListener() {
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					// Selecting the current value sends nothing. On failure the dialog stays open
					// so another choice can be made.
					if (which == Contact.self.getSex()) {
						dialogInterface.dismiss();
					} else {
						int sexCode = (which == 0) ? 2 : 1;
						MyInfoActivity.this.activityHelper.showProgressRes(R.string.my_info_saving);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userID", Contact.self.getId());
						map.put("sex", sexCode);

						ApiClient.postParams(map, new ApiClient.ApiCallback() {
							public final void onSuccess(JSONObject jsonObj) {
								// Local state changes only after the server accepts the change,
								// and on the UI thread.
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

							public final void onFailure(int code, JSONObject paramAnonymous2JSONObject) {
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
        public final void onClick(View paramView) {
            Intent localIntent = new Intent(MyInfoActivity.this, AvatarImageActivity.class);
            localIntent.putExtra("contact", Contact.self.getId());
            MyInfoActivity.this.startActivity(localIntent);
        }
    };
    private View.OnClickListener photoSourceListener = new View.OnClickListener() {
        public final void onClick(View paramView) {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(MyInfoActivity.this);
            localBuilder.setTitle(R.string.my_info_photo_source_title);
            String[] arrayOfString = new String[2];
            arrayOfString[0] = MyInfoActivity.this.getString(R.string.my_info_photo_take);
            arrayOfString[1] = MyInfoActivity.this.getString(R.string.my_info_photo_from_album);
            localBuilder.setItems(arrayOfString, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int) {
                    Intent localIntent = new Intent(MyInfoActivity.this, PickAndCropPhotoActivity.class);
                    // Item 0 takes a photo, and any other item picks an existing one.
                    localIntent.putExtra("takePhoto", paramAnonymous2Int == 0);
                    localIntent.putExtra("saveUri", MyInfoActivity.this.photoUri);
                    MyInfoActivity.this.startActivityForResult(localIntent, 1);
                }
            });
            localBuilder.show();
        }
    };
    private View.OnClickListener nicknameListener = new EditFieldListener(R.string.my_info_edit_nickname) {
        final boolean succCallback(String paramAnonymousString) {
            Contact.self.setNickname(paramAnonymousString);
            MyInfoActivity.this.nicknameText.setText(paramAnonymousString);
            return true;
        }

        final String getCurrentValue() {
            return Contact.self.getNickname();
        }

        final void putValue(JSONObject paramAnonymousJSONObject, String paramAnonymousString) throws JSONException {
            paramAnonymousJSONObject.put("nickname", paramAnonymousString);
        }

        final int getMaxLength() {
            return 16;
        }

        final boolean isValid(String paramAnonymousString) {
            return !TextUtils.isEmpty(paramAnonymousString);
        }
    };
    private View.OnClickListener nameListener = new EditFieldListener(R.string.my_info_edit_name) {
        final boolean succCallback(String paramAnonymousString) {
            Contact.self.setName(paramAnonymousString);
            MyInfoActivity.this.nameText.setText(paramAnonymousString);
            return true;
        }

        final String getCurrentValue() {
            return Contact.self.getName();
        }

        final void putValue(JSONObject paramAnonymousJSONObject, String paramAnonymousString) throws JSONException {
            paramAnonymousJSONObject.put("name", paramAnonymousString);
        }

        final int getMaxLength() {
            return 16;
        }

        final boolean isValid(String paramAnonymousString) {
            return !TextUtils.isEmpty(paramAnonymousString);
        }
    };
    private View.OnClickListener emailListener = new EditFieldListener(R.string.my_info_edit_email) {
        final boolean succCallback(String paramAnonymousString) {
            Contact.self.setMail(paramAnonymousString);
            MyInfoActivity.this.emailText.setText(paramAnonymousString);
            return true;
        }

        final String getCurrentValue() {
            return Contact.self.getMail();
        }

        final void putValue(JSONObject paramAnonymousJSONObject, String paramAnonymousString) throws JSONException {
            paramAnonymousJSONObject.put("mail", paramAnonymousString);
        }

        final int getMaxLength() {
            return 32;
        }
    };
    /**
     * No isValid override, so an empty sign is sent like any other value.
     */
    private View.OnClickListener signListener = new EditFieldListener(R.string.my_info_edit_sign) {
        final boolean succCallback(String paramAnonymousString) {
            Contact.self.setSign(paramAnonymousString);
            MyInfoActivity.this.signText.setText(paramAnonymousString);
            return true;
        }

        final String getCurrentValue() {
            return Contact.self.getSign();
        }

        final void putValue(JSONObject paramAnonymousJSONObject, String paramAnonymousString) throws JSONException {
            paramAnonymousJSONObject.put("sign", paramAnonymousString);
        }

        final int getMaxLength() {
            return 16;
        }
    };
    /**
     * No getMaxLength override, so the default of 32 characters applies.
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

        final boolean isValid(String paramAnonymousString) {
            return !TextUtils.isEmpty(paramAnonymousString);
        }
    };
    private View.OnClickListener qrCodeListener = new View.OnClickListener() {
        public final void onClick(View paramView) {
            Intent localIntent = new Intent(MyInfoActivity.this, MyQrCodeActivity.class);
            MyInfoActivity.this.startActivity(localIntent);
        }
    };

    /**
     * Template for one text-field edit dialog. Subclasses supply the current value, the JSON key
     * and the local update. They may override the length limit (default 32) and the validity check
     * (default accepts everything).
     */
    abstract class EditFieldListener implements View.OnClickListener {
        int titleResId = 0;

        EditFieldListener(int titleResId) {
            this.titleResId = titleResId;
        }

        abstract String getCurrentValue();

        int getMaxLength() {
            return 32;
        }

        boolean isValid(String inputText) {
            return true;
        }

        abstract void putValue(JSONObject jsonObj, String str) throws JSONException;

        abstract boolean succCallback(String str);

        public void onClick(View paramView) {
            final String currentValue = getCurrentValue();
            final EditText localEditText = new EditText(MyInfoActivity.this);
            // The filter stops typing past the limit, so no later length check is needed.
            localEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaxLength())});
            localEditText.setText(currentValue);
            new AlertDialog.Builder(MyInfoActivity.this).setTitle(this.titleResId).setView(localEditText).setOnCancelListener(null).setNegativeButton(17039360, null).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                public final void onClick(final DialogInterface dialogInterface, int paramAnonymousInt) {
                    final String inputText = localEditText.getText().toString().trim();
                    // Input is trimmed before comparing. Unchanged or invalid input sends nothing,
                    // and the dialog closes without a message.
                    if (!AppContext.equalsSafe((Object) inputText, (Object) currentValue) && isValid(inputText)) {
                        // The e-mail field gets an extra format check
                        if ((EditFieldListener.this.titleResId == R.string.my_info_edit_email) && (!MyInfoActivity.isValidEmail(inputText))) {
                            ViewUtils.showToast("邮箱格式不正确");
                            return;
                        }
                        MyInfoActivity.this.activityHelper.showProgressRes(R.string.my_info_saving);
                        JSONObject localJSONObject = new JSONObject();
                        try {
                            putValue(localJSONObject, inputText);
                        } catch (Exception localException) {
                            return;
                        }
                        ApiClient.sendContactInfo(Contact.self.getId(), localJSONObject, new ApiClient.ApiCallback() {
                            public final void onSuccess(JSONObject paramAnonymous2JSONObject) {
                                MyInfoActivity.this.runOnUiThread(new Runnable() {
                                    public final void run() {
                                        // The database is written only when succCallback returns
                                        // true.
                                        if (succCallback(inputText)) {
                                            ChatDatabase.getInstance().updateContact(Contact.self);
                                        }
                                    }
                                });
                                MyInfoActivity.this.activityHelper.postMessage(10001, null);
                            }

                            public final void onFailure(int code, JSONObject param) {
                                MyInfoActivity.this.activityHelper.dismissProgress("设置失败，请重试");
                            }
                        });
                    }
                }
            }).show();
        }
    }
}
