// Stand-in for Expo Modules Core's Promise: how a function's result or failure reaches JavaScript.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
