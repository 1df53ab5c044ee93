/*
 * Lets the user look up a contact by phone number with an optional country code, open their own QR
 * code or scan one, and see a list of CallLog entries that onDestroy marks read and saves through
 * the friendship-request store. initViews loads that list and subscribes to CallLog changes.
 * initListeners uses the view fields that initViews fills, so it must run after it. The add button
 * validates the number and calls ApiClient.lookupUser, and the reply leads to a contact detail
 * page, a result list page or a not-found message. Results from the scanner and the country picker
 * come back through onActivityResult under request codes 0 and 1.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.entity.Country;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.CallLog;
import cn.com.dormetra.ui.layout.LeftClearEditText;

import com.dtr.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.BatchedNotifier;
import unnamed.ContactListAdapter;
import unnamed.ApiClient;
import unnamed.CountryLoader;
import unnamed.JoinGroupFragment;

/**
 * 添加联系人页面
 */
public class NewContactRequestActivity extends BaseActivity {

    TextView countryCodeView;
    EditText countryCodeInput;
    LeftClearEditText   phoneInput;
    Button              addButton;
    View                myQrButton;
    View                scanButton;

    private ListView resultList;
    ContactListAdapter resultAdapter;
    /**
     * Shared with resultAdapter: loadContacts adds to this same list, and onDestroy marks every
     * entry in it read.
     */
    private ArrayList<CallLog> contacts;

    private List<Country> countries;

