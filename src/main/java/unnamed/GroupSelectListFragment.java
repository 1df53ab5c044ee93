/*
 * Group list variant in which a tap passes the chosen ChatGroup to the host activity's
 * onGroupClicked instead of opening a session. The host activity is cast to
 * ContactSelectFragment.ContactSelectListener.
 */
package unnamed;

import android.view.View;

import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.ui.activity.GroupCreatingActivity;

public final class GroupSelectListFragment extends ContactListFragment2 {
    @Override
    public final void onItemSelected(View view, int position) {
        ChatGroup item = (ChatGroup) listView.getItemAtPosition(position);
        ((ContactSelectFragment.ContactSelectListener) getActivity()).onGroupClicked(item);
    }
}
