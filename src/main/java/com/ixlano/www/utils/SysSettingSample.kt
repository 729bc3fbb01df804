/*
 * Calls BoxUtil.getSysSetting with a fixed URL and prints the returned value.
 */
package com.ixlano.www.utils

fun main() {
    var sysSetting = BoxUtil.getSysSetting("https://www.sample-host.example/bxtestapi/open/getSetting/sharetitle")
    println(sysSetting)
}
