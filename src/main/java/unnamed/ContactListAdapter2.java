/*
 * Builds a sectioned contact list: an optional starred section first, then one section per index
 * letter, each filled from lists sorted by the shared comparator. Rows are inflated once and
 * reused through a view holder stored as the view's tag. insertContact and removeContact keep that
 * layout afterwards. They find the letter section by its title and the slot by binary search, so
 * they need every section to stay in the comparator's order.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.ui.layout.RoundImageView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContactListAdapter2 extends SectionedAdapter<cn.com.dormetra.phonecall.Contact> {
    Activity activity;
    /**
     * Used both to sort the input lists and in the binary searches of insertContact and
     * removeContact; those searches find the right slot only while each section stays sorted by
     * this same order.
     */
    ContactComparator comparator = new ContactComparator();
    /**
     * When true, section 0 holds the starred contacts, so letter lookups start at section 1.
     */
    boolean hasStarredSection = false;

    public ContactListAdapter2(Activity activity, List<cn.com.dormetra.phonecall.Contact> contactList, List<cn.com.dormetra.phonecall.Contact> starredList, boolean showHeaders) {
        this.activity = activity;
        this.headersVisible = showHeaders;
        if (contactList.size() > 0) {
            // this account is never listed
            cn.com.dormetra.phonecall.Contact hiddenContact = cn.com.dormetra.phonecall.Contact.findByIdString("10010000153");
            if (hiddenContact != null) {
                contactList.remove(hiddenContact);
            }
            // Sorting groups equal index letters together; without it the letter loop below would
            // open a new section each time the letter changes, so A, B, A would give three
            // sections.
            Collections.sort(contactList, this.comparator);
        }
        if (starredList != null && starredList.size() > 0) {
            Collections.sort(starredList, this.comparator);
        }
        if (starredList != null && starredList.size() > 0) {
            this.hasStarredSection = true;
            // Added before any letter section, so it takes index 0, the position the letter
            // lookups skip.
            int starredSection = addSection("★关注好友");
            for (cn.com.dormetra.phonecall.Contact contact : starredList) {
                addItem(starredSection, contact);
            }
        }
        if (contactList != null && contactList.size() > 0) {
            int i = 0;
            // c starts as the zero char so the first contact opens a section. Example: letters A,
            // A, B give section A with two contacts and section B with one.
            char c = 0;
            for (cn.com.dormetra.phonecall.Contact contact : contactList) {
                char indexLetter = contact.getIndexLetter();
                if (indexLetter != c) {
                    i = addSection(String.valueOf(indexLetter));
                    c = indexLetter;
                }
                addItem(i, contact);
            }
        }
    }

    public ContactListAdapter2(Activity activity, List<cn.com.dormetra.phonecall.Contact> contacts, List<cn.com.dormetra.phonecall.Contact> starredList) {
        this(activity, contacts, starredList, true);
    }

    @Override
    public View getItemView(int i, View view, ViewGroup viewGroup) {
        return inflateItem(i, view, viewGroup, R.layout.item_contact_list_detail);
    }

    /**
     * Shared row builder: layoutId picks the layout, which must contain all six ids looked up
     * below, since a reused view is expected to carry the ViewHolder tag set here.
     */
    public final View inflateItem(int i, View view, ViewGroup viewGroup, int layoutId) {
        View itemView;
        ViewHolder holder;
        cn.com.dormetra.phonecall.Contact contact = (cn.com.dormetra.phonecall.Contact) getItem(i);
        if (view == null) {
            holder = new ViewHolder();
            itemView = LayoutInflater.from(this.activity).inflate(layoutId, viewGroup, false);
            holder.checkBox = (CheckBox) itemView.findViewById(R.id.contact_checkbox);
            holder.nameText = (TextView) itemView.findViewById(R.id.item_display_name_view);
            holder.statusText = (TextView) itemView.findViewById(R.id.item_detail_textview);
            holder.detailText = (TextView) itemView.findViewById(R.id.company_view);
            holder.avatar = (RoundImageView) itemView.findViewById(R.id.contacts_list_pic);
            holder.badge = (ImageView) itemView.findViewById(R.id.item_iswaitmdvice_view);
            itemView.setTag(holder);
        } else {
            itemView = view;
            holder = (ViewHolder) view.getTag();
        }
        // Every field is set again because a reused row still shows the previous contact; the
        // badge ends visible only for contacts where isOtherType is true.
        holder.badge.setVisibility(View.GONE);
        holder.avatar.setBadgeRadius(0.0F);
        holder.badge.setVisibility(contact.isOtherType() ? View.VISIBLE : View.GONE);
        holder.checkBox.setVisibility(View.GONE);
        holder.nameText.setText(contact.getNameOrDefault());
        holder.detailText.setText("");
        contact.showAvatar(false, holder.avatar);
        return itemView;
    }

    public static final class ViewHolder {
        public CheckBox checkBox;
        public TextView detailText;
        public RoundImageView avatar;
        public TextView nameText;
        public TextView statusText;
        public ImageView badge;
    }

    public final void insertContact(cn.com.dormetra.phonecall.Contact contact) {
        String letter = String.valueOf(contact.getIndexLetter().charValue());
        int i = this.hasStarredSection ? 1 : 0;
        // Scans the letter sections, comparing titles while ignoring case, up to the first title
        // not below the letter. Example: sections starred, A, C and letter B stop at index 2; as C
        // differs, a new section B is inserted there and C moves to 3.
        while (i < getSectionCount() && letter.compareToIgnoreCase(getSectionTitle(i)) > 0) {
            i++;
        }
        if (i >= getSectionCount() || letter.compareToIgnoreCase(getSectionTitle(i)) != 0) {
            addSection(i, letter);
        }
        cn.com.dormetra.phonecall.Contact[] sectionContacts = getSectionItems(i).toArray(new cn.com.dormetra.phonecall.Contact[0]);
        // A non-negative result means a comparator-equal contact is already there and nothing is
        // added; otherwise -result - 1 is the insertion slot, so -3 inserts at 2.
        int binarySearch = Arrays.binarySearch(sectionContacts, 0, sectionContacts.length, contact, this.comparator);
        if (binarySearch < 0) {
            insertItem(i, (-binarySearch) - 1, contact);
        }
        notifyDataSetChanged();
    }

    public final void removeContact(cn.com.dormetra.phonecall.Contact contact) {
        String letter = String.valueOf(contact.getIndexLetter().charValue());
        for (int i = this.hasStarredSection ? 1 : 0; i < getSectionCount(); i++) {
            int compareToIgnoreCase = letter.compareToIgnoreCase(getSectionTitle(i));
            // Section titles ascend, so the first title above the letter means no matching section
            // exists and the method returns.
            if (compareToIgnoreCase <= 0) {
                if (compareToIgnoreCase < 0) {
                    return;
                }
                cn.com.dormetra.phonecall.Contact[] sectionContacts = getSectionItems(i).toArray(new cn.com.dormetra.phonecall.Contact[0]);
                int binarySearch = Arrays.binarySearch(sectionContacts, 0, sectionContacts.length, contact, this.comparator);
                if (binarySearch >= 0) {
                    // Only a comparator-equal entry is removed; a section left empty is dropped so
                    // no bare header remains.
                    removeItem(i, binarySearch);
                    if (getSectionItemCount(i) == 0) {
                        removeSection(i);
                    }
                    notifyDataSetChanged();
                }
            }
        }
    }
}
