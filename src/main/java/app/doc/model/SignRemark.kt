/*
 * Serializable pairing of a page number with remark text, both set from constructor arguments.
 */
package app.doc.model

import java.io.Serializable

class SignRemark(pageNo: Int, remark: String) : Serializable {
    /**
     * 页码
     */
    var pageNo: Int
    /**
     * 批注内容
     */
    var signRemark: String = ""

    init {
        this.pageNo = pageNo
        this.signRemark = remark
    }
}
