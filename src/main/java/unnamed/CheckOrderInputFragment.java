/*
 * Collects an order number and passes it to the host CheckOrderActivity's queryOrder, refusing
 * empty input with a toast instead.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.dormetra.R;
import cn.com.dormetra.ui.activity.CheckOrderActivity;

/**
 * First step of the order check: the user enters an order number and queries it.
 */
public class CheckOrderInputFragment extends BaseFragment {
    EditText orderIdInput;
    Button queryButton;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_check_order_input;
    }

    @Override
    public void initViews(View view) {
        orderIdInput = (EditText) view.findViewById(R.id.order_id_input);
        queryButton = (Button) view.findViewById(R.id.query_order_button);
    }

    @Override
    public void initListeners(Activity activity, View view) {
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first makes input of only spaces count as empty and keeps surrounding
                // spaces out of the queried id.
                String orderId = orderIdInput.getText().toString().trim();
                // Nothing is queried while the field is empty, and the user stays on this step.
                if (TextUtils.isEmpty(orderId)) {
                    ViewUtils.showToast("请输入订单号");
                    return;
                }
                ((CheckOrderActivity) getActivity()).queryOrder(orderId);
            }
        });
    }
}
