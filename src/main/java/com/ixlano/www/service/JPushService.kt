/*
 * Declares a JPush common service subclass that keeps all of JCommonService's inherited behavior
 * unchanged.
 */
package com.ixlano.www.service

import cn.jpush.android.service.JCommonService

class JPushService : JCommonService() {

}
