/*
 * Hosts a ScannedBoxFragment in the view pager container and offers a scan menu item that opens
 * the QR capture screen. A successful scan result goes to JoinGroupFragment.handleScanResult along
 * with a progress handler.
 */
package cn.com.dormetra.ui.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import cn.com.dormetra.R;

import com.dtr.zxing.activity.CaptureActivity;

import unnamed.JoinGroupFragment;
import unnamed.ProgressHandler;
import unnamed.ScannedBoxFragment;

public class RemoteListActivity extends BaseActivity {

  @Override
  public final int getLayoutResId() {
    return R.layout.activity_group_contacts;
  }

  @Override
  public final void initViews() {
    super.initViews();
    getActionBar().setTitle("手机遥控器");
    getFragmentManager().beginTransaction().add(R.id.viewPager, new ScannedBoxFragment()).commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.menu_remote_activity, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_remote_scan: {
        Intent it = new Intent(this, CaptureActivity.class);
        // Request code 0 is the one onActivityResult checks for the scan result.
        startActivityForResult(it, 0);
        return true;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed scans are ignored, and the superclass always receives the result.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 0: {
          // The progress handler is created here when none exists yet, because handleScanResult
          // receives it as an argument.
          if (activityHelper==null) {
            activityHelper = new ProgressHandler(this, null);
          }
          JoinGroupFragment.handleScanResult(this, activityHelper, data);
          break;
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

}
