/*
 * Admin screen for one box. initViews reads the box_id, contact_id and scaned_box extras and
 * closes the screen on any invalid value. It then shows the contact in a ContactDetailFragment and
 * hides the transfer controls unless the current user manages the box. The transfer button opens
 * PickContactActivity with request code 0. onActivityResult takes the single pick, asks for
 * confirmation and calls ApiClient.transferAdmin; on success it opens MyDevicesActivity and closes
 * this screen.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ContactDetailFragment;

public class BoxAdminActivity extends BaseActivity {

    private TextView transferTip;
    private Button transferButton;
    Contact box;
    Contact contact;
    ContactDetailFragment detailFragment;
    
    /**
     * Comes from the scaned_box extra and decides both the contact type and the fragment mode.
     */
    boolean scannedBox = false;
    
    @Override
    public final int getLayoutResId() {
        return R.layout.activity_box_admin;
    }
    
    @Override
    public final void initViews() {
        super.initViews();
        transferButton = (Button) findViewById(R.id.box_admin_transfer_btn);
        transferTip = (TextView) findViewById(R.id.box_admin_tip);
        
        Intent intent = getIntent();
        long boxId = intent.getLongExtra("box_id", -1);
        // Only a missing or negative box id is rejected here; 0 passes and is left to
        // Contact.getById.
        if (boxId < 0) {
            finish();
            return;
        }
        long contactId = intent.getLongExtra("contact_id", -1);
        scannedBox = intent.getBooleanExtra("scaned_box", false);
        // Unlike the box id, a contact id of 0 is also rejected.
        if (contactId <= 0) {
            finish();
            return;
        }
        // A scanned box yields a TYPE_OTHER contact; otherwise the contact is TYPE_PERSON.
        contact = Contact.obtain(contactId, scannedBox ? Contact.TYPE_OTHER : Contact.TYPE_PERSON);
        box = Contact.getById(boxId);
        if (box == null) {
            finish();
            return;
        }
        // The title puts the box name in brackets, e.g. a box named Hall gives "[Hall]" followed
        // by the admin label.
        getActionBar().setTitle(String.format("[%s]管理员", box.getName()));
        detailFragment = ContactDetailFragment.newInstance(contact.getId(), scannedBox);
        addFragment(R.id.box_admin_detail_frame, detailFragment, false, "ContactDetailFragment");
        // Transfer controls stay visible only when box.isManagedByMe(true, false) holds.
        if (!box.isManagedByMe(true, false)) {
            transferButton.setVisibility(View.GONE);
            transferTip.setVisibility(View.GONE);
        }
    }

    @Override
    public final void initListeners(Activity activity) {
        super.initListeners(activity);
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picker exclusions: the box itself, every device and every contact that is not
                // connected cannot be chosen as the new admin.
                ArrayList<Long> disabledIdList = new ArrayList<Long>();
                disabledIdList.add(box.getId());
                
                for (Contact contactItem : Contact.getAll()) {
                    if (contactItem.isOtherType() || !contactItem.isConnected()) {
                        disabledIdList.add(contactItem.getId());
                    }
                }
                
                Intent intent = new Intent(BoxAdminActivity.this, PickContactActivity.class);
                intent.putExtra("title", "选择新管理员");
                intent.putExtra("disabledIdList", disabledIdList);
                // Request code 0 matches case 0 in onActivityResult.
                startActivityForResult(intent, 0);
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0: {
                    long[] ids = data.getLongArrayExtra("cn.com.dormetra.selected_contact_ids");
                    // Exactly one id is required; an empty or multiple selection returns with no
                    // message.
                    if (ids.length != 1) {
                        return;
                    }
                    // Choosing oneself does nothing: no dialog is shown.
                    if (ids[0] != Contact.self.getId()) {
                        final Contact newAdmin = Contact.getById(ids[0]);
                        new AlertDialog.Builder(this)
                                .setTitle("转让管理员")
                                .setMessage(String.format("确认将%s转让给%s？", box.getName(), newAdmin.getName()))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The progress indicator stays up until one of the
                                                // two callbacks dismisses it.
                                                activityHelper.showProgress("正在转让管理员...");
                                                ApiClient.transferAdmin(box, newAdmin.getId(),
                                                        new ApiClient.ResultCallback() {
                                                            @Override
                                                            public void onSuccess(JSONObject result) {
                                                                activityHelper.dismissProgress("转让成功");
                                                                Intent intent = new Intent(
                                                                        BoxAdminActivity.this,
                                                                        MyDevicesActivity.class);
                                                                startActivity(intent);
                                                                // This screen is finished so Back does not return to
                                                                // the admin page of a box that was just handed over.
                                                                finish();
                                                            }

                                                            @Override
                                                            public void onFailure(int status,
                                                                    JSONObject msg) {
                                                                // On failure the screen stays open, so the user can
                                                                // pick again.
                                                                activityHelper.dismissProgress("转让失败，请重试");
                                                            }
                                                        });
                                            }
                                        }).show();
                    }
                    break;
                }
            }
        }
    }
}
