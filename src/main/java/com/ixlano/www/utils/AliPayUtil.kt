/*
 * Builds an Alipay mobile payment order string from a product subject, body and price. Each field
 * is written as key="value" and joined with &, and the trade number comes from the current time
 * plus a random number.
 */
package com.ixlano.www.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

object AliPayUtil {

    // 商户PID
    private val PARTNER = ""
    // 商户收款账号
    private val SELLER = ""

    /**
     * create the order info. 创建订单信息
     *
     */
    fun getOrderInfo(subject: String, body: String, price: String): String {
        // 签约合作者身份ID
        var orderInfo = "partner=" + "\"" + PARTNER + "\""

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + SELLER + "\""

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + getOutTradeNo() + "\""

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\""

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\""

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\""

        // 服务器异步通知页面
        orderInfo += "&notify_url=" + "\"" + "http://notify.msp.hk/notify.htm" + "\""

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\""

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\""

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\""

        // 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=\"30m\""

        // 支付成功后，该页面会被自动调用
        orderInfo += "&return_url=\"m.alipay.com\""

        // Subject, body and price go verbatim between the quotes, so a price of "0.01" gives
        // &total_fee="0.01".
        return orderInfo
    }

    /**
     * get the out_trade_no for an order. 获取外部订单号
     *
     */
    private fun getOutTradeNo(): String {
        // This pattern always yields exactly 14 digits.
        val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        var key = format.format(Date())

        val r = Random()
        // nextInt can be negative, so the appended text may begin with a minus sign.
        key = key + r!!.nextInt()
        // Keeping 15 characters leaves the 14-digit timestamp plus one more character, the random
        // number's first digit or "-"; appending -42 keeps only the "-".
        key = key.substring(0, 15)
        return key
    }

    /**
     * Gives the sign type pair in the same key="value" quoting that getOrderInfo uses.
     */
    private val signType: String
        get() = "sign_type=\"RSA\""

}
