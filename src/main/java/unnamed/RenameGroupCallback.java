/*
 * After a successful rename request, adds a plain-text message to the group with its current name,
 * unless AppContext.equalsSafe finds that name equal to the one held before the request; failures
 * are ignored.
 */
package unnamed;

import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;

import org.json.JSONObject;

final class RenameGroupCallback implements ApiClient.ResultCallback {
    private final String previousName;
    private final ChatGroup group;

    RenameGroupCallback(String previousName, ChatGroup chatGroup) {
        this.previousName = previousName;
        this.group = chatGroup;
    }

    @Override
    public final void onSuccess(JSONObject json) {
        if (!AppContext.equalsSafe((Object) this.previousName, (Object) this.group.getName())) {
            ChatMessage.createPlainText(this.group, "群名已修改为" + this.group.getName());
        }
    }

    @Override
    public final void onFailure(int i, JSONObject json) {
    }
}
