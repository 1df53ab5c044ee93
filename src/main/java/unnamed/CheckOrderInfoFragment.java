/*
 * Shows one order as a multi-line text summary and opens its device list. Both the order data and
 * the navigation come from the host, which must be a CheckOrderActivity: initViews reads its
 * orderInfo once, and the button calls its showTerminalFragment.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.OrderInfo2;
import cn.com.dormetra.ui.activity.CheckOrderActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Second step of the order check: shows the queried order and leads on to its devices.
 */
public class CheckOrderInfoFragment extends BaseFragment {
    TextView orderInfoText;
    Button devicesButton;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_check_order_info;
    }

    @Override
    public void initViews(View view) {
        orderInfoText = (TextView) view.findViewById(R.id.order_info_text);
        devicesButton = (Button) view.findViewById(R.id.order_devices_button);

        // The order is read only when the view is built, so a later change to orderInfo is not
        // shown until the view is recreated.
        OrderInfo2 order = ((CheckOrderActivity) getActivity()).orderInfo;
        // With no order, the text view keeps whatever its layout sets.
        if (order != null) {
            String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(order.createTime.getTime());
            orderInfoText.setText("订单号：" + order.orderId
                    + "\n下单人：" + order.userName
                    + "\n手机号：" + order.mobile
                    + "\n金额：" + order.amount
                    + "\n下单时间：" + createTime
                    + "\n收货人：" + order.recName
                    + "\n收货电话：" + order.recPhone
                    + "\n收货地址：" + order.recAddress
                    + "\n终端数量：" + order.deviceCount);
        }
    }

    @Override
    public void initListeners(Activity activity, View view) {
        // The host is looked up through getActivity at click time rather than taken from the
        // activity argument.
        devicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckOrderActivity) getActivity()).showTerminalFragment();
            }
        });
    }
}
