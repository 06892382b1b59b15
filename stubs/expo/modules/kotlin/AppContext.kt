// Stand-in for Expo Modules Core's AppContext (the Expo host is not available here): the context a
// module reaches the app through, plus where the host installs modules and hears their events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class AppContext(val reactContext: Context?) {
  @Volatile var currentActivity: Activity? = null

  /** Receives every event a module sends: module name, event name, body. */
  @Volatile var eventListener: ((String, String, Map<String, Any?>) -> Unit)? = null

  private val modules = LinkedHashMap<String, ModuleDefinitionData>()

  fun install(module: Module): ModuleDefinitionData {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = definition
    return definition
  }

  fun module(name: String): ModuleDefinitionData =
    modules[name] ?: throw IllegalArgumentException("Module '$name' is not installed")

  /** Ends every installed module, as the host does when its React context goes away. */
  fun destroy() {
    modules.values.forEach { it.destroy() }
    modules.clear()
  }
}
