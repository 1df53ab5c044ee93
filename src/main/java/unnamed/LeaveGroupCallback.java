/*
 * On a successful leave request, saves the contact through ChatDatabase and then adds a plain-text
 * message saying the contact left, worded by whether the group is real-name. onFailure does
 * nothing, so a failed request saves nothing and posts no message.
 */
package unnamed;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;

import org.json.JSONObject;

final class LeaveGroupCallback implements ApiClient.ResultCallback {
    private final Contact contact;
    private final ChatGroup group;

    LeaveGroupCallback(Contact contact, ChatGroup chatGroup) {
        this.contact = contact;
        this.group = chatGroup;
    }

    @Override
    public final void onSuccess(JSONObject json) {
        ChatDatabase.getInstance().saveContact(this.contact);
        String nameOrDefault = this.contact.getNameOrDefault();
        if (this.group.isRealName()) {
            ChatMessage.createPlainText(this.group, new StringBuilder(String.valueOf(nameOrDefault)).append("已退出实名团队").toString());
        } else {
            ChatMessage.createPlainText(this.group, new StringBuilder(String.valueOf(nameOrDefault)).append("已退出会议群").toString());
        }
    }

    @Override
    public final void onFailure(int i, JSONObject json) {
    }
}
