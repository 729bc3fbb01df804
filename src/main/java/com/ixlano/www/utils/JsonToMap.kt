/*
 * Turns loosely JSON-like text into string maps without a real parser. toMap strips the braces and
 * splits on commas and "=" into a flat map. strArrToMapList cuts a list of brace-delimited objects
 * into separate strings and runs toMap on each one. readKey and readValue call each other to walk
 * quoted keys and their values, appending to two lists the caller supplies, so the n-th key pairs
 * with the n-th value.
 */
package com.ixlano.www.utils

object JsonToMap {
    fun toMap(json: String): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        //基础版本，还不能解析很很复杂的对象
        var json = json
        // Every brace is removed, including the braces of nested objects, so nested content merges
        // into the outer entries.
        if (json.startsWith("{")) {
            json = json.replace("{", "").replace("}", "")
        }
        val item_split = json.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // array items
        for (i in item_split.indices) {
            val kv = item_split[i]
            val kv_split =
                kv.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Example: "{a=1, b =2, c}" gives a→1 and b→2, while "c" has no "=" and is dropped. An
            // entry "x=y=z" keeps only y, and a repeated key keeps its last value.
            if (kv_split.size > 1) {
                map[kv_split[0].trim { it <= ' ' }] = kv_split[1].trim { it <= ' ' }
            }
        }
        return map
    }

    fun readKey(
        listKey: MutableList<String>,
        listValue: MutableList<String>,
        index: Int,
        jsonString: String
    ) {
        val strbf = StringBuilder()
        val len = jsonString.length
        if (index < len) {
            var quoteCount = 0
            var rPos = index
            // Characters before the first quote, such as a comma or a colon left by readValue, are
            // skipped. If fewer than two quotes remain, the scan ends without adding a key.
            do {
                val currChar = jsonString[rPos]
                rPos++
                if (currChar == '"') { //
                    quoteCount++
                }
                if (quoteCount == 1) {
                    strbf.append(jsonString[rPos - 1])
                }
                if (quoteCount == 2) {
                    // substring(1) drops the opening quote that was appended when quoteCount became 1,
                    // so the key holds only the characters between the quotes.
                    val keyParam = strbf.toString().substring(1, strbf.length)
                    listKey.add(keyParam)
                    // go to readValue till your are always listValue.size==listKey.size
                    readValue(listKey, listValue, rPos, jsonString) //递归
                    break
                }
            } while (rPos < len)
        }
    }

    fun readValue(
        listKey: MutableList<String>,
        listValue: MutableList<String>,
        index: Int,
        jsonString: String
    ) {
        val strbf = StringBuilder()
        val len = jsonString.length
        if (index < len) {
            var commaCount = 0 //,
            var openBraceCount = 0 //{
            var closeBraceCount = 0 //}
            var openBracketCount = 0 //[
            var closeBracketCount = 0 //]
            var quoteCount = 0
            var rPos = index
            // The first character scanned, normally the colon after the key, is appended too,
            // which is why every branch below drops index 0.
            do {
                val currChar = jsonString[rPos]
                rPos++ //之后才递增
                if (currChar == '"') {
                    quoteCount++
                }
                if (currChar == ',') {
                    commaCount++
                }
                if (currChar == '{') {
                    openBraceCount++
                }
                if (currChar == '}') {
                    closeBraceCount++
                }
                if (currChar == '[') {
                    openBracketCount++
                }
                if (currChar == ']') {
                    closeBracketCount++
                }
                strbf.append(jsonString[rPos - 1])
                // Arrays are checked first, so braces inside a bracketed value do not end it
                // early. The next key search then starts at the closing bracket.
                if (openBracketCount > 0 && openBracketCount == closeBracketCount) { //数组完全
                    val valParam = strbf.toString().substring(1, strbf.length)
                    listValue.add(valParam)
                    readKey(listKey, listValue, rPos - 1, jsonString)
                    break
                } else if (openBracketCount == 0 && openBraceCount > 0 && closeBraceCount == openBraceCount) { //{}完全
                    val valParam = strbf.toString().substring(1, strbf.length)
                    listValue.add(valParam)
                    readKey(listKey, listValue, rPos - 1, jsonString)
                    break
                } else if (openBracketCount == 0 && openBraceCount == 0 && quoteCount == 2) { //key="value" && 2 this is read completed
                    val valParam = strbf.toString().substring(1, strbf.length)
                    listValue.add(valParam)
                    readKey(listKey, listValue, rPos, jsonString)
                    break
                } else if (openBracketCount == 0 && openBraceCount == 0 && quoteCount == 2) { //key="value" && 2 this is read completed
                    val valParam = strbf.toString().substring(1, strbf.length)
                    listValue.add(valParam)
                    readKey(listKey, listValue, rPos, jsonString)
                    break
                } else if (openBracketCount == 0 && openBraceCount == 0 && quoteCount == 0 && (commaCount == 1 || closeBraceCount == 1)) { //key=value && > read completed
                    val valParam = strbf.toString().substring(1, strbf.length - 1)
                    listValue.add(valParam)
                    readKey(listKey, listValue, rPos, jsonString)
                    break
                }
            } while (rPos < len)
        }
    }

    fun strArrToMapList(strArr: String): List<Map<String, String>> {
        var openBraceCount = 0 //{
        var closeBraceCount = 0 //}
        val list_brackets: MutableList<String> =
            ArrayList()
        val list: MutableList<Map<String, String>> =
            ArrayList()

        //----read string split into one bracket
        var strbf = StringBuilder()
        val len = strArr.length
        // Empty input skips the scan and yields an empty list.
        if (len > 0) {
            var rPos = 0
            do {
                val currChar = strArr[rPos]
                strbf.append(strArr[rPos])
                if (currChar == '{') {
                    openBraceCount++
                }
                if (currChar == '}') {
                    closeBraceCount++
                }
                // Nested braces are counted, so an inner object stays inside its outer group,
                // which toMap later flattens.
                if (openBraceCount > 0 && openBraceCount == closeBraceCount) {
                    // Starting at the "{" drops what comes before it (an opening "[" or, for later
                    // objects, the separating comma); toMap then strips the braces.
                    val valParam = strbf.toString().substring(strbf.indexOf("{"), strbf.length)
                    list_brackets.add(valParam)
                    // The counters and buffer are reset so the next group is measured from zero.
                    // Characters after the last balanced group, such as a closing "]", are never
                    // added.
                    openBraceCount = 0
                    closeBraceCount = 0
                    strbf = StringBuilder()
                }
                rPos++
            } while (rPos < len)
        }

        //----read one bracket into one map {}
        for (i in list_brackets.indices) {
            val value = list_brackets[i] //a=1,b='好吃',c=['q value']
            // Quote characters in values such as '好吃' are kept, since toMap only trims whitespace.
            val map = toMap(value)
            list.add(map)
        }
        return list
    }
}
