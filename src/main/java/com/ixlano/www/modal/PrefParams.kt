/*
 * Singleton of string constants: a shared store name, key names for stored login values, and names
 * for notification actions and the extras they carry.
 */
package com.ixlano.www.modal

object PrefParams {

    /**
     * Name of the shared store; the constants after it are key names, not stored values.
     */
    val spName = "WX_SP"
    val CODE = "code"
    val ACCESS_TOKEN = "access_token"
    val REFRESH_TOKEN = "refresh_token"
    val WXOPENID = "wxopenid"

    /**
     * access_token接口调用凭证超时时间
     */
    val EXPIRES_IN = "expires_in"

    val IS_AUTH_LOGIN = "is_auth_login"
    /**
     * 微信 登录 通知
     */
    val WX_AUTH_LOGIN: String="authlogin"
    //分享通知
    val WX_SHARE: String="weixinshare"

    val WX_PAY: String="weixin_pay"

    /**
     * 进度通知参数名
     */
    val PROGRESS_KEY: String="share_of_progress"
    val PROGRESS_NUM: String="number_of_progress"
    val PROGRESS_ACTION: String="progressupdate"

    val PDF_FILE_KEY: String="cache_of_pdf"
    val PDF_ACTION_OPEN: String="openlocalpdf"

}
