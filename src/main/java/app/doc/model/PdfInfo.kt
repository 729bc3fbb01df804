/*
 * Serializable holder of mutable document settings; strings default to empty, flags to false and
 * most numbers to zero.
 */
package app.doc.model

import java.io.Serializable

class PdfInfo : Serializable {
    /**
     * Defaults to 20 rather than zero.
     */
    var maxzoom = 20
    var baseapp = ""
    var fileurl = ""
    var filepath = ""
    var mid = ""
    var filecachekey = ""
    var channel = ""
    var channelkey: String? = ""
    var channeltp: Int = 0
    var dataid: Int = 0
    var ispdf: Boolean = false
    var collected: Int = 0
    var sendable: Int = 0
    var filename = ""
    var menuurl = ""
    /**
     * Starts at -1, unlike the zero defaults of the other Int fields.
     */
    var switchOfMenu = -1
    var userid: Int = 0
    var x = "";
    var invalidMember = false
    var pageIndex: Int = 0;
    var maxPages: Int = 0;
    var realfile: String = "";
    var realfilepath: String = "";
    var relativepath: String = "";
}
