/*
 * Shows a confirmation screen for a conference box described by intent extras, and lets the user
 * bind to it, drop the current binding, or leave. initViews reads the box id, serial, version,
 * name and QR text. It compares them with MatchedBoxManager's current binding to choose between a
 * confirm state and an already-paired state. The bind listener stores the binding through
 * MatchedBoxManager, plus QR-derived info when present. Cancel unbinds, and both finish the
 * screen. The options menu opens the contact detail screen for either the bound box or the scanned
 * one.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.MatchedBoxManager;

import unnamed.JsonUtil;

public class MatchedBoxActivity extends BaseActivity {

    TextView statusText;
    Button cancelButton;
    View buttonContainer;
    Button bindButton;
    TextView closeText;

    /**
     * Is -1 when the intent has no "scanedBoxId". That value skips the bound-id comparison in
     * initViews and the detail launch from the menu.
     */
    long boxId;
    String boxSn;
    String boxVersion;
    String boxName;

    /**
     * Captured once in initViews, so onOptionsItemSelected does not see binding changes made
     * later.
     */
    boolean inConference;

    String qrString;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_matched_box;
    }

    @Override
    public final void initViews() {
        statusText = (TextView) findViewById(R.id.status_text);
        cancelButton = (Button) findViewById(R.id.cancel_text);
        buttonContainer = findViewById(R.id.close_button_container);
        bindButton = (Button) findViewById(R.id.bind_text);
        closeText = (TextView) findViewById(R.id.ignore_text);
        Intent intent = getIntent();
        boxId = intent.getLongExtra("scanedBoxId", -1);
        boxSn = intent.getStringExtra("scanedBoxSN");
        boxVersion = intent.getStringExtra("scanedBoxVer");
        boxName = intent.getStringExtra("scanedBoxName");
        qrString = intent.getStringExtra("scanedQRString");
        inConference = MatchedBoxManager.isBound();
        // Confirm mode applies when nothing is bound, or when a real scanned id differs from the
        // bound box. Example: bound to box 5 and scanned 7 gives confirm. Scanned 5, or no id
        // (-1), while bound gives the already-paired text with the bind/ignore container hidden.
        if (!inConference || (boxId != -1 && !MatchedBoxManager.isBoundBoxIdNum(boxId))) {
            statusText.setText("与会议终端" + boxName + "配对确认");
            cancelButton.setVisibility(View.INVISIBLE);
        } else {
            statusText.setText("您已与会议终端配对");
            buttonContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void initListeners(final Activity activity) {
        bindButton.setOnClickListener(bindClickListener);
        closeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        cancelButton.setOnClickListener(cancelClickListener);
    }

    View.OnClickListener bindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Bind info from the QR payload is saved only when a payload was passed. The box
            // binding below happens either way.
            if (qrString != null && qrString.length() > 0) {
                PCLoginActivity.saveBindInfo(JsonUtil.parseJson(qrString), String.valueOf(boxId),  boxName);
            }
            MatchedBoxManager.bindBox(boxSn, boxId, boxVersion);
            String toast = "您已与视频终端设备";
            // The box name is left out of the toast text when the intent carried none.
            if (boxName != null) {
                toast += boxName;
            }
            toast += "绑定";
            activityHelper.sendMessage(10004, toast);
            finish();
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MatchedBoxManager.unbindBox();
            finish();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.matchedbox, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean valid;
        switch (item.getItemId()) {
            case R.id.boxcall:
                long id;
                // Uses the bound box when the screen opened already paired, and the scanned id
                // otherwise. A negative id, such as a missing extra, opens nothing, but the item
                // still counts as handled.
                if (inConference) {
                    id = MatchedBoxManager.boundBox.getId();
                } else {
                    id = boxId;
                }
                if (id >= 0) {
                    Intent intent = new Intent(this, ContactDetailActivity.class);
                    intent.putExtra("contact_id", id);
                    intent.putExtra("scaned_box", true);
                    startActivity(intent);
                }
                valid = true;
                break;
            default:
                valid = super.onOptionsItemSelected(item);
                break;
        }
        return valid;
    }
}
