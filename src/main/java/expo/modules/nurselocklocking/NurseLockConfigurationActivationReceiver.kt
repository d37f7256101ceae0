/*
 * Receives the scheduler's activation alarm and ignores any other action. It hands off to
 * reconcile, which applies a due configuration or re-arms the alarm.
 */
package expo.modules.nurselocklocking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NurseLockConfigurationActivationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != NurseLockConfigurationActivationScheduler.ACTION_ACTIVATE) return
    NurseLockConfigurationActivationScheduler.reconcile(context)
  }
}
