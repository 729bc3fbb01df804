/*
 * Shows an order payment screen built from a JSON order passed in the launching intent, lets the
 * user pick WeChat Pay or Alipay, and starts the matching order task on the inherited executor
 * when the confirm button is tapped. payType is the state shared by the two pay-method rows,
 * setPayType and the confirm listener. Outcomes arrive either through onWeixinPayResult or as
 * messages posted to payHandler, whose status decides whether PayFinishRunnable runs, the screen
 * waits, or it closes. postJson sends a JSON POST carrying the user's token header.
 */
package com.ixlano.www.activity

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.activity.callback.AlipayOrderTask
import app.activity.callback.PayFinishRunnable
import app.activity.callback.WechatOrderTask
import app.jsbridge.BoxUtil
import com.ixlano.www.utils.OkHttpRequestUtils
import com.ixlano.www.utils.ToastUtil
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixlano.www.R
import java.math.BigDecimal

class BoxPayActivity: BoxBaseActivity() {
    companion object {
        const val BASE_ZERO = 0b0
    }

    lateinit var context: Context
    lateinit var orderInfo: JSONObject
    private lateinit var aliCheckView: ImageView
    private lateinit var wechatCheckView: ImageView
    /**
     * Starts at 1, and onCreate also calls setPayType(1), so WeChat is preselected; the confirm
     * listener treats 1 as WeChat and any other value as Alipay.
     */
    private var payType: Int = 1
    /**
     * Created with Handler's no-argument constructor while the activity is constructed, so it
     * binds to that thread's looper and handleMessage runs there; results must reach it as Message
     * objects.
     */
    @JvmField val payHandler: PayResultHandler = PayResultHandler()

    override fun onWeixinPayResult(response: String) {
        // The response text is not inspected; every call schedules the same finish step that
        // PayResultHandler runs after a 9000 status.
        executor.execute(PayFinishRunnable(this))
    }

    fun postJson(url: String, json: String): String {
        val headers = HashMap<String, String>()
        // Requires a stored user record holding a token; its value goes out in the tokenstr header
        // alongside a UTF-8 JSON content type.
        headers["tokenstr"] = BoxUtil.getUserInfo(applicationContext).getString("token");
        headers["content-type"] = "application/json; charset=utf-8";
        return OkHttpRequestUtils.doPost(url, headers, json)
    }

    // 1 selects WeChat Pay, 2 selects Alipay
    fun setPayType(ptype: Int) {
        payType = ptype
        // Only 2 highlights the Alipay check; any other value, such as 0 or 3, highlights WeChat
        // while payType keeps the raw number.
        if (2 == ptype) {
            aliCheckView.setBackgroundResource(R.drawable.check_open);
            wechatCheckView.setBackgroundResource(R.drawable.check);
        } else {
            aliCheckView.setBackgroundResource(R.drawable.check);
            wechatCheckView.setBackgroundResource(R.drawable.check_open);
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_boxpay)

        val toolBar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolBar)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("订单支付")
        supportActionBar!!.setBackgroundDrawable(
                ColorDrawable(resources.getColor(R.color.box_color_gray, null)))

        val jsonStr = intent.getStringExtra("params")
        // The params extra must be a JSON object string; every later read of orderInfo depends on
        // it.
        orderInfo = JSON.parseObject(jsonStr)
        context = this
        aliCheckView = findViewById(R.id.img_check_ali)
        wechatCheckView = findViewById(R.id.img_check_wechat)

        val amount: BigDecimal? = orderInfo.getBigDecimal("amount")
        // The price key picks the layout: with it, price, amount and an optional duty discount
        // fill the price row; without it, only the amount is shown in the other view.
        if (orderInfo.containsKey("price")) {
            findViewById<RelativeLayout>(R.id.availPriceView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.priceLinearLayout).visibility = View.VISIBLE

            // containsKey only checks that the key exists, so a null price value makes this
            // non-null declaration throw.
            val price: BigDecimal = orderInfo.getBigDecimal("price")
            findViewById<TextView>(R.id.priceView).setText("￥" + price)
            findViewById<TextView>(R.id.amountView).setText("￥" + amount)
            if (orderInfo.containsKey("duty")) {
                val duty: BigDecimal? = orderInfo.getBigDecimal("duty")
                findViewById<TextView>(R.id.discountView).setText("(" + duty + "折)")
            } else {
                findViewById<TextView>(R.id.discountView).setText("")
            }
        } else {
            findViewById<LinearLayout>(R.id.priceLinearLayout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.availPriceView).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tvActualAmount).setText("￥"+amount)
        }
        findViewById<TextView>(R.id.tvOrderNo).setText(orderInfo.getString("orderno"))
        findViewById<TextView>(R.id.tvOrderSubject).setText(orderInfo.getString("subject"))

        val button: Button = findViewById(R.id.confirm)
        // Declared non-null, so an order without amount fails here even though the earlier
        // nullable read tolerated it.
        val amnt: BigDecimal = orderInfo.getBigDecimal("amount")
        button.setText("确认支付  ￥" + amnt)
        button.setOnClickListener {
            if(1 == payType) {
                executor.execute(WechatOrderTask(this))
            } else {
                executor.execute(AlipayOrderTask(this))
            }
        }
        // Runs after both check views are assigned, because setPayType touches those lateinit
        // fields.
        setPayType(1)
        findViewById<RelativeLayout>(R.id.aliContainer).setOnClickListener({setPayType(2)})
        findViewById<RelativeLayout>(R.id.wechatContainer).setOnClickListener({setPayType(1)})
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen but still falls through to the superclass.
        if(item.itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item)
    }

    inner class PayResultHandler: Handler() {
        override fun handleMessage(msg: Message) {
            // Messages with any other what value are ignored; obj must be a Map of strings or the
            // cast throws.
            if(msg.what == 1) { // 支付结果通知
                val obj = msg.obj as Map<String, String>
                val resultStatus: String? = obj["resultStatus"] // 支付状态
                val result: String? = obj["result"]; // 支付结果详情
                val memo: String? = obj["memo"]; // 提示信息

                // 9000 shows the success toast and runs PayFinishRunnable; 8000 only shows a
                // pending toast and keeps the screen open; any other or missing status shows the
                // failure toast and closes the screen.
                if("9000" == resultStatus) {
                    ToastUtil.mToast.setText("支付成功");
                    ToastUtil.mToast.show()
                    executor.execute(PayFinishRunnable(this@BoxPayActivity))
                } else if ("8000" == resultStatus) {
                    ToastUtil.mToast.setText("支付结果确认中")
                    ToastUtil.mToast.show()
                } else {
                    ToastUtil.mToast.setText("支付失败")
                    ToastUtil.mToast.show()
                    finish()
                }
            }
        }
    }
}
