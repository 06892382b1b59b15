// Stand-in for Expo Modules Core's Module and module definition DSL (the Expo host is not available
// here). It keeps each module's functions by name and calls them with JavaScript-shaped arguments;
// synchronous functions run on the caller's thread, and a module's events are observed from the
// host's first listener to its last (OnStartObserving / OnStopObserving).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.eventListener?.invoke(javaClass.simpleName, name, body)
  }
}

/**
 * One function as JavaScript sees it: its declared argument types and its body, whose value
 * resolves the promise, or, for a function that takes the promise, [withPromise], which settles it.
 */
class ModuleFunction(
  val argTypes: List<KType>,
  val withPromise: ((List<Any?>, Promise) -> Unit)? = null,
  val body: suspend (List<Any?>) -> Any? = {},
)

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, ModuleFunction>,
  private val destroyHandlers: List<() -> Unit>,
  private val syncFunctions: Map<String, () -> Any?> = emptyMap(),
  val eventNames: Set<String> = emptySet(),
  private val startObservingHandlers: List<() -> Unit> = emptyList(),
  private val stopObservingHandlers: List<() -> Unit> = emptyList(),
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  val functionNames: Set<String> get() = functions.keys

  val syncFunctionNames: Set<String> get() = syncFunctions.keys

  /** Calls a synchronous function on the caller's thread, as JavaScript does; a throw reaches the caller. */
  fun callSync(function: String, args: List<Any?>): Any? {
    val target = syncFunctions[function] ?: throw IllegalArgumentException("Function '$function' is not defined in '$name'")
    require(args.isEmpty()) { "Function '$function' takes 0 arguments, got ${args.size}" }
    return target()
  }

  /** JavaScript added its first listener for [event]. */
  fun startObserving(event: String) {
    require(event in eventNames) { "Event '$event' is not declared in '$name'" }
    startObservingHandlers.forEach { it() }
  }

  /** JavaScript removed its last listener for [event]. */
  fun stopObserving(event: String) {
    require(event in eventNames) { "Event '$event' is not declared in '$name'" }
    stopObservingHandlers.forEach { it() }
  }

  /**
   * Calls [function] on a background coroutine, as the host does for async functions. Arguments
   * come as JavaScript gives them and are converted to the declared types; a throw becomes a
   * rejection carrying the error's message.
   */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    scope.launch {
      try {
        val target = functions[function] ?: throw IllegalArgumentException("Function '$function' is not defined in '$name'")
        require(args.size == target.argTypes.size) {
          "Function '$function' takes ${target.argTypes.size} arguments, got ${args.size}"
        }
        val converted = args.mapIndexed { index, value -> convert(value, target.argTypes[index]) }
        val withPromise = target.withPromise
        if (withPromise != null) withPromise(converted, promise) else promise.resolve(target.body(converted))
      } catch (error: Throwable) {
        promise.reject("ERR_FUNCTION_CALL", error.message ?: error.javaClass.simpleName, error)
      }
    }
  }

  fun destroy() {
    destroyHandlers.forEach { it() }
    scope.cancel()
  }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      require(type.isMarkedNullable) { "Cannot pass null to an argument of type $type" }
      return null
    }
    val expected = type.classifier as? KClass<*> ?: return value
    val converted: Any? = when {
      value is Number && expected == Int::class -> value.toInt().takeIf { it.toDouble() == value.toDouble() }
      value is Number && expected == Long::class -> value.toLong().takeIf { it.toDouble() == value.toDouble() }
      value is Number && expected == Double::class -> value.toDouble()
      value is Number && expected == Float::class -> value.toFloat()
      expected.isInstance(value) -> value
      else -> null
    }
    return converted ?: throw IllegalArgumentException("Cannot convert '$value' to $type")
  }
}

open class ModuleDefinitionBuilder(val module: Module? = null) {
  private var name: String? = null
  @PublishedApi internal val functions = LinkedHashMap<String, ModuleFunction>()
  private val builders = mutableListOf<AsyncFunctionBuilder>()
  private val destroyHandlers = mutableListOf<() -> Unit>()
  @PublishedApi internal val syncFunctions = LinkedHashMap<String, () -> Any?>()
  private val eventNames = LinkedHashSet<String>()
  private val startObservingHandlers = mutableListOf<() -> Unit>()
  private val stopObservingHandlers = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun OnStartObserving(body: () -> Unit) {
    startObservingHandlers += body
  }

  fun OnStopObserving(body: () -> Unit) {
    stopObservingHandlers += body
  }

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) {
    syncFunctions[name] = { body() }
  }

  fun OnDestroy(body: () -> Unit) {
    destroyHandlers += body
  }

  fun AsyncFunction(name: String): AsyncFunctionBuilder = AsyncFunctionBuilder(name).also { builders += it }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) {
    functions[name] = ModuleFunction(emptyList()) { body() }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (p0: P0) -> R) {
    functions[name] = ModuleFunction(listOf(typeOf<P0>())) { body(it[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (p0: P0, p1: P1) -> R) {
    functions[name] = ModuleFunction(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  }

  @Suppress("UNCHECKED_CAST")
  @JvmName("AsyncFunctionWithPromise")
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (p0: P0, promise: Promise) -> R) {
    functions[name] = ModuleFunction(listOf(typeOf<P0>()), withPromise = { args, promise -> body(args[0] as P0, promise) })
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (p0: P0, p1: P1, p2: P2) -> R,
  ) {
    functions[name] = ModuleFunction(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }
  }

  fun build(): ModuleDefinitionData {
    builders.forEach { builder -> functions[builder.name] = checkNotNull(builder.function) { "Function '${builder.name}' has no body" } }
    return ModuleDefinitionData(
      checkNotNull(name) { "Module has no Name" }, functions.toMap(), destroyHandlers.toList(), syncFunctions.toMap(),
      eventNames.toSet(), startObservingHandlers.toList(), stopObservingHandlers.toList(),
    )
  }
}

inline fun Module.ModuleDefinition(crossinline block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply { block() }.build()
