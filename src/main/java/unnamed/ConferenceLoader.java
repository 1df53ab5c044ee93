/*
 * Supplies ContactAdapter with the saved chat groups: load() replaces the inherited groups field
 * with a new list copied from ChatGroup.getSavedGroups().
 */
package unnamed;

import android.content.Context;

import cn.com.dormetra.phonecall.ChatGroup;

import java.util.ArrayList;

public final class ConferenceLoader extends ContactAdapter {

    public ConferenceLoader(Context context) {
        super(context);
    }

    @Override
    public final void load() {
        groups = new ArrayList<>(ChatGroup.getSavedGroups());
    }

}
