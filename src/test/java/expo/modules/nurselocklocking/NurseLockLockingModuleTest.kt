/*
 * Robolectric tests drive NurseLockLockingModule through the stub ModuleHost, calling its
 * functions by name with JS-shaped values (numbers as Double, lists, maps) and checking the
 * returned maps. Side effects are checked in three places: NurseLockPreferences for stored state,
 * Robolectric's shadow of the application for started or stopped services and activities, and
 * sentEvents for events the module sends.
 */
package expo.modules.nurselocklocking

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NurseLockLockingModuleTest {
  private val context: Application = RuntimeEnvironment.getApplication()
  /**
   * Each event name with its body, in the order the listener on the next line receives them.
   */
  private val sentEvents = mutableListOf<Pair<String, Map<String, Any?>?>>()
  /**
   * Building the host runs the module's definition and its OnCreate hooks, so every test starts
   * with a created module. The broadcast test relies on this, and on destroy() later running
   * OnDestroy.
   */
  private val host = ModuleHost(NurseLockLockingModule(), context) { name, body -> sentEvents += name to body }
  private val game = "com.example.game"

  /**
   * getOrThrow rethrows the module's exception, so an unexpected rejection fails the test.
   */
  private fun call(name: String, vararg args: Any?): Any? = host.call(name, args.toList()).getOrThrow()

  /**
   * Gives the rejection's message, or null if the call succeeded.
   */
  private fun rejection(name: String, vararg args: Any?): String? =
    host.call(name, args.toList()).exceptionOrNull()?.message

  @Suppress("UNCHECKED_CAST")
  private fun status() = call("getStatus") as Map<String, Any?>

  @Test
  fun configureStoresTheConfigurationAndStartsEnforcement() {
    assertEquals(true, host.constant("isSupported"))
    // Numbers are passed as Double because the host converts JS numbers that way, even for hours
    // and milliseconds.
    val status = call(
      "configure",
      mapOf(
        "blockedPackages" to listOf("com.example.zeta", game),
        "scheduleName" to "Night shift",
        "scheduleDays" to listOf(0.0, 6.0),
        "startHour" to 22.0, "startMinute" to 0.0, "endHour" to 6.0, "endMinute" to 30.0,
        "freeAllowanceSecondsByPackage" to mapOf(game to 60.0),
        "balanceSeconds" to 120.0,
        "overlayTitle" to "Study first",
        "pollIntervalMs" to 500.0,
      ),
    ) as Map<*, *>
    assertEquals(true, status["enabled"])
    // Packages come back sorted, with game ahead of zeta, although they were passed in the reverse
    // order.
    assertEquals(listOf(game, "com.example.zeta"), status["blockedPackages"])
    assertEquals("Night shift", status["scheduleName"])
    assertEquals(120.0, status["balanceSeconds"])
    assertEquals("Study first", NurseLockPreferences.overlayTitle(context))
    // The 500.0 given for pollIntervalMs is stored as the Long 500.
    assertEquals(500L, NurseLockPreferences.pollIntervalMs(context))
    // Asking for 100 seconds against a 60 second allowance grants only 60.
    assertEquals(60.0, NurseLockPreferences.consumeFreeAllowance(context, game, 100.0), 0.0)
    assertEquals(NurseLockEnforcementContract.ACTION_START, shadowOf(context).nextStartedService.action)
  }

  @Test
  fun rejectedScheduleChangesNothing() {
    // Only startHour is given, so validation rejects the schedule.
    val message = rejection("configure", mapOf("blockedPackages" to listOf(game), "startHour" to 9.0))
    assertEquals("A schedule requires startHour, startMinute, endHour, and endMinute.", message)
    // Neither enabled nor the blocked package was written, so validation runs before any write.
    assertEquals(false, status()["enabled"])
    assertEquals(emptyList<String>(), status()["blockedPackages"])
  }

  @Test
  fun setBalanceWithAPastExpiryForfeitsIt() {
    // The expiry is one second in the past, so the balance of 300 comes back as 0 while the expiry
    // is echoed unchanged.
    val past = System.currentTimeMillis() - 1_000.0
    assertEquals(
      mapOf("balanceSeconds" to 0.0, "balanceExpiresAtMs" to past),
      call("setBalance", 300.0, past),
    )
  }

  @Test
  fun pendingConfigurationIsActivatedWhenDueAndScheduledOtherwise() {
    val later = System.currentTimeMillis() + 3_600_000.0
    // The arguments are packages, enabled and effectiveAtMs. One hour ahead is kept as pending and
    // not applied, so enforcement stays off.
    val scheduled = call("schedulePendingConfiguration", listOf(game), true, later) as Map<*, *>
    assertEquals(true, scheduled["scheduled"])
    assertEquals(false, scheduled["activated"])
    assertEquals(
      mapOf("blockedPackages" to listOf(game), "enabled" to true, "effectiveAtMs" to later),
      status()["pendingConfiguration"],
    )
    assertFalse(NurseLockPreferences.isEnabled(context))

    // An effective time of 1 ms is long past, so the configuration is applied at once, the pending
    // entry is cleared and the new selectionRevision is returned.
    val activated = call("schedulePendingConfiguration", listOf(game), true, 1.0) as Map<*, *>
    assertEquals(true, activated["activated"])
    assertEquals(status()["selectionRevision"], activated["revision"])
    assertNull(status()["pendingConfiguration"])
    assertTrue(NurseLockPreferences.isEnabled(context))

    call("schedulePendingConfiguration", listOf(game), false, later)
    call("cancelPendingConfiguration")
    assertNull(status()["pendingConfiguration"])
  }

  @Test
  fun selectionActivationIsNotScheduledOnAndroid() {
    // On Android this only echoes the revision and time, with both scheduled and activated set to
    // false.
    assertEquals(
      mapOf("revision" to "r1", "effectiveAtMs" to 1700.0, "scheduled" to false, "activated" to false),
      call("scheduleSelectionActivation", "r1", 1700.0),
    )
    assertEquals(Unit, call("requestAuthorization"))
  }

  @Test
  fun spendEventsAreAckedAndDrained() {
    NurseLockPreferences.appendSpendEvent(context, game, 5.0, 0.0, 10_000.0)
    // Each call passes whole seconds (5 and 2) with no fraction to carry, so each call yields
    // exactly one event.
    NurseLockPreferences.appendSpendEvent(context, game, 2.0, 10_000.0, 12_000.0)
    val events = call("getSpendEvents") as List<*>
    val firstId = (events[0] as Map<*, *>)["id"]
    // Acking only the first id leaves one event queued.
    assertEquals(mapOf("ackedCount" to 1, "remainingCount" to 1), call("ackSpendEvents", listOf(firstId)))
    // Drain returns what is left and empties the queue, as the next assertion shows.
    assertEquals(listOf(events[1]), call("drainSpendEvents"))
    assertEquals(emptyList<Any>(), call("getSpendEvents"))
  }

  @Test
  fun pendingActionIsReadThenConsumed() {
    NurseLockPreferences.recordPendingAction(context, game, hardLockActive = true)
    val action = call("getPendingAction") as Map<*, *>
    assertEquals(game, action["packageName"])
    assertEquals(true, action["hardLockActive"])
    // getPendingAction leaves the action in place, while consume returns the same map and removes
    // it.
    assertEquals(action, call("consumePendingAction"))
    assertNull(call("getPendingAction"))
  }

  @Test
  fun installedAppsAreLauncherAppsButThisOneSortedByName() {
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    for ((packageName, label) in listOf(game to "zeta Quest", "com.example.notes" to "Alpha Notes")) {
      shadowOf(context.packageManager).addResolveInfoForIntent(
        launcher,
        ResolveInfo().apply {
          nonLocalizedLabel = label
          activityInfo = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.Main"
          }
        },
      )
    }
    // The result is ordered by display name, with "Alpha Notes" ahead of "zeta Quest", and not by
    // package or registration order.
    assertEquals(
      listOf(
        mapOf("packageName" to "com.example.notes", "displayName" to "Alpha Notes"),
        mapOf("packageName" to game, "displayName" to "zeta Quest"),
      ),
      call("getInstalledApps"),
    )
  }

  @Test
  fun permissionSettingsOpenTheirScreens() {
    call("openPermissionSettings", "usageAccess")
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(context).nextStartedActivity.action)
    call("openPermissionSettings", "overlay")
    val overlay = shadowOf(context).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
    // The overlay screen is opened for this app's own package. NEW_TASK is required because the
    // activity is started from the application context, not an activity.
    assertEquals(Uri.parse("package:${context.packageName}"), overlay.data)
    assertTrue(overlay.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // An unknown permission name rejects, using the message from the thrown exception.
    assertEquals("Unknown permission: camera", rejection("openPermissionSettings", "camera"))
  }

  @Test
  fun resetDataClearsEverythingAndStopsTheService() {
    call("configure", mapOf("blockedPackages" to listOf(game), "balanceSeconds" to 60.0))
    call("resetData")
    val status = status()
    assertEquals(false, status["enabled"])
    assertEquals(emptyList<String>(), status["blockedPackages"])
    assertEquals(0.0, status["balanceSeconds"])
    // Resetting stops the enforcement service by its component class.
    assertEquals(NurseLockEnforcementService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
    // Preferences stay writable after a reset.
    NurseLockPreferences.setEnabled(context, true)
    assertTrue(NurseLockPreferences.isEnabled(context))
  }

  @Test
  fun serviceBroadcastsAreForwardedAsEventsUntilDestroyed() {
    val balance = Intent(NurseLockEnforcementContract.ACTION_EVENT)
      .setPackage(context.packageName)
      .putExtra(NurseLockEnforcementContract.EXTRA_EVENT_TYPE, NurseLockEnforcementContract.EVENT_BALANCE)
      .putExtra(NurseLockEnforcementContract.EXTRA_PACKAGE_NAME, game)
      .putExtra(NurseLockEnforcementContract.EXTRA_SPENT_SECONDS, 1.0)
      .putExtra(NurseLockEnforcementContract.EXTRA_BALANCE_SECONDS, 59.0)
    context.sendBroadcast(balance)
    // Broadcasts reach the receiver only when the main looper runs.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(
      listOf("balance" to mapOf("packageName" to game, "spentSeconds" to 1.0, "balanceSeconds" to 59.0)),
      sentEvents,
    )

    host.destroy()
    // After destroy, the broadcast is no longer forwarded, so the count stays at 1.
    context.sendBroadcast(balance)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, sentEvents.size)
  }
}
