/*
 * Reuses the group-creation contact picker to add members to an existing group, read by id from
 * the intent. It hides the creation buttons, shows the pending action view and locks the real-name
 * checkbox to the group's setting. Current members count as selected but cannot be chosen, and the
 * pending action submits the result.
 */
package cn.com.dormetra.ui.activity;

import android.view.View;

import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;

public class GroupAddingMemberActivity extends GroupCreatingActivity {
    private ChatGroup group;

    @Override
    public final void initViews() {
        String groupId = getIntent().getStringExtra("cn.com.dormetra.groupid");
        if (groupId != null) {
            // If the id is missing or unknown, group stays null and the picker behaves with no
            // members pre-selected.
            this.group = ChatGroup.findGroupById(groupId);
        }
        super.initViews();
        this.selectButton.setVisibility(View.GONE);
        this.createGroupButton.setVisibility(View.GONE);
        this.createGroupButtonSecondary.setVisibility(View.GONE);
        this.pendingActionView.setVisibility(View.VISIBLE);

        nameToggleRow.setVisibility(View.GONE);
        realNameCheckBox.setEnabled(false);
        if (group != null) {
            realNameCheckBox.setChecked(group.isRealName());
        }
    }

    @Override
    public final boolean isContactSelected(Contact contact) {
        if (group != null) {
            if (group.getMemberSet().contains(contact)) {
                //members of the group count as selected
                return true;
            }
        }
        return selectedContacts.contains(contact);
    }

    @Override
    public final boolean isContactSelectable(Contact contact) {
        // With no group every contact is selectable; otherwise only non-members are.
        if (group == null) return true;
        else {
            //only contact not in group can be selected
            return !group.getMemberSet().contains(contact);
        }
    }

    @Override
    final void onPendingActionClick() {
        submitResult();
    }
}
