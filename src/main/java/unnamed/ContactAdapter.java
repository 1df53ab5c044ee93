package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;

import java.util.ArrayList;

/**
 * Rows of chat groups: avatar, display name, a badge (hidden unless a subclass shows it) and a
 * checkbox. The groups come from load(), which subclasses override to list other groups.
 */
public class ContactAdapter extends BaseAdapter {
    protected Context context;
    protected ArrayList<ChatGroup> groups = new ArrayList<>();
    private final boolean showCheckBox;

    public ContactAdapter(Context context) {
        this(context, false);
    }

    public ContactAdapter(Context context, boolean showCheckBox) {
        this.context = context;
        this.showCheckBox = showCheckBox;
        load();
    }

    /** Fills groups; by default with all known groups. */
    public void load() {
        groups = new ArrayList<>(ChatGroup.getAllGroups());
    }

    public void refresh() {
        load();
        notifyDataSetChanged();
    }

    /** true while the user's own membership of that group is still pending. */
    public boolean isPending(int position) {
        return groups.get(position).isPending(Contact.self);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    /** Binds the row; the holder is the row's tag and records group, position and row view. */
    public View createView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_row, parent, false);
            holder = new ContactViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.group_row_name);
            holder.badgeView = convertView.findViewById(R.id.group_row_badge);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.group_row_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        ChatGroup group = groups.get(position);
        holder.group = group;
        holder.position = position;
        holder.view = convertView;
        holder.nameView.setText(group.getDisplayName());
        holder.badgeView.setVisibility(View.GONE);
        holder.checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        return convertView;
    }

    public static final class ContactViewHolder {
        public ChatGroup group;
        public int position;
        public View view;
        public TextView nameView;
        public View badgeView;
        public CheckBox checkBox;
    }
}
