/*
 * Builds an ACTION_VIEW intent for a URL, limited to this app's package. open adds the optional
 * maps as extras and starts it, adding NEW_TASK when the context is not an Activity.
 */
package router

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.HashMap

/**
 * Opens the native page for a URL: an ACTION_VIEW intent limited to this app's package.
 */
object Router {
    fun buildIntent(context: Context, url: String): Intent? {
        // A blank URL, whether empty or only spaces, gives null, and open then does nothing.
        if (url.isBlank()) return null
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.packageName)
    }

    fun open(context: Context, url: String, urlParams: Map<String, Any>?, exts: Map<String, Any>?) {
        val intent = buildIntent(context, url) ?: return
        // The maps are copied into HashMaps so they go into the intent as Serializable extras.
        urlParams?.let { intent.putExtra("urlParams", HashMap(it)) }
        exts?.let { intent.putExtra("exts", HashMap(it)) }
        if (context !is Activity) {
            // Starting an activity from a non-Activity context requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
