package com.ixlano.www.modal

import java.io.Serializable

/** A share log sent to baseapp + box/req. */
class BoxAppLog : Serializable {
    var baseapp = ""
    var userid = ""
    var devicename = ""
    var requestuser = ""
    var devicemodel = ""
    var deviceversion = ""
    var deviceplatform = ""
    var menuname = ""
}
