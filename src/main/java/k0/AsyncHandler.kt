/*
 * Makes Handlers whose messages skip sync barriers, choosing the route by API level: a plain
 * Handler below Jelly Bean, the static Handler.createAsync from P on, and the three-argument
 * constructor with an async flag in between. The object's initializer builds a main-looper handler
 * through the same path and wraps it as a coroutine dispatcher.
 */
package k0

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object AsyncHandler {

    @Volatile
    private var choreographer: Choreographer? = null

    // Creates the main-thread wrapper eagerly; any failure is ignored
    init {
        // This runs when the class first initializes, which a Java call to the static createAsync
        // also triggers; catching Throwable keeps a reflection failure from breaking
        // initialization.
        val mainHandler: HandlerDispatcher? = try {
            createAsync(Looper.getMainLooper()).asCoroutineDispatcher()
        } catch (throwable: Throwable) {
            null
        }
    }

    /**
     * Returns a Handler whose messages are asynchronous when the platform allows it, and a plain
     * Handler otherwise.
     */
    @JvmStatic
    fun createAsync(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return looper.let(::Handler)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // From API 28 the public factory is used, called by reflection.
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler

        // Between these versions, if the constructor with an async flag is absent, a plain Handler
        // is returned.
        val asyncConstructor = try {
            // Boolean::class.javaPrimitiveType is the primitive boolean that the lookup needs; the
            // boxed Boolean class would match no constructor.
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (noSuchMethodException: NoSuchMethodException) {
            return looper.let(::Handler)
        }

        // The final true marks messages as asynchronous, so sync barriers do not hold them.
        return asyncConstructor.newInstance(looper, null, true)
    }
}
