/*
 * Group list variant that places a header row at the top for creating a new group and uses
 * ConferenceLoader as its adapter. Tapping the header opens GroupCreatingActivity. Any other tap
 * goes through the parent's session-opening logic.
 */
package unnamed;

import cn.com.dormetra.R;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import cn.com.dormetra.ui.activity.GroupCreatingActivity;

public final class CreateGroupListFragment extends ContactListFragment2 {

    @Override
    final void setupAdapter() {
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.header_contact_list, listView, false);
        // The header is added before super.setupAdapter calls setAdapter, so it is in place when
        // the adapter is installed.
        listView.addHeaderView(header);
        super.setupAdapter();
    }

    @Override
    public final ContactAdapter createAdapter() {
        return new ConferenceLoader(getActivity());
    }

    @Override
    public final void onItemSelected(View view, int position) {
        // Position 0 is the header added in setupAdapter, because ListView positions count headers
        // first.
        if (position == 0) {
            startActivity(new Intent(getActivity(), GroupCreatingActivity.class));
        } else {
            super.onItemSelected(view, position);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }
}
