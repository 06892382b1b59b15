// Stand-in for Expo Modules Core's AsyncFunctionBuilder and its Coroutine bodies.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleFunction
import kotlin.reflect.typeOf

class AsyncFunctionBuilder(val name: String) {
  var function: ModuleFunction? = null
}

/**
 * Only one-, three- and four-argument Coroutine bodies exist in this stub; Expo Modules Core also
 * has the other arities.
 */
@Suppress("UNCHECKED_CAST")
inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0) -> R) {
  function = ModuleFunction(listOf(typeOf<P0>())) { block(it[0] as P0) }
}

@Suppress("UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2> AsyncFunctionBuilder.Coroutine(
  crossinline block: suspend (P0, P1, P2) -> R,
) {
  function = ModuleFunction(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { block(it[0] as P0, it[1] as P1, it[2] as P2) }
}

@Suppress("UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunctionBuilder.Coroutine(
  crossinline block: suspend (P0, P1, P2, P3) -> R,
) {
  function = ModuleFunction(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    block(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}
