/*
 * Base for fragment-hosting screens. onCreate sets up the action bar for Up navigation and
 * inflates the subclass layout from getLayoutResId. On API 19 and above it makes the status bar
 * translucent, then runs the Bootstrapper tint steps. It keeps the name of the top back stack
 * entry in currentTag and registers a receiver that finishes the screen when a login-status
 * broadcast arrives while logged out. onDestroy undoes the helper and receiver setup from
 * onCreate, and the Home item pops fragments before leaving the activity.
 */
package cn.com.dormetra.ui.activity;

import android.app.ActionBar;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import unnamed.ActivityHelper;
import unnamed.Bootstrapper;
import unnamed.PrefsStore;
import unnamed.ProgressHandler;
import unnamed.ServerEnvironment;
import unnamed.ViewUtils;

public abstract class BaseFragmentActivity extends FragmentActivity implements ProgressHandler.MessageCallback {
    public abstract int getLayoutResId();

    /**
     * Built at field initialisation with this activity passed twice, once as the context and once
     * as the MessageCallback this class implements. onDestroy releases it.
     */
    ProgressHandler helper = new ProgressHandler(this, this);
    String currentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        // The layout comes from the subclass, so getLayoutResId must return a valid layout before
        // onCreate runs.
        setContentView(getLayoutResId());
        
        // FLAG_TRANSLUCENT_STATUS exists only from API 19 (KitKat), hence the version guard.
        if (Build.VERSION.SDK_INT >= 19) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        Bootstrapper bootstrapper = new Bootstrapper(this);
        bootstrapper.initStatusBar();
        bootstrapper.initNavigationBar();
        bootstrapper.initTintColor();
        bootstrapper.applyTint();
        
        // remember the name of the topmost back stack entry
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            
			@Override
			public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() == 0) {
                    currentTag = null;
                }
                else {
                    // The top entry is the last index: with 3 entries it reads entry 2. The name
                    // is whatever was passed to addToBackStack and may be null.
                    currentTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
                }
			}
		});
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.com.homedoorbroadcast.logStatusChanged");
		// Registered on every onCreate and unregistered in onDestroy; the two must stay paired,
		// because unregistering a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(logStatusReceiver, intentFilter);
        
    }
    
    BroadcastReceiver logStatusReceiver = new BroadcastReceiver() {
           @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cn.com.homedoorbroadcast.logStatusChanged")) {
                if (PrefsStore.hasLogin()) {
                }
                else {
                    // Class names are compared exactly, so only LoginActivity itself stays open;
                    // every other subclass, including a subclass of LoginActivity, finishes on
                    // logout.
                    if (!BaseFragmentActivity.this.getClass().getName().equals(LoginActivity.class.getName())) {
                        finish();
                    }
                }
            }
        }
	};

    @Override
    protected void onDestroy() {
        helper.release();
        unregisterReceiver(logStatusReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	if ("public".equals(ServerEnvironment.getEnvName())) {
    		ActivityHelper.onResume(this);
    	}

    }

    @Override
    protected void onPause() {
    	super.onPause();
    	if ("public".equals(ServerEnvironment.getEnvName())) {
    		ActivityHelper.onPause(this);
    	}
    	// The keyboard is hidden on every pause, whatever the environment name.
    	ViewUtils.hideKeyboard(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The result of super is ignored and true is always returned, so every menu item counts as
    	// handled.
    	super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Fragments on the back stack are popped one at a time before the activity itself
                // is left.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                }
                else {
                    Intent upIntent = NavUtils.getParentActivityIntent(this);
                    // A null intent means no parent activity is declared, so the screen just
                    // closes.
                    if (upIntent == null) {
                        finish();
                    }
                    else if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        TaskStackBuilder.create(this)
                                .addNextIntentWithParentStack(upIntent).startActivities();
                    }
                    else {
                        // CLEAR_TOP returns to an existing parent instance and drops the
                        // activities above it.
                        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        NavUtils.navigateUpTo(this, upIntent);
                    }
                }
                break;
        }
        return true;
    }
    
    public final ProgressHandler getHelper() {
    	return helper;
    }

}
