/*
 * Mutable holder of six string fields, such as appid and prepayid, each starting empty.
 */
package com.ixlano.www.modal

class BoxPayEntity {
    var appid: String = ""
    var partnerid: String = ""
    var prepayid: String = ""
    var noncestr: String = ""
    var timestamp: String = ""
    var packageV: String = ""
}
