/*
 * Serializable operation pairing an integer code with a string payload, both assigned through the
 * constructor.
 */
package app.doc.event

import java.io.Serializable

class DocOperation : Serializable {
    companion object {
        /**
         * Callback codes equal the request code plus 50, so 2 gives 52; code 3 has no callback.
         */
        val TYPE_OF_COLLECT = 1
        val TYPE_OF_COLLECT_CALLBACK = 51
        val TYPE_OF_SAVEIMAGE = 2
        val TYPE_OF_SAVEIMAGE_CALLBACK = 52
        val TYPE_OF_SAVE_SEND_LOG = 3
        val TYPE_OF_VIP_TIP = 4
        val TYPE_OF_VIP_TIP_CALLBACK = 54
        val TYPE_STRING_OF_ERROR = "9"
        val TYPE_STRING_OF_LIMIT_WARING = "2"
        val TYPE_STRING_OF_VIP_WARNGING = "1"
    }

    var opType: Int = 0

    var opData: String?

    constructor(opType: Int, str: String) {
        this.opType = opType
        this.opData = str
    }
}
