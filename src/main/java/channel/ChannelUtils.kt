/*
 * Reads the distribution channel from the manifest's application meta-data.
 */
package channel

import android.content.Context
import android.content.pm.PackageManager

object ChannelUtils {
    const val META_CHANNEL = "UMENG_CHANNEL"

    /** The channel, or null when the manifest names none. */
    fun getChannel(context: Context): String? = try {
        context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(META_CHANNEL)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
