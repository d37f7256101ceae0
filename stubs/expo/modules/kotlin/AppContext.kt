// Stand-in for Expo's AppContext: the Android context that the host hands to its modules, and
// the host's listener that receives their events.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context,
  internal val eventListener: (String, Map<String, Any?>?) -> Unit,
)
