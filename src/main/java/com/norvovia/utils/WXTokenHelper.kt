/*
 * Fetches a token from ApiClient using the stored encrypted user id, saves it to AppSettingsStore
 * and returns it. Both public entry points run updateToken in a new coroutine scope on
 * Dispatchers.IO, one for suspend callers and one for listener-based callers.
 */
package com.norvovia.utils

import android.text.TextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import common.AppSettingsStore
import v5.PreferenceStore
import z5.ApiClient

object WXTokenHelper {
    private const val TAG = "WXTokenHelper"

    /**
     * Returns null on an unsuccessful response. On success it stores and returns the response
     * token, which may itself be null.
     */
    internal suspend fun updateToken(): String?{
        val params = HashMap<String, String>().apply {
            this["encryptUserId"] = PreferenceStore.getString("vz_encryid", "")
        }
        val response = ApiClient.requestWxToken(params)
        return if (response.isSuccess) {
            AppSettingsStore.instance.setWxToken(response.dataObj?.token)
            response.dataObj?.token
        } else {
            null
        }
    }

    /**
     * Suspends the caller until the IO job resumes it with the token or with the thrown exception.
     */
    suspend fun autoUpdateToken(): String? = suspendCoroutine { continuation ->
        // 启动协程在IO线程
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 调用suspend函数在IO线程
                val result = updateToken()

                // 直接在当前协程（IO线程）中resume，不切换线程
                continuation.resume(result)
            } catch (e: Exception) {
                // 异常也在IO线程resume
                continuation.resumeWithException(e)
            }
        }
    }

    /**
     * The listener runs on an IO thread. A null or empty token is reported as failure.
     */
    fun autoUpdateToken2Java(listener: WXTokenUpdateListener<String>?){
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val wxToken = updateToken()
                if (!TextUtils.isEmpty(wxToken)) {
                    listener?.onSuccess(wxToken)
                } else {
                    listener?.onFailure("Request fail")
                }
            } catch (ex: Exception) {
                listener?.onFailure("[WeChat-HC]Request error: " + ex.message)
            }
        }
    }
}
