/*
 * Serializable event pairing an integer code from the companion with a string payload, both set by
 * its constructor.
 */
package app.doc.event

import java.io.Serializable

class ActionEvent : Serializable {
    companion object {
        /**
         * Codes here span 100–103 and 301–309.
         */
        val END_OF_PROGRESS = 309
        val LOGIN_FINISH = 102
        val QQ_LOGIN_FINISH = 101
        val RUNING_PROGRESS = 302
        val START_PROGRESS = 301
        val TYPE_OF_FIRST_ACTIVITY = 100
        val TYPE_OF_INITWEB = 103
    }

    var opType: Int = 0

    var opData: String?

    constructor(opType: Int, str: String) {
        this.opType = opType
        this.opData = str
    }

}
