/*
 * Serializable bookmark node with a title and page number; children, null by default, nest further
 * nodes into a tree.
 */
package app.doc.model

import java.io.Serializable

class BookmarkItem : Serializable {
    var lefpadding: Int = 0
    var title: String
    var pageno: Int
    var isHasMark: Boolean = false
    var children: List<BookmarkItem>? = null

    constructor(title: String, pageno: Int) {
        this.title = title
        this.pageno = pageno
    }


}
