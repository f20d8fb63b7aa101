/*
 * The app's HTTP API client, on the platform's HttpURLConnection and Gson. The base URL is a
 * setting: PreferenceStore under KEY_BASE_URL, else the api_base_url string resource.
 */
package z5

import appcontext.ContextHolder
import com.google.gson.reflect.TypeToken
import com.norvovia.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import utils.GsonUtils
import v5.PreferenceStore

object ApiClient {
    const val KEY_BASE_URL = "api_base_url"
    const val PATH_WX_TOKEN = "api/wx/token"
    private const val TIMEOUT_MS = 10_000

    data class ApiResponse<T>(val isSuccess: Boolean, val msg: String?, val dataObj: T?)

    data class WxTokenData(val token: String?)

    private fun baseUrl(): String = PreferenceStore.getString(
        KEY_BASE_URL, ContextHolder.getContext().getString(R.string.api_base_url)
    )

    /** Posts the params as a JSON object; an HTTP status other than 200 is thrown as an IOException. */
    private fun post(path: String, params: Map<String, String>): String {
        val connection = URL(URL(baseUrl()), path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(GsonUtils.toJson(params).toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun requestWxToken(params: Map<String, String>): ApiResponse<WxTokenData> =
        withContext(Dispatchers.IO) {
            GsonUtils.gson.fromJson(
                post(PATH_WX_TOKEN, params),
                object : TypeToken<ApiResponse<WxTokenData>>() {}.type
            )
        }
}
