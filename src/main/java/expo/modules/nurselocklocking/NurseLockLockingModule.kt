/*
 * Exposes the enforcement settings to JS as an Expo module. Each function reads or writes
 * NurseLockPreferences, and the functions that change what should run then hand over to
 * NurseLockConfigurationActivationScheduler. A receiver registered when the module is created
 * turns the service's package-only broadcasts into JS events, and it is unregistered on destroy.
 * status gathers the stored state and both permissions into one map, which configure also returns.
 */
package expo.modules.nurselocklocking

import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NurseLockLockingModule : Module() {
  /**
   * Read from appContext on each access rather than stored.
   */
  private val context: Context
    get() = appContext.reactContext

  /**
   * Kept so OnDestroy unregisters the same receiver that OnCreate registered.
   */
  private var eventReceiver: BroadcastReceiver? = null

  override fun definition() = ModuleDefinition {
    Name("NurseLockLocking")

    Constant("isSupported", NurseLockLockingModuleIsSupportedConstant())

    // These names are the EXTRA_EVENT_TYPE values the service broadcasts, which the receiver
    // passes to sendEvent unchanged.
    Events(
      NurseLockEnforcementContract.EVENT_ENFORCEMENT,
      NurseLockEnforcementContract.EVENT_BALANCE,
      NurseLockEnforcementContract.EVENT_PENDING_ACTION,
    )

    OnCreate { registerEventReceiver() }

    OnDestroy { unregisterEventReceiver() }

    AsyncFunction("getStatus") { status() }

    AsyncFunction("configure", NurseLockLockingModuleConfigurationArgumentType) {
      configure(it[0] as NurseLockConfigurationRecord)
    }

    AsyncFunction(
      "setBalance",
      NurseLockLockingModuleBalanceSecondsArgumentType,
      NurseLockLockingModuleBalanceExpiresAtArgumentType,
    ) {
      // The reply is read back from preferences, so it shows what was stored rather than the
      // arguments.
      NurseLockPreferences.setBalance(context, it[0] as Double, it[1] as Double?)
      mapOf(
        "balanceSeconds" to NurseLockPreferences.balanceSeconds(context),
        "balanceExpiresAtMs" to NurseLockPreferences.balanceExpiresAtMs(context),
      )
    }

    AsyncFunction(
      "savePresentation",
      NurseLockLockingModuleOptionalTextArgumentType,
      NurseLockLockingModuleOptionalTextArgumentType,
      NurseLockLockingModulePollIntervalArgumentType,
    ) {
      NurseLockPreferences.savePresentation(context, it[0] as String?, it[1] as String?, it[2] as Int?)
    }

    AsyncFunction(
      "schedulePendingConfiguration",
      NurseLockLockingModulePendingPackagesArgumentType,
      NurseLockLockingModulePendingEnabledArgumentType,
      NurseLockLockingModulePendingEffectiveAtArgumentType,
    ) {
      @Suppress("UNCHECKED_CAST")
      val packageNames = it[0] as List<String>
      // JS numbers arrive as Double and toLong truncates, so 1700000000000.9 is stored as
      // 1700000000000, while the reply echoes the Double.
      val effectiveAtMs = it[2] as Double
      val scheduled = NurseLockPreferences.schedulePendingConfigurationActivation(
        context,
        packageNames,
        it[1] as Boolean,
        effectiveAtMs.toLong(),
      )
      // reconcile runs only when scheduling succeeded; otherwise activated is false and reconcile
      // is not called.
      val activated = scheduled && NurseLockConfigurationActivationScheduler.reconcile(context)
      mapOf(
        "revision" to NurseLockPreferences.selectionRevision(context),
        "effectiveAtMs" to effectiveAtMs,
        "scheduled" to scheduled,
        "activated" to activated,
      )
    }

    // Android schedules by package, not by selection revision.
    AsyncFunction(
      "scheduleSelectionActivation",
      NurseLockLockingModuleOptionalTextArgumentType,
      NurseLockLockingModuleSelectionEffectiveAtArgumentType,
      body = NurseLockLockingModuleScheduleSelectionActivationBody(),
    )

    // Clears the stored pending configuration first, then the alarm.
    AsyncFunction("cancelPendingConfiguration") {
      NurseLockPreferences.cancelPendingConfigurationActivation(context)
      NurseLockConfigurationActivationScheduler.cancel(context)
    }

    AsyncFunction("getSpendEvents") { NurseLockPreferences.peekSpendEvents(context) }

    // The ids become a set, so duplicates in the list count once.
    AsyncFunction("ackSpendEvents", NurseLockLockingModuleSpendEventIdsArgumentType) {
      @Suppress("UNCHECKED_CAST")
      NurseLockPreferences.ackSpendEvents(context, (it[0] as List<String>).toSet())
    }

    AsyncFunction("drainSpendEvents") { NurseLockPreferences.drainSpendEvents(context) }

    AsyncFunction("getPendingAction") { NurseLockPreferences.peekPendingAction(context) }

    AsyncFunction("consumePendingAction") { NurseLockPreferences.consumePendingAction(context) }

    AsyncFunction("getInstalledApps") { installedApps() }

    AsyncFunction("openPermissionSettings", NurseLockLockingModulePermissionArgumentType) {
      openPermissionSettings(it[0] as String)
    }

    // Nothing to authorize on Android beyond the usage-access and overlay settings.
    AsyncFunction(
      "requestAuthorization",
      body = NurseLockLockingModuleRequestAuthorizationBody(),
    )

    // Runs in this order: beginDataReset, cancelling the alarm, asking the service to stop,
    // finishDataReset, then allowWritesAfterReset; stopService only asks, so the service's
    // onDestroy may run after this returns.
    AsyncFunction("resetData") {
      NurseLockPreferences.beginDataReset(context)
      NurseLockConfigurationActivationScheduler.cancel(context)
      context.stopService(Intent(context, NurseLockEnforcementService::class.java))
      NurseLockPreferences.finishDataReset(context)
      NurseLockPreferences.allowWritesAfterReset()
    }
  }

  /**
   * Blocked package lists are sorted for a stable order; pendingConfiguration is null when nothing
   * is pending.
   */
  private fun status(): Map<String, Any?> {
    val pending = NurseLockPreferences.pendingConfigurationActivation(context)
    return mapOf(
      "enabled" to NurseLockPreferences.isEnabled(context),
      "running" to NurseLockPreferences.isRunning(context),
      "restrictionsApplied" to NurseLockPreferences.restrictionsApplied(context),
      "blockedPackages" to NurseLockPreferences.blockedPackages(context).sorted(),
      "selectionRevision" to NurseLockPreferences.selectionRevision(context),
      "balanceSeconds" to NurseLockPreferences.balanceSeconds(context),
      "balanceExpiresAtMs" to NurseLockPreferences.balanceExpiresAtMs(context),
      "hasSchedule" to NurseLockPreferences.hasSchedule(context),
      "scheduleName" to NurseLockPreferences.scheduleName(context),
      "scheduleActive" to NurseLockPreferences.isScheduleActive(context),
      "hardLockActive" to NurseLockPreferences.isHardLockActive(context),
      "lastHeartbeatAt" to NurseLockPreferences.lastHeartbeatAt(context),
      "lastBlockedPackage" to NurseLockPreferences.lastBlockedPackage(context),
      "pendingConfiguration" to pending?.let {
        mapOf(
          "blockedPackages" to it.blockedPackages.sorted(),
          "enabled" to it.enabled,
          "effectiveAtMs" to it.effectiveAtMs.toDouble(),
        )
      },
      "hasUsageAccess" to hasUsageAccess(),
      "canDrawOverlays" to Settings.canDrawOverlays(context),
    )
  }

  private fun configure(config: NurseLockConfigurationRecord): Map<String, Any?> {
    // The schedule goes first, so a configuration that it rejects changes nothing.
    NurseLockPreferences.saveSchedule(
      context,
      config.scheduleName,
      config.scheduleDays,
      config.startHour,
      config.startMinute,
      config.endHour,
      config.endMinute,
      config.repeats,
      config.hardLock,
    )
    NurseLockPreferences.setEnabled(context, config.enabled)
    NurseLockPreferences.setBlockedPackages(context, config.blockedPackages)
    NurseLockPreferences.saveFreeAllowances(context, config.freeAllowanceSecondsByPackage)
    // A null balanceSeconds leaves the stored balance and its expiry untouched.
    config.balanceSeconds?.let {
      NurseLockPreferences.setBalance(context, it, config.balanceExpiresAtMs)
    }
    NurseLockPreferences.savePresentation(
      context,
      config.overlayTitle,
      config.overlayMessage,
      config.pollIntervalMs,
    )
    // This runs after every write above, and status is read after it, so the reply reflects the
    // applied state.
    NurseLockConfigurationActivationScheduler.applyServiceState(context)
    return status()
  }

  private fun hasUsageAccess(): Boolean {
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    @Suppress("DEPRECATION")
    val mode = appOps.checkOpNoThrow(
      AppOpsManager.OPSTR_GET_USAGE_STATS,
      Process.myUid(),
      context.packageName,
    )
    // Only MODE_ALLOWED counts; MODE_DEFAULT or any other mode gives false.
    return mode == AppOpsManager.MODE_ALLOWED
  }

  /**
   * Lists the packages that have a launcher activity, leaving out this app. Each package appears
   * once, with the label of the first activity found, sorted by lowercased display name.
   */
  private fun installedApps(): List<Map<String, Any?>> {
    val packageManager = context.packageManager
    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return packageManager.queryIntentActivities(launcherIntent, 0)
      .filter { it.activityInfo.packageName != context.packageName }
      .distinctBy { it.activityInfo.packageName }
      .map {
        mapOf(
          "packageName" to it.activityInfo.packageName,
          "displayName" to it.loadLabel(packageManager).toString(),
        )
      }
      .sortedWith(NurseLockLockingModuleInstalledAppsByDisplayName())
  }

  private fun openPermissionSettings(permission: String) {
    // Any other permission name throws IllegalArgumentException, so the call fails.
    val intent = when (permission) {
      "usageAccess" -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
      "overlay" -> Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}"),
      )
      else -> throw IllegalArgumentException("Unknown permission: $permission")
    }
    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
    // activity.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  private fun registerEventReceiver() {
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an event type are dropped.
        val eventType = intent.getStringExtra(NurseLockEnforcementContract.EXTRA_EVENT_TYPE) ?: return
        // The keys in the JS body are the extra names themselves, and only extras present on the
        // intent are copied.
        val body = mutableMapOf<String, Any?>()
        intent.getStringExtra(NurseLockEnforcementContract.EXTRA_PACKAGE_NAME)?.let {
          body[NurseLockEnforcementContract.EXTRA_PACKAGE_NAME] = it
        }
        for (key in listOf(
          NurseLockEnforcementContract.EXTRA_SPENT_SECONDS,
          NurseLockEnforcementContract.EXTRA_BALANCE_SECONDS,
        )) {
          // hasExtra keeps a missing value from being sent as the 0.0 default.
          if (intent.hasExtra(key)) body[key] = intent.getDoubleExtra(key, 0.0)
        }
        sendEvent(eventType, body)
      }
    }
    val filter = IntentFilter(NurseLockEnforcementContract.ACTION_EVENT)
    // RECEIVER_NOT_EXPORTED, available from Android 13, keeps broadcasts from other apps out;
    // older versions register without the flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }
    eventReceiver = receiver
  }

  private fun unregisterEventReceiver() {
    eventReceiver?.let { context.unregisterReceiver(it) }
    // Cleared so a second unregister call does nothing.
    eventReceiver = null
  }
}