    AdapterView.OnItemClickListener contactClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(NewContactRequestActivity.this, ContactDetailActivity.class);
            // The row's device id is passed to the detail page as the contact_id extra.
            intent.putExtra("contact_id", ((CallLog) resultList.getItemAtPosition(position)).getDeviceId());
            startActivity(intent);
        }
    };

    BatchedNotifier.Listener<CallLog> dataListener = new BatchedNotifier.Listener() {
        // Reloads the request list, always on the UI thread
        @Override
        public final void onChanged(Object source, int event, Object[] attrs) {
            // Events 1, 2 and 3 reload the list; any other event code is ignored.
            switch(event) {
                case 1:
                case 2:
                case 3:
                    if(AppContext.isMainThread()) {
                        // New entries go to the top unsorted, and setContacts receives the same
                        // list object the adapter already holds.
                        resultAdapter.setContacts(loadContacts(false));
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                resultAdapter.setContacts(loadContacts(false));
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };

    TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
         
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String phone = s.toString();
            phone = normalizeNumber(phone);
            // Spaces and dashes are not counted: "138-0013 8000" becomes 11 digits and enables the
            // button, while a 9-digit entry leaves it disabled. The stricter check happens in the
            // click handler.
            addButton.setEnabled(phone.length() >= 10);
        }
    };

    View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The raw text stays in phone for the local fallback lookup below; intel is the
            // normalized number sent to the server.
            final String phone = phoneInput.getText().toString();
            String intel = normalizeNumber(phone);
            // A number starting with 0 is taken to carry its own prefix. Otherwise, when a country
            // number is typed, 00 and the country code are put in front: if getCountryCode gave
            // 86, 13800138000 would become 008613800138000, which is 15 digits.
            if(!intel.startsWith("0") && countryCodeInput.getText().toString().length() > 0) {
                Country country =  Country.findByCountryNum(countryCodeInput.getText().toString());
                intel = "00" + country.getCountryCode()+intel;
            }
            // After prefixing, the number must be 10 to 18 digits and nothing else. Letters, plus
            // signs or a longer result show the invalid-format dialog, and no request is sent.
            String exp = "[0-9]{10,18}";
            intel = normalizeNumber(intel);

            if (!intel.matches(exp)) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        NewContactRequestActivity.this);
                dialogBuilder.setTitle(R.string.error);
                dialogBuilder.setMessage(R.string.error_invalid_format);
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                dialogBuilder.show();

            } else {
                activityHelper.showProgress(R.string.add_contact_progress);
                // The callback chooses the next page by how many contacts the reply parses into.
                ApiClient.lookupUser(intel, new ApiClient.ResultCallback() {

                    @Override
                    public final void onSuccess(JSONObject result) {
                        ArrayList<Contact> contacts = Contact.parseList(result);
                        // With no server match, a locally stored contact with that id is tried if
                        // the raw text passes AppContext.isMobileNumber; only then does message
                        // 10004 report nothing found.
                        if (contacts == null || contacts.size() == 0) {
                            Contact contact = null;
                            if (AppContext.isMobileNumber(phone))
                                contact = Contact.fetchById(Long.valueOf(phone));

                            if (contact != null) {
                                Intent intent = new Intent(NewContactRequestActivity.this, ContactDetailActivity.class);
                                intent.putExtra("contact_id", contact.getId());
                                startActivity(intent);

                            } else {
                                activityHelper.sendMessage(10004, "未搜索到符合条件的联系人");
                                
                            }

                        } else if (contacts.size() == 1) {
                            Contact contact = contacts.get(0);
                            Intent intent = new Intent(NewContactRequestActivity.this,ContactDetailActivity.class);
                            intent.putExtra("contact_id", contact.getId());
                            startActivity(intent);

                        } else {
                            // With several matches, their ids go to the search result page as a
                            // list of Long values.
                            ArrayList<Long> contactList = new ArrayList<>();
                            for (Contact contact : contacts)
                                contactList.add(contact.getId());
                            Intent intent2 = new Intent(NewContactRequestActivity.this, SearchContactsResultActivity.class);
                            intent2.putExtra("contact_list", contactList);
                            startActivity(intent2);
                            
                        }
                        // Sent on every success path, after the navigation or the 10004 message.
                        activityHelper.sendMessage(10001, null);
                    }

                    @Override
                    public final void onFailure(int code, JSONObject result) {
                        // Code 204 gets the no-result error; any other failure code gets the
                        // generic search error.
                        if (code == 204)
                            activityHelper.showError(R.string.search_failed_no_result);
                        else
                            activityHelper.showError(R.string.search_failed);

                    }
                });
            }
        }
    };

    View.OnClickListener myQrClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewContactRequestActivity.this,MyQrCodeActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewContactRequestActivity.this, CaptureActivity.class);
            // Request code 0 marks the scanner result in onActivityResult.
            startActivityForResult(intent, 0);
        }
    };
    private View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewContactRequestActivity.this, SelectCountryActivity.class);
            // Request code 1 marks the country picker result in onActivityResult.
            startActivityForResult(intent, 1);

        }
    };
    private TextWatcher countryTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit of the country number updates the label with the matching country name.
            String countryName = Country.getCountryNameByNum(s.toString());
            countryCodeView.setText(countryName);
        }
    };

    @Override
    public final int getLayoutResId() {
        return R.layout.fragment_contacts_add;
    }

    @Override
    public final void initViews() {
        super.initViews();
        getActionBar().setTitle("添加好友");
        countryCodeView = (TextView) findViewById(R.id.txtCountryCode);
        countryCodeInput = (EditText) findViewById(R.id.countryInput);
        resultList      = (ListView) findViewById(R.id.contactListView);
        phoneInput      = (LeftClearEditText) findViewById(R.id.phoneInput);
        addButton       = (Button) findViewById(R.id.addButton);
        myQrButton      = findViewById(R.id.btnMyQrCode);
        scanButton      = findViewById(R.id.btnScan);

        loadContacts(true);
        resultAdapter   = new ContactListAdapter(resultList, this, contacts);
        resultList.setAdapter(resultAdapter);

        // Stays disabled until phoneTextWatcher counts at least ten digits.
        addButton.setEnabled(false);
        // Paired with removeListener in onDestroy, so the listener stops reloading this list once
        // the activity is destroyed.
        CallLog.addListener(dataListener);

        // Collections.sort orders the loaded countries by Country's natural ordering.
        countries = CountryLoader.loadCountries(CountryLoader.openSource(this));
        Collections.sort(countries);
    }

    @Override
    public final void initListeners(Activity activity) {

        countryCodeView.setOnClickListener(countryClickListener);
        countryCodeInput.addTextChangedListener(countryTextWatcher);
        resultList.setOnItemClickListener(contactClickListener);
        phoneInput.addTextChangedListener(phoneTextWatcher);
        addButton.setOnClickListener(addClickListener);
        myQrButton.setOnClickListener(myQrClickListener);
        scanButton.setOnClickListener(scanClickListener);

    }

    @Override
    public void onDestroy() {
        // Unsubscribing before the loop below stops later reloads from adding entries to contacts
        // from this point on.
        CallLog.removeListener(dataListener);
        super.onDestroy();

        ChatDatabase chatDatabase = ChatDatabase.getInstance();
        // Every entry still in the list, including those added by earlier reloads, is marked read
        // and written back through ChatDatabase.
        for (CallLog contact : contacts) {
            contact.markRead();
            chatDatabase.updateFriendshipRequest(contact);
        }
    }
    
    /**
     * Merges CallLog.getAll() into the existing list instead of replacing it. Entries are never
     * removed, contains (by equals) skips duplicates, and each new entry is inserted at index 0,
     * so from an empty list a getAll of A, B gives B, A. Sorting by CallLog's natural order
     * happens only when sort is true, which only initViews asks for.
     */
    ArrayList<CallLog> loadContacts(boolean sort) {
        if (contacts == null) contacts = new ArrayList<CallLog>();
        for (CallLog friendshipRequest : CallLog.getAll()) {
            if (friendshipRequest != null) {
                if (!contacts.contains(friendshipRequest)){
                    contacts.add(0, friendshipRequest);
                }
            }
        } 

        if (sort) {
            Collections.sort(contacts);
        }

        return contacts;
    }
    /**
     * Removes only spaces and dashes; other characters such as + or parentheses remain and later
     * fail the digit pattern.
     */
    private static String normalizeNumber(String phone) {
        return phone.replace(" ", "").replace("-", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 0:
                    JoinGroupFragment.handleScanResult(this, activityHelper, data);
                    break;

                case 1:
                    // Falls back to 86 when the picker sets no countryCode extra. Setting the
                    // input text also fires countryTextWatcher, and the next line then sets the
                    // label from the code.
                    int countryCode = data.getIntExtra("countryCode", 86);
                    countryCodeInput.setText(String.valueOf(countryCode));
                    countryCodeView.setText(Country.getCountryNameByCode(countryCode));
                    break;

                default:
                    break;
            }
        }
    }
}
