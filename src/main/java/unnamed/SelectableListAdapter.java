/*
 * Builds a list of up to two sections of terminals from remote-device and order data and renders
 * each entry as a plain row. loadItems clears the sections, then adds one section for the valid
 * remotes from RemoteDeviceCache and one for the keys of OrderInfo.usedDevices, each only when it
 * has entries, so there may be zero, one or two sections. Entries from both sources are
 * ExpiringSession objects, and each contact is wrapped in a new one that holds only an id string
 * and a name.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dormetra.phonecall.OrderInfo;
import cn.com.dormetra.ui.layout.RoundImageView;

import java.util.List;

public final class SelectableListAdapter extends SectionedAdapter<cn.com.dormetra.ui.entity.ExpiringSession> {
    boolean checked = false;
    Activity activity;

    public SelectableListAdapter(Activity context) {
        super();
        this.activity = context;
        this.headersVisible = true;
        loadItems();
    }

    private void loadItems() {
        clear();

        RemoteDeviceCache.getInstance();
        List<cn.com.dormetra.ui.entity.ExpiringSession> validRemotes = RemoteDeviceCache.getValidRemotes();
        if (null != validRemotes && 0 < validRemotes.size()) {
            // The returned index is 0 here because the list was just cleared.
            int same = addSection("可临时遥控的会议终端       24小时");
            for (cn.com.dormetra.ui.entity.ExpiringSession remote : validRemotes) {
                addItem(same, remote);
            }
        }

        if (0 < OrderInfo.usedDevices.size()) {
            int oldUsed = addSection("我是固定使用人的会议终端");
            // Each used-device contact becomes a new ExpiringSession with just its id string and
            // display name, so both sections share one item type.
            for (cn.com.dormetra.phonecall.Contact contact : OrderInfo.usedDevices.keySet()) {
                cn.com.dormetra.ui.entity.ExpiringSession session = new cn.com.dormetra.ui.entity.ExpiringSession();
                session.setId(contact.getIdString());
                session.setName(contact.getNameOrDefault());
                addItem(oldUsed, session);
            }
        }
    }

    public static final class SelectionViewHolder {
        public CheckBox checkBox;
        public TextView titleView;
        public TextView subtitleView;
        public TextView countView;
        public RoundImageView avatarView; /* 头像 */
        public ImageView iconView;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // getView routes only item positions here, so getItem returns an ExpiringSession and never
        // a header's list.
        cn.com.dormetra.ui.entity.ExpiringSession remote = (cn.com.dormetra.ui.entity.ExpiringSession) getItem(position);
        SelectionViewHolder holder = null;
        if (null == convertView) {
            holder = new SelectionViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.activity_get_leased_terminal_list_item, parent, false);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_leased_terminal_checkbox);
            holder.titleView = (TextView) convertView.findViewById(R.id.call_record_list_item_user_name);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.manage_conf_terminal_message);
            holder.countView = (TextView) convertView.findViewById(R.id.call_record_list_time_continued_count);
            holder.avatarView = (RoundImageView) convertView.findViewById(R.id.image_item_photo);
            holder.iconView = (ImageView) convertView.findViewById(R.id.call_record_list_item_status_icon);
            convertView.setTag(holder);
        } else {
            holder = (SelectionViewHolder) convertView.getTag();
        }

        // Looks up a contact from the session id with TYPE_OTHER to get its display name.
        final cn.com.dormetra.phonecall.Contact contact = cn.com.dormetra.phonecall.Contact.obtainByString(remote.getId(), cn.com.dormetra.phonecall.Contact.TYPE_OTHER);
        // The checkbox, status icon, badge and count are reset on every bind because recycled rows
        // keep the previous item's state.
        holder.iconView.setVisibility(View.GONE);
        holder.avatarView.setBadgeRadius(0);
        holder.iconView.setVisibility(View.GONE);
        holder.checkBox.setVisibility(View.GONE);
        String name = contact.getNameOrDefault();
        // Falls back to the name stored on the session when the contact gives a null or empty
        // name.
        if (null == name || 0 == name.length()) {
            name = remote.getName();
        }
        holder.titleView.setText(name);
        holder.countView.setText("");
        holder.avatarView.setImageResource(R.drawable.ico_tether_pad);

        return convertView;
    }

    /**
     * Rebuilds both sections from the current sources; loadItems already refreshes through clear
     * and addItem.
     */
    public final void reload() {
        loadItems();
        notifyDataSetChanged();
    }
}
