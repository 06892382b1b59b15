package ro.talvarel.host

import android.content.Context
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** A function call that JavaScript would see rejected, with the rejection's message. */
class Rejection(message: String) : Exception(message)

/**
 * The JavaScript side's part, for the example host and the tests: it installs the real modules in
 * the Expo stand-in with the application context and calls their functions as JavaScript does,
 * running the main looper while it waits, as the app's main thread would.
 */
class ModuleHost(context: Context) {
  val appContext = AppContext(context)

  fun install(vararg modules: Module) = modules.forEach { appContext.install(it) }

  /** Calls a synchronous function, as JavaScript does, on this thread; a throw becomes a [Rejection]. */
  fun callSync(module: String, function: String, vararg args: Any?): Any? =
    try {
      appContext.module(module).callSync(function, args.toList())
    } catch (error: Exception) {
      throw Rejection(error.message ?: error.javaClass.simpleName)
    }

  /** JavaScript's first listener for [event] (true) or its last one gone (false). */
  fun observe(module: String, event: String, listening: Boolean) =
    appContext.module(module).run { if (listening) startObserving(event) else stopObserving(event) }

  fun call(module: String, function: String, vararg args: Any?): Any? {
    val done = CountDownLatch(1)
    var result: Result<Any?>? = null
    appContext.module(module).call(function, args.toList(), object : Promise {
      override fun resolve(value: Any?) {
        result = Result.success(value)
        done.countDown()
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result = Result.failure(Rejection(message ?: code))
        done.countDown()
      }
    })
    val deadline = System.currentTimeMillis() + 60_000
    while (!done.await(5, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idle()
      check(System.currentTimeMillis() < deadline) { "$module.$function did not settle" }
    }
    return result!!.getOrThrow()
  }
}
