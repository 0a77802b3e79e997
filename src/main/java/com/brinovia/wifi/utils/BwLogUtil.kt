/*
 * Passes tag and message to Log.i; @JvmStatic lets Java call BwLogUtil.i directly.
 */
package com.brinovia.wifi.utils

import android.util.Log

object BwLogUtil {
    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
