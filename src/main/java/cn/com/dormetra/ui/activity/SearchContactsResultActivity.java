/*
 * Shows the contacts whose ids the caller passed in as a serialized list under "contact_list", and
 * opens a contact's detail screen when a row is tapped. initViews turns each id into a Contact,
 * drops ids that Contact.getById cannot resolve, and gives the resulting list to an adapter
 * subclass that relabels rows already accepted as friends. initListeners attaches the click
 * listener to the ListView that initViews looked up, so initViews has to run first.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContactListAdapter2;
import unnamed.FileLogger;

/**
 * 联系人搜索结果界面
 */
public class SearchContactsResultActivity extends BaseActivity {

    private ListView resultList;

    /**
     * The same list object is handed to the adapter in initViews, so it holds exactly the rows the
     * list shows.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();
    private ContactListAdapter2 adapter;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search_contacts_result;
    }

    @Override
    public final void initViews() {
        super.initViews();
        FileLogger.debug("initLayout");
        getActionBar().setTitle("搜索结果");
        // Emptied before filling so that a repeated initViews does not append the same contacts a
        // second time.
        contacts.clear();
        ArrayList<Long> results = (ArrayList<Long>) getIntent().getSerializableExtra("contact_list");
        for (Long contactId : results) {
            Contact contact = Contact.getById(contactId);
            // Ids that resolve to no contact are skipped, so three ids with one unknown give two
            // rows.
            if (null != contact) {
                contacts.add(contact);
            }
        }
        resultList = (ListView) findViewById(R.id.search_result_lv_list);
        adapter = new SearchResultAdapter(this, contacts);
        resultList.setAdapter(adapter);
    }

    @Override
    public final void initListeners(Activity activity) {
        resultList.setOnItemClickListener(itemClickListener);
    }

    /**
     * Adds one change to the base contact row: contacts accepted as friends get "已添加" in their
     * detail text.
     */
    final class SearchResultAdapter extends ContactListAdapter2 {

        public SearchResultAdapter(Activity context, List<Contact> list) {
            super(context, list, null);
        }

        @Override
        public final View getItemView(int position, View convertView, ViewGroup parent) {
            // The base adapter builds or recycles the row; the cast of its tag to ViewHolder below
            // relies on that view carrying one.
            convertView = super.getItemView(position, convertView, parent);
            Contact contact = (Contact) getItem(position);
            if (contact.isAcceptedFriend(true)) {
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.detailText.setText("已添加");
            }
            return convertView;
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(SearchContactsResultActivity.this, ContactDetailActivity.class);
            // getItemAtPosition is used with the ListView's own position, so any header rows are
            // already accounted for; the id goes to the detail screen as "contact_id".
            Contact contact = (Contact) resultList.getItemAtPosition(position);
            intent.putExtra("contact_id", contact.getId());
            startActivity(intent);
        }
    };
}
