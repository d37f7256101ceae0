/*
 * Restarts enforcement after the device boots or this app is updated. The service starts as a
 * foreground service on Android 8 and later, but only when locking is enabled and at least one
 * package is blocked.
 */
package expo.modules.nurselocklocking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class NurseLockBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
      return
    }

    // This runs before the checks, so a configuration that became due in the meantime decides
    // whether the service starts.
    NurseLockConfigurationActivationScheduler.reconcile(context)
    if (!NurseLockPreferences.isEnabled(context) || NurseLockPreferences.blockedPackages(context).isEmpty()) {
      return
    }

    val serviceIntent = Intent(context, NurseLockEnforcementService::class.java)
      .setAction(NurseLockEnforcementContract.ACTION_START)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(serviceIntent)
    } else {
      context.startService(serviceIntent)
    }
  }
}
