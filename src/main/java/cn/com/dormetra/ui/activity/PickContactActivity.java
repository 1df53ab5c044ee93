/*
 * A ContactSelectFragment shows the contacts and asks this activity, through the listener
 * callbacks, whether each contact is selected, selectable or refused. It reports each selection
 * change back, so selectedIds is the one record of the choice. Tapping a group pushes a fragment
 * with that group's members onto the back stack. A valid "groupid" extra opens that group's
 * members directly, with no back stack entry. The extras also set the mode, the limit, the title,
 * and the disabled and preselected ids.
 */
package cn.com.dormetra.ui.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;

import java.util.ArrayList;

import unnamed.AppContext;
import unnamed.ContactListFragment;
import unnamed.ContactSelectFragment;
import unnamed.SelectListener;
import unnamed.ViewUtils;

/**
 * Contact picker. It returns the selected ids as a long array under
 * "cn.com.dormetra.selected_contact_ids". Single-select returns on the first item click;
 * multi-select returns from the menu.
 */
public class PickContactActivity extends BaseActivity implements SelectListener.Callback,
    ContactListFragment.ItemClickListener, ContactSelectFragment.ContactSelectListener {

  ContactSelectFragment contactFragment;

  ContactSelectFragment groupContactFragment;

  int maxCount;

  boolean multiSelect;

  ArrayList<Long> disabledIds;

  ArrayList<Long> selectedIds = new ArrayList<Long>();

  @Override
  public final int getLayoutResId() {
    return R.layout.activity_fragment_container;
  }

  @Override
  public final void initViews() {
    super.initViews();
    Intent intent = getIntent();
    multiSelect = intent.getBooleanExtra("multi-select", false);
    // Without a "max" extra the limit is Integer.MAX_VALUE, so the count never blocks a selection.
    maxCount = intent.getIntExtra("max", Integer.MAX_VALUE);
    String title = intent.getStringExtra("title");
    String groupId = intent.getStringExtra("groupid");
    disabledIds = (ArrayList<Long>) intent.getSerializableExtra("disabledIdList");
    ArrayList<Long> list = (ArrayList<Long>) intent.getSerializableExtra("selectedIdList");
    // A preselected list replaces the empty default only when the caller supplies one.
    if (list != null) {
      selectedIds = list;
    }
    getActionBar().setTitle(title);
    // findGroupById decides which view opens: a found group shows its members at once, and
    // otherwise the full contact fragment is added.
    ChatGroup group = ChatGroup.findGroupById(groupId);
    if (group != null) {
      openGroupContacts(group, false);
    } else {
      // An existing fragment is reused instead of creating a second one.
      contactFragment = contactFragment == null ? ContactSelectFragment.newInstance(null, true, true) : contactFragment;
      contactFragment.setListener(this);
      getFragmentManager().beginTransaction().add(R.id.contentPanel, contactFragment).commit();
    }
    // Added here and removed in onDestroy, so the listener lives exactly as long as the activity.
    getFragmentManager().addOnBackStackChangedListener(backStackListener);
  }

  @Override
  protected void onDestroy() {
    getFragmentManager().removeOnBackStackChangedListener(backStackListener);
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Listeners are attached again on resume, so both fragments call back into this instance.
    if (contactFragment != null) {
      contactFragment.setListener(this);
    }
    if (groupContactFragment != null) {
      groupContactFragment.setListener(this);
    }
  }

  FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

    @Override
    public void onBackStackChanged() {
      // When the back stack empties, the user has returned from a group's member list. The top
      // list is then refreshed so selections made inside the group show.
      if (contactFragment != null && getFragmentManager().getBackStackEntryCount() == 0) {
        contactFragment.refreshAdapter();
      }
    }

  };

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.menu_pick_activity, menu);
    // Returning multiSelect hides the menu in single-select mode, where an item click returns the
    // result instead.
    return multiSelect;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
      // The menu action returns the current selection as the result and closes.
      case R.id.menu_pick_create_group: {
        Intent intent = getIntent();
        intent.putExtra("cn.com.dormetra.selected_contact_ids", AppContext.toLongArray(selectedIds));
        setResult(RESULT_OK, intent);
        finish();
        return true;
      }
    }
    // Every item, handled or not, is reported as consumed.
    return true;
  }

  @Override
  public final void onSelectionConfirmed() {
  }

  @Override
  public final void onItemClicked() {
    // In single-select mode the first item click returns whatever selectedIds holds at that
    // moment. In multi-select mode it does nothing.
    if (!multiSelect) {
      Intent intent = getIntent();
      intent.putExtra("cn.com.dormetra.selected_contact_ids", AppContext.toLongArray(selectedIds));
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  @Override
  public final void onGroupClicked(ChatGroup group) {
    openGroupContacts(group, true);
  }

  private void openGroupContacts(ChatGroup group, boolean addToBackStack) {
    groupContactFragment = ContactSelectFragment.newInstance(group.getId(), false, true);
    groupContactFragment.setListener(this);
    addFragment(R.id.contentPanel, groupContactFragment, addToBackStack, "mGroupContactFragment");
  }

  @Override
  public final boolean isSelectionRefused(Contact contact) {
    boolean maxExceeded = false;
    // Only adding a contact is limited, so removing one already selected is never refused. With
    // max=3 and 3 selected, a new contact triggers a toast and true, while a selected contact
    // gives false.
    if (!selectedIds.contains(contact.getId())) {
      if (selectedIds.size() >= maxCount) {
        ViewUtils.showToast("超过最大选择数");
        maxExceeded = true;
      }
    }
    return maxExceeded;
  }

  @Override
  public final boolean isContactSelected(Contact contact) {
    return selectedIds != null && contact != null ? selectedIds.contains(contact.getId()) : false;
  }

  @Override
  public final boolean isContactSelectable(Contact contact) {
    // A contact is selectable when there is no disabled list, when it is null, or when its id is
    // not in the list.
    return disabledIds == null || contact == null || !disabledIds.contains(contact.getId());
  }

  @Override
  public final void onContactSelected(Contact contact) {
    // Ids are appended with no duplicate check, and isSelectionRefused counts them by list size.
    selectedIds.add(contact.getId());
  }

  @Override
  public final void onContactDeselected(Contact contact) {
    // Boxing to Long calls List.remove(Object), so the id is removed by value and not treated as
    // an index.
    selectedIds.remove(Long.valueOf(contact.getId()));
  }
}
