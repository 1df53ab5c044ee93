package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.com.dormetra.phonecall.Contact;

import java.util.List;

/**
 * Contact list with a checkbox on every row: checked when the host says the contact is selected,
 * enabled when it says the contact may be toggled. Without a callback nothing is checked and all
 * rows are enabled.
 */
public class SelectListener extends ContactListAdapter2 {

    public interface Callback {
        boolean isContactSelected(Contact contact);

        boolean isContactSelectable(Contact contact);
    }

    private final Callback callback;

    public SelectListener(Activity activity, List<Contact> contacts, List<Contact> starred, Callback callback) {
        super(activity, contacts, starred);
        this.callback = callback;
    }

    @Override
    public View getItemView(int position, View view, ViewGroup parent) {
        View itemView = super.getItemView(position, view, parent);
        ViewHolder holder = (ViewHolder) itemView.getTag();
        Contact contact = (Contact) getItem(position);
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.checkBox.setChecked(callback != null && callback.isContactSelected(contact));
        holder.checkBox.setEnabled(callback == null || callback.isContactSelectable(contact));
        return itemView;
    }
}
