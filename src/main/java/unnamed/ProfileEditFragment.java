/*
 * Profile step of the login flow where the user sets a nickname and name and may pick a new
 * avatar. initViews fills the fields from Contact.self and loads the current avatar, drawn clipped
 * to a round shape. Save checks both fields, sends them with ApiClient.updateProfile, and on
 * success updates the local contact and notifies LoginActivity. Avatar changes go through
 * PickAndCropPhotoActivity, which writes to photoUri; the result is processed and uploaded through
 * MyInfoActivity before the new picture is drawn.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.activity.LoginActivity;
import cn.com.dormetra.ui.activity.MyInfoActivity;
import cn.com.dormetra.ui.activity.PickAndCropPhotoActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public final class ProfileEditFragment extends BaseFragment {
	/**
	 * Set in initViews; the save and activity-result callbacks use it.
	 */
	LoginActivity activity;

	private ImageView avatarView = null;
	private EditText commNameInput = null, nameInput = null;

    /**
     * File target for the taken or picked photo, built from MyInfoActivity.getRawAvatarPath;
     * passed to the picker as "saveUri" and decoded again after upload.
     */
    Uri photoUri = null;

	public static final ProfileEditFragment newInstance() {
		ProfileEditFragment f = new ProfileEditFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public final int getLayoutId() {
		return R.layout.profile_edit_fragment;
	}

	@Override
	public final void initViews(View rootView) {
		activity = (LoginActivity)getActivity();

        avatarView = (ImageView)rootView.findViewById(R.id.avatar);
		commNameInput = (EditText)rootView.findViewById(R.id.commNameInput);
		nameInput = (EditText)rootView.findViewById(R.id.nameInput);
		commNameInput.setText(Contact.self.getNickname());
		nameInput.setText(Contact.self.getName());

        photoUri = Uri.fromFile(new File(MyInfoActivity.getRawAvatarPath()));

        // A drawable returned at once is drawn now; otherwise the default image shows and the
        // callback replaces it if a later load yields an image.
        BitmapDrawable logined = Contact.self.loadAvatar(activity, new AsyncImageLoader.LoadCallback() {
			@Override
			public boolean onLoaded(BitmapDrawable image, String url, boolean cached) {
				if (image != null) {
                    setAvatarDrawable(image);
				}
				return false;
			}

			@Override
			public void onProgress(int progressRate) { }
        });
        if (logined == null) {
            avatarView.setImageResource(R.drawable.profile_default_avatar);
        }
        else {
            setAvatarDrawable(logined);
        }
	}

	@Override
	public void onActivityViewCreated(Activity activity, View rootView) {
		rootView.findViewById(R.id.avatar).setOnClickListener(avatarListener);
		rootView.findViewById(R.id.saveBtn).setOnClickListener(saveListener);
	}
	
	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String commName = ViewUtils.getTrimmedText(commNameInput);
			final String name = ViewUtils.getTrimmedText(nameInput);
			
			// Both fields are trimmed and must be non-empty; the nickname is checked first, so
			// only its toast shows when both are blank.
			if (commName.length() == 0)
				ViewUtils.showToastRes(R.string.profile_commname_blank);
			else if (name.length() == 0)
				ViewUtils.showToastRes(R.string.profile_name_blank);
			else {
				activity.getActivityHelper().showProgress(R.string.profile_update_progress_hint);
				
				HashMap<String, Object> fields = new HashMap<String, Object>();
				fields.put("userID", Contact.self.getId());
				fields.put("commName", commName);
				fields.put("name", name);
				
                ApiClient.updateProfile(fields, new ApiClient.ResultCallback() {
                    @Override
                    public void onFailure(int code, JSONObject data) {
                        activity.getActivityHelper().showToast(R.string.profile_update_failed);
                    }
                    
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The local contact and database change only after the server accepts,
                        // then 10001 and 10002 are sent, the same pair login sends when a nickname
                        // exists.
                        Contact.self.setNickname(commName);
                        Contact.self.setName(name);
                        ChatDatabase.getInstance().updateContact(Contact.self);
                        
                        activity.getActivityHelper().sendMessage(10001, null);
                        activity.getActivityHelper().sendMessage(10002, null);
                    }
                });
			}
		}
	};
	
	private void setCircleAvatar(Bitmap bitmap) {
        // Radius is half the shorter side using integer division, so a square bitmap becomes a
        // circle and a non-square one a rounded rectangle. Example: 200x300 gives radius 100.
        float roundPx = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so pixels outside the shape stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the opaque round rect was drawn, clipping the
        // image to that shape; the fill colour itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        avatarView.setImageBitmap(output);
	}
	
	private void setAvatarDrawable(Drawable drawable) {
        Bitmap bitmap = BitmapUtils2.drawableToBitmap(drawable);
        setCircleAvatar(bitmap);
	}
	
	private View.OnClickListener avatarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.choose_avatar_source);
            String pickTitle = getString(R.string.selectFromLocalPhoto);
            String takeTitle = getString(R.string.takePhoto);
			builder.setItems(new String[]{takeTitle, pickTitle}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
                    Intent intent = new Intent(getActivity(), PickAndCropPhotoActivity.class);
                    // Item 0 is take photo and item 1 is pick from local photos, matching the
                    // array order, so only index 0 sets takePhoto true.
                    intent.putExtra("takePhoto", index == 0);
                    intent.putExtra("saveUri", photoUri);
                    // Request code 1 is the one onActivityResult handles.
                    startActivityForResult(intent, 1);
				}
			});
			builder.show();
        }
	};
	
	/**
	 * 选择完图片之后的回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Results other than RESULT_OK are ignored. Processing runs before upload, and the preview
	    // and applyAvatar run only in the callback passed to upload.
	    if(resultCode == Activity.RESULT_OK) {
	    	switch (requestCode) {
	    	case 1:
                MyInfoActivity.processAvatar();
                MyInfoActivity.uploadAvatar(activity.getActivityHelper(), new Runnable() {
                    @Override
                    public void run() {
                        // Decodes the saved file at photoUri and draws it clipped to the round
                        // shape.
                        setCircleAvatar(BitmapUtils2.decodeFile(photoUri.getPath()));
                        MyInfoActivity.applyAvatar();
                    }
                });
	    		break;
	    	}
	    }
	}

}
