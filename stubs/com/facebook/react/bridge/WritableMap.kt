// Stand-in for React Native's WritableMap: a map handed to JavaScript.
package com.facebook.react.bridge

interface WritableMap {
  fun toHashMap(): HashMap<String, Any?>
}
