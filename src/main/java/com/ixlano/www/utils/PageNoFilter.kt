package com.ixlano.www.utils

import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import java.util.regex.Pattern

/**
 * Input filter that keeps a number within min..max. An empty return rejects the typed text.
 */
open class PageNoFilter(min: Int, max: Int) : InputFilter {
     var minNum = 0
     var maxNum = 0
    init {
        minNum=min
        maxNum=max
    }
    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence {
        // The inserted text must be digits; the range check below is on the whole number the
        // field will hold, dest with the inserted text in place of dstart..dend.
        var input = source.toString()
        var digitsPattern = Pattern.compile("^[0-9]*$")  // 只能包含 数字，不能有空格，特殊符号
        var matcher = digitsPattern.matcher(input)
        if (!matcher.matches())
            return ""

        if (!TextUtils.isDigitsOnly(input))  //不是数字
            return ""

        // Deletion gives an empty source, which already matches the pattern, so "" is returned and
        // the deletion is still applied.
        if (input.isEmpty())  //删除时输入为空
            return ""

        // A number too long for a Long, such as a pasted 20-digit one, is out of range as well.
        val number = (dest?.toString() ?: "").replaceRange(dstart, dend, input).toLongOrNull() ?: return ""
        if (number > maxNum || number < minNum)  //数字范围控制
            return ""

        return source.toString()
    }
}
