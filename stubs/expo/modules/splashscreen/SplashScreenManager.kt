// Stand-in for Expo's SplashScreenManager: there is no splash screen to hold here, so registering
// an activity does nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
