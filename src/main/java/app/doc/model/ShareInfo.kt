package app.doc.model

import java.io.Serializable

/** A share log sent to box/req. */
class ShareInfo : Serializable {
    var userid = ""
    var devicename = ""
    var requestuser = ""
    var deviceversion = ""
    var deviceplatform = ""
    var menuname = ""
}
