package expo.modules.nurselocklocking

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Schedules the activation of a pending configuration at its effective time.
 */
object NurseLockConfigurationActivationScheduler {
  const val ACTION_ACTIVATE = "expo.modules.nurselocklocking.ACTIVATE_CONFIGURATION"

  /**
   * The fixed request code and action make every call address the same PendingIntent, so schedule
   * replaces it and cancel finds it.
   */
  private const val REQUEST_CODE = 7421

  /** Schedules an inexact wake-up. Overwriting the same PendingIntent avoids stacked alarms. */
  fun schedule(context: Context, effectiveAtMs: Long): Boolean {
    // A non-positive time means there is no activation, so nothing is scheduled.
    if (effectiveAtMs <= 0) return false
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
    val pendingIntent = pendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT) ?: return false
    // Failures from the alarm service are reported as false instead of thrown.
    return try {
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, effectiveAtMs, pendingIntent)
      true
    } catch (_: RuntimeException) {
      false
    }
  }

  /** Clears all existing activation callbacks without touching stored pending configuration. */
  fun cancel(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    // FLAG_NO_CREATE yields null when no alarm exists, leaving nothing to cancel.
    val pendingIntent = pendingIntent(context, PendingIntent.FLAG_NO_CREATE) ?: return
    alarmManager.cancel(pendingIntent)
    pendingIntent.cancel()
  }

  /**
   * Applies a due pending configuration, or re-arms the callback for a future one.
   */
  fun reconcile(context: Context): Boolean {
    // The alarm is cleared after applying, so it cannot fire again for a configuration already in
    // force.
    if (NurseLockPreferences.applyPendingConfigurationIfDue(context)) {
      cancel(context)
      applyServiceState(context)
      return true
    }

    // Not yet due, so the alarm is re-armed for its effective time.
    NurseLockPreferences.pendingConfigurationActivation(context)?.let { activation ->
      schedule(context, activation.effectiveAtMs)
    }
    return false
  }

  /** Starts or stops the enforcement service depending on whether any protection can be active. */
  fun applyServiceState(context: Context) {
    val intent = Intent(context, NurseLockEnforcementService::class.java)
    if (
      NurseLockPreferences.isEnabled(context) &&
      NurseLockPreferences.blockedPackages(context).isNotEmpty()
    ) {
      intent.action = NurseLockEnforcementContract.ACTION_START
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
      } catch (_: RuntimeException) {
        // The system may refuse to start the service from the background; ignore it.
      }
    } else {
      // The running and restrictions flags are cleared too, so stored state matches a stopped
      // service.
      context.stopService(intent)
      NurseLockPreferences.setRunning(context, false)
      NurseLockPreferences.setRestrictionsApplied(context, false)
    }
  }

  private fun pendingIntent(context: Context, lookupFlag: Int): PendingIntent? {
    val intent = Intent(context, NurseLockConfigurationActivationReceiver::class.java)
      .setAction(ACTION_ACTIVATE)
    return PendingIntent.getBroadcast(
      context,
      REQUEST_CODE,
      intent,
      lookupFlag or PendingIntent.FLAG_IMMUTABLE
    )
  }
}
