// Stand-in for React Native's DefaultNewArchitectureEntryPoint: only the flag MainActivity reads.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
