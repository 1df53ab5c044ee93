/*
 * Hosts a three-step order flow in one fragment container: an order-number input, the details of
 * the fetched order, and a device claim view. queryOrder fetches the order and swaps in the result
 * fragment, showTerminalFragment swaps in the claim view, and showClaimDialog confirms and submits
 * the claim. queryOrder stores orderId and the claim request reads it, so a query must happen
 * before a claim.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.OrderInfo2;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.CheckOrderInfoFragment;
import unnamed.CheckOrderInputFragment;
import unnamed.OrderDeviceFragment;
import unnamed.ViewUtils;

public class CheckOrderActivity extends BaseActivity {
    public String orderId;
    public OrderInfo2 orderInfo;
    /**
     * Each fragment is created on first use and reused afterwards, so showing a step again adds
     * the same instance.
     */
    CheckOrderInputFragment queryFragment;
    CheckOrderInfoFragment resultFragment;
    OrderDeviceFragment claimFragment;


    @Override public int getLayoutResId() {
        return R.layout.activity_check_order;
    }

    @Override
    public void initViews() {
        super.initViews();

        if (queryFragment == null)
            queryFragment = new CheckOrderInputFragment();
        // The input fragment passes false as the third argument, while the later steps pass true.
        addFragment(R.id.fragment_container, queryFragment, false, queryFragment.getClass().getName());
    }

    @Override
    public void initListeners(Activity activity) {
        super.initListeners(activity);
    }

    public void queryOrder(String orderId) {
        // Stored before the request so that showClaimDialog later claims the order that was
        // queried.
        this.orderId = orderId;

        activityHelper.showProgress("正在查询订单信息，请稍候...");
        OrderInfo2.fetchOrder(this.orderId, new AppContext.Consumer<OrderInfo2>() {
            @Override
            public void accept(OrderInfo2 object) {
                orderInfo = object;

                // A null order dismisses progress with a retry message and keeps the input step;
                // orderInfo is still overwritten with null.
                if (orderInfo == null) {
                    activityHelper.dismissProgress("查询失败，请重试");
                    return;
                }

                // Only a found order sends message 10001, shows the result fragment and hides the
                // keyboard.
                activityHelper.sendMessage(10001, null);

                if (resultFragment == null)
                    resultFragment = new CheckOrderInfoFragment();
                addFragment(R.id.fragment_container, resultFragment, true, resultFragment.getClass().getName());

                ViewUtils.hideKeyboard(CheckOrderActivity.this);
            }
        });
    }

    public void showTerminalFragment() {
        if (claimFragment == null)
            claimFragment = new OrderDeviceFragment();
        addFragment(R.id.fragment_container, claimFragment, true, claimFragment.getClass().getName());
    }

    /**
     * Choosing no closes the dialog and never calls callback; choosing yes claims orderId and
     * reports true or false.
     */
    public void showClaimDialog(final AppContext.Consumer<Boolean> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("领用会议终端")
                .setMessage("领用会议终端后，您将成为此订单下所有话机的管理员。一个订单只能被领用一次。现在领用吗？")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activityHelper.showProgress("正在领用会议终端...");
                        ApiClient.claimOrder(orderId, new ApiClient.ResultCallback() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                activityHelper.dismissProgress("领用成功");

                                // The callback is optional and, for both outcomes, runs on the UI
                                // thread after the progress dialog is dismissed.
                                if (callback != null)
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.accept(true);
                                        }
                                    });
                            }

                            @Override
                            public void onFailure(int errorCode, JSONObject data) {
                                activityHelper.dismissProgress("领用失败");

                                if (callback != null)
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.accept(false);
                                        }
                                    });
                            }
                        });
                    }
                });
        builder.show();
    }
}
