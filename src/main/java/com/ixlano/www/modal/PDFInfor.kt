package com.ixlano.www.modal

import java.io.Serializable

/**
 * 电子书描述类
 */
class PDFInfor : Serializable {
    var dataid: Int = 0
    var pageIndex: Int = 0
    var maxPages: Int = 0
    var userid: Int = 0
    var filename: String = ""
    var baseapp: String = ""
    var maxzoom = 20
    var filepath: String = ""
    var fileurl: String = ""
    var filecachekey: String = ""
    var channel: String = ""
    var channeltp: Int = 0
    /**
     * Nullable unlike the other strings, so readers must handle null as well as empty.
     */
    var channelkey: String? = ""
    var relativepath:String=""

}
