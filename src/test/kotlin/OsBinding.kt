import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Android's part of bindService: the bound service is created and its onBind binder is the one the
 * connection gets (Robolectric alone hands a null binder). The created services are in [services]; a
 * started intent for one of them reaches its onStartCommand on the main thread, as Android delivers it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class OsBinding : ShadowContextImpl() {
    @Implementation
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean {
        // The intent must name an explicit component, otherwise the !! throws.
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().get()
        // Kept in creation order, so services.last() is the most recently bound service.
        services += service
        // Registered before super.bindService, so the connection receives this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
        return super.bindService(intent, conn, flags)
    }

    @Implementation
    override fun startService(intent: Intent): ComponentName? {
        // Picks the newest created service whose class matches the component; other intents are
        // only recorded.
        services.lastOrNull { it.javaClass.name == intent.component?.className }?.let { service ->
            Handler(Looper.getMainLooper()).post { service.onStartCommand(intent, 0, ++starts) }
        }
        return super.startService(intent)
    }

    companion object {
        /**
         * Static, so the list outlives a single test, and later tests append to it.
         */
        val services = mutableListOf<Service>()
        private var starts = 0
    }
}
