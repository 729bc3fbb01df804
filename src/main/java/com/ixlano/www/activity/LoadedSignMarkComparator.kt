/*
 * Orders bookmarks by ascending page number; bookmarks on the same page compare equal.
 */
package com.ixlano.www.activity

import com.ixlano.www.modal.PDFBookSign

import java.util.Comparator

class LoadedSignMarkComparator : Comparator<PDFBookSign> {
    override fun compare(o1: PDFBookSign, o2: PDFBookSign): Int {
        return compareValues(o1.pageNo, o2.pageNo)
    }
}
