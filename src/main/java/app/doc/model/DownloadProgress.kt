/*
 * Mutable Long counters downloaded and totalsize, both starting at zero.
 */
package app.doc.model

import java.io.Serializable

class DownloadProgress : Serializable {
    var downloaded: Long = 0
    var totalsize: Long= 0
}
