package com.ixlano.www.modal

import java.io.Serializable

/**
 * 书签描述：页码与备注
 */
class PDFBookSign(pno: Int, remark: String) : Serializable {
    var signRemark: String = ""
    var pageNo: Int = 0

    init {
        signRemark = remark
        pageNo = pno
    }
}
