/*
 * Stand-in for the JVerification (phone number sign-in) SDK, a sign-in service that cannot be had
 * here: init answers at once that the service is not available.
 */
package cn.jiguang.verifysdk.api

import android.content.Context

fun interface RequestCallback<T> {
    fun onResult(code: Int, content: T)
}

object JVerificationInterface {
    const val CODE_UNAVAILABLE = -1

    fun init(context: Context, callback: RequestCallback<String>) {
        callback.onResult(CODE_UNAVAILABLE, "verification service is not available in this build")
    }

    fun setDebugMode(debug: Boolean) {}
}
