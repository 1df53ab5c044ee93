/*
 * Adds a plain-text message to the group announcing the contact, worded by the entered flag and by
 * whether the group is real-name. An entered event adds a message only when the contact's isSelf
 * is true; a join, with entered false, adds one for any contact.
 */
package unnamed;

import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;

final class JoinGroupRunnable implements Runnable {
    private final Contact contact;
    private final boolean entered;
    private final ChatGroup group;

    JoinGroupRunnable(Contact contact, boolean entered, ChatGroup chatGroup) {
        this.contact = contact;
        this.entered = entered;
        this.group = chatGroup;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.contact.isSelf() || !this.entered) {
            String nameOrDefault = this.contact.getNameOrDefault();
            if (this.group.isRealName()) {
                ChatMessage.createPlainText(this.group, new StringBuilder(String.valueOf(nameOrDefault)).append(this.entered ? "已进入" : "已加入实名团队").toString());
            } else {
                ChatMessage.createPlainText(this.group, new StringBuilder(String.valueOf(nameOrDefault)).append(this.entered ? "已进入" : "已加入会议群").toString());
            }
        }
    }
}
