/*
 * Serializable outline entry; the constructor sets title and pageno, while lefpadding, children
 * and isHasMark keep their defaults until callers change them.
 */
package com.ixlano.www.modal

import java.io.Serializable

/**
 * 目录项描述
 */
class BookMarkItem(title: String, pageno: Int) : Serializable {
    var title: String = ""
    var pageno: Int = 0
    var lefpadding:Int=0
    var children: List<BookMarkItem>? = null
    var isHasMark:Boolean = false

    init {
        this.title = title
        this.pageno = pageno
    }
}
