/*
 * Orders SignRemark items by ascending pageNo; compareValues puts a null pageNo before any value.
 */
package com.ixlano.www.fragment

import app.doc.model.SignRemark
import java.util.Comparator

class PageNoComparator : Comparator<SignRemark> {

	    override fun compare(item1: SignRemark, item2: SignRemark): Int {
	        return compareValues(item1.pageNo, item2.pageNo)
	    }

	}
