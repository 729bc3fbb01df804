/*
 * Runs the Alipay payment for the order held by BoxPayActivity. It posts the user id and order id
 * to the server's ali/createorder endpoint and hands the returned order string to the Alipay SDK's
 * PayTask. The SDK result then goes to the activity's payHandler. Any failure, from a bad reply to
 * a thrown exception, ends in the same fixed failure toast instead of a payment.
 */
package app.activity.callback;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.jsbridge.BoxUtil;
import com.ixlano.www.utils.ToastUtil;

import com.alipay.sdk.app.PayTask;
import com.ixlano.www.activity.BoxPayActivity;

import java.util.HashMap;
import java.util.Map;

final public class AlipayOrderTask implements Runnable {
    public final BoxPayActivity activity;

    public AlipayOrderTask(BoxPayActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public final void run() {
        BoxPayActivity activity = this.activity;
        HashMap<String,Object> params = new HashMap<String,Object>();
        BoxUtil boxUtil = BoxUtil.INSTANCE;
        Context applicationContext = activity.getApplicationContext();
        params.put("userid", boxUtil.getUserId(applicationContext));
        // fastjson's getIntValue yields 0 when orderid is absent, so the request still goes out
        // with orderid 0.
        params.put("orderid", activity.getOrderInfo().getIntValue("orderid"));
        try {
            Context applicationContext1 = activity.getApplicationContext();
            com.alibaba.fastjson.JSONObject aliResult = com.alibaba.fastjson.JSON.parseObject(activity.postJson(boxUtil.getBaseUrl(applicationContext1) + "ali/createorder", params.toString()));
            // The order string travels in message, so a reply like {"status":200,"message":""}
            // still counts as a failure and shows the toast.
            if ((aliResult != null && aliResult.getIntValue("status") == 200) && !TextUtils.isEmpty(aliResult.getString("message"))) {
                Context context = activity.context;
                // The cast requires activity.context to be an AppCompatActivity; any other context
                // throws here and lands in the catch below.
                PayTask taskpay = new PayTask((AppCompatActivity) context);
                Map<String, String> result = taskpay.payV2(aliResult.getString("message"), true);
                // payV2 returns only once the payment flow ends, and its result map is sent to
                // payHandler tagged what = 1 so the handler can recognise it.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                activity.payHandler.sendMessage(msg);
            } else {
                String msg;
                msg = "生成支付宝订单失败，请稍后再支付";
                Toast toast = ToastUtil.mToast;
                toast.setText(msg);
                toast = ToastUtil.mToast;
                toast.show();
            }
        } catch (Exception e) {
            String msg;
            e.printStackTrace();
            msg = "生成支付宝订单失败，请稍后再支付";
            Toast toast = ToastUtil.mToast;
            toast.setText(msg);
            toast = ToastUtil.mToast;
            toast.show();
        }
    }
}
