// Stand-in for the device's screen-capture consent: the result Intent the system hands back when
// the user allows capture, carrying a MediaProjection binder that accepts every call. As the system
// does, it tells the projection's callback when the capture stops. Test scope.
package standins

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import java.lang.reflect.Proxy

object ScreenCaptureStandIn {
    /** One granted capture; [stop] ends it, by the app or as the user or system would. */
    class Capture {
        var stopped = false
            private set
        private var callback: IMediaProjectionCallback? = null
        private lateinit var binder: Binder

        fun stop() {
            stopped = true
            callback?.onStop()
        }

        fun intent(): Intent = Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
        })

        init {
            val projection = Proxy.newProxyInstance(
                IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
            ) { _, method, args ->
                when (method.name) {
                    "start" -> callback = args[0] as IMediaProjectionCallback
                    "stop" -> stop()
                }
                when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> true
                    Int::class.javaPrimitiveType -> 0
                    android.os.IBinder::class.java -> binder
                    else -> null
                }
            } as IInterface
            binder = object : Binder() {
                override fun queryLocalInterface(descriptor: String): IInterface = projection
            }
        }
    }

    fun consent(): Intent = Capture().intent()
}
