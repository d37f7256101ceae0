/*
 * Shared names for the enforcement service: the intent actions that start or stop it, the action
 * for its events, and the event types and extra keys those intents carry.
 */
package expo.modules.nurselocklocking

object NurseLockEnforcementContract {
  const val ACTION_START = "expo.modules.nurselocklocking.START"
  const val ACTION_STOP = "expo.modules.nurselocklocking.STOP"
  const val ACTION_EVENT = "expo.modules.nurselocklocking.EVENT"

  const val EVENT_ENFORCEMENT = "enforcement"
  const val EVENT_BALANCE = "balance"
  const val EVENT_PENDING_ACTION = "pendingAction"

  const val EXTRA_EVENT_TYPE = "eventType"

  const val EXTRA_PACKAGE_NAME = "packageName"
  const val EXTRA_SPENT_SECONDS = "spentSeconds"
  const val EXTRA_BALANCE_SECONDS = "balanceSeconds"
}
