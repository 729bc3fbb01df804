/*
 * Requests a WeChat order for the BoxPayActivity's current order by sending the user id and order
 * id to wx/createorder. On status 200 it lets WxManagerUtils start the payment with the
 * application context. Unlike the Alipay path, no result is sent through payHandler here. A
 * non-200 reply and any exception both end in the same fixed failure toast.
 */
package app.activity.callback;

import android.content.Context;
import android.widget.Toast;

import app.jsbridge.BoxUtil;
import com.ixlano.www.utils.ToastUtil;
import com.ixlano.www.utils.WxManagerUtils;

import com.ixlano.www.activity.BoxPayActivity;

import java.util.HashMap;

/**
 * Creates a WeChat order on the server and passes the returned "data" object to
 * WxManagerUtils.callWxPay.
 */
final public class WechatOrderTask implements Runnable {
    public final BoxPayActivity activity;

    public WechatOrderTask(BoxPayActivity aActivity) {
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
        params.put("orderid", activity.getOrderInfo().getIntValue("orderid"));
        try {
            Context applicationContext1 = activity.getApplicationContext();
            com.alibaba.fastjson.JSONObject wxResult = com.alibaba.fastjson.JSON.parseObject(activity.postJson(boxUtil.getBaseUrl(applicationContext1) + "wx/createorder", params.toString()));
            // Only status is checked; the data object is passed on as it is, so a 200 reply
            // without data reaches callWxPay with null.
            if (wxResult != null && wxResult.getIntValue("status") == 200) {
                Context context = activity.getApplicationContext();
                com.alibaba.fastjson.JSONObject wxInfo = wxResult.getJSONObject("data");
                WxManagerUtils.Companion.callWxPay(context, wxInfo);
            } else {
                String msg;
                msg = "生成微信订单失败，请稍后再支付";
                Toast toast = ToastUtil.mToast;
                toast.setText(msg);
                toast = ToastUtil.mToast;
                toast.show();
            }
        } catch (Exception e) {
            String msg;
            msg = "生成微信订单失败，请稍后再支付";
            Toast toast = ToastUtil.mToast;
            toast.setText(msg);
            toast = ToastUtil.mToast;
            toast.show();
            e.printStackTrace();
        }
    }
}
