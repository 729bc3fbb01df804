/*
 * Serializable pair of Long counters, totalsize and downloaded, both starting at zero.
 */
package com.ixlano.www.modal

import java.io.Serializable

class FileInfo : Serializable {
    /**
     * 文件总大小
     */
    var totalsize:Long = 0
    /**
     * 已经下载大小
     */
    var downloaded:Long =0
}
