/*
 * One shared Gson instance.
 */
package utils

import com.google.gson.Gson

object GsonUtils {
    val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)
}
