/*
 * Result callback of WXTokenHelper.autoUpdateToken2Java, called on an IO thread.
 */
package com.norvovia.utils

interface WXTokenUpdateListener<T> {
    fun onSuccess(result: T?)

    fun onFailure(message: String)
}
