/*
 * Robolectric tests that drive the real enforcement service and the boot and activation receivers
 * against stored preferences. Setup enables enforcement for one blocked package with a 1000 ms
 * poll interval, so each ticks(1) advances the main looper by one second and runs one poll.
 * foreground adds a usage event at the current clock for the next poll to read. events picks out
 * the service's package-only broadcasts of one type.
 */
package expo.modules.nurselocklocking

import android.app.AlarmManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import com.galtarix.nurselock.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NurseLockEnforcementServiceTest {
  private val context: Application = RuntimeEnvironment.getApplication()
  private val game = "com.example.game"
  /**
   * Its views list holds the overlays the service has attached.
   */
  private val windowManager: ShadowWindowManagerImpl
    get() = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))

  @Before
  fun enableEnforcement() {
    ShadowSettings.setCanDrawOverlays(true)
    NurseLockPreferences.setEnabled(context, true)
    NurseLockPreferences.setBlockedPackages(context, listOf(game))
    // The title and message are null, and the 1000 ms interval lines up with ticks.
    NurseLockPreferences.savePresentation(context, null, null, 1_000)
  }

  /**
   * Created and started with ACTION_START and start id 1, which starts polling.
   */
  private fun startService(): ServiceController<NurseLockEnforcementService> =
    Robolectric.buildService(
      NurseLockEnforcementService::class.java,
      Intent(NurseLockEnforcementContract.ACTION_START),
    ).create().startCommand(0, 1)

  private fun foreground(packageName: String) {
    val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    // Stamped with the current clock, so the next poll's query window covers it.
    shadowOf(usageStats).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
  }

  /**
   * With the 1000 ms interval, each count runs one poll.
   */
  private fun ticks(count: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000L * count))

  /**
   * Only broadcasts aimed at this package with the given event type count.
   */
  private fun events(type: String) = shadowOf(context).broadcastIntents.filter {
    it.action == NurseLockEnforcementContract.ACTION_EVENT && it.`package` == context.packageName &&
      it.getStringExtra(NurseLockEnforcementContract.EXTRA_EVENT_TYPE) == type
  }

  /** A schedule of every day from an hour before now to an hour after, or one that starts in two hours. */
  private fun scheduleAroundNow(active: Boolean, hardLock: Boolean) {
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Example: at hour 14, an active schedule runs 13:00 to 15:00 and an inactive one runs 16:00
    // to 18:00; at hour 0, the active one runs 23:00 to 01:00, across midnight.
    val start = if (active) (hour + 23) % 24 else (hour + 2) % 24
    NurseLockPreferences.saveSchedule(context, "shift", (0..6).toList(), start, 0, (start + 2) % 24, 0, true, hardLock)
  }

  @Test
  fun bootStartsTheServiceOnlyWhenEnforcementIsOn() {
    // With enforcement on, boot queues an ACTION_START for the service.
    NurseLockBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
    val started = shadowOf(context).nextStartedService
    assertEquals(NurseLockEnforcementContract.ACTION_START, started.action)
    assertEquals(NurseLockEnforcementService::class.java.name, started.component?.className)

    // Neither this unrelated action nor the boot with enforcement off below queues a start.
    NurseLockBootReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
    NurseLockPreferences.setEnabled(context, false)
    NurseLockBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
    assertNull(shadowOf(context).nextStartedService)

    // A configuration that came due while the device was off is applied first.
    NurseLockPreferences.schedulePendingConfigurationActivation(context, listOf(game), true, 1)
    // An effectiveAt of 1 ms is long past; the package-replaced action is handled as boot is, so
    // enforcement ends up on and a start is queued.
    NurseLockBootReceiver().onReceive(context, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    assertTrue(NurseLockPreferences.isEnabled(context))
    assertEquals(NurseLockEnforcementContract.ACTION_START, shadowOf(context).nextStartedService.action)
  }

  @Test
  fun activationAlarmAppliesADueConfigurationAndRearmsForALaterOne() {
    val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    val later = System.currentTimeMillis() + 3_600_000
    NurseLockPreferences.setEnabled(context, false)
    // Enforcement starts off, with a configuration due an hour from now.
    NurseLockPreferences.schedulePendingConfigurationActivation(context, listOf(game), true, later)
    assertTrue(NurseLockConfigurationActivationScheduler.schedule(context, later))
    assertEquals(later, alarms.peekNextScheduledAlarm()?.triggerAtMs)
    val activate = Intent(NurseLockConfigurationActivationScheduler.ACTION_ACTIVATE)

    // The alarm fires: it is taken off the list, and reconcile arms it again.
    alarms.getNextScheduledAlarm()
    // The configuration is not yet due, so enforcement stays off, no service starts and the alarm
    // is set again for the same time.
    NurseLockConfigurationActivationReceiver().onReceive(context, activate)
    assertFalse(NurseLockPreferences.isEnabled(context))
    assertEquals(later, alarms.peekNextScheduledAlarm()?.triggerAtMs)
    assertNull(shadowOf(context).nextStartedService)

    // Now the configuration is due: applying it enables enforcement, leaves no alarm and starts
    // the service.
    NurseLockPreferences.schedulePendingConfigurationActivation(context, listOf(game), true, 1)
    NurseLockConfigurationActivationReceiver().onReceive(context, activate)
    assertTrue(NurseLockPreferences.isEnabled(context))
    assertNull(alarms.peekNextScheduledAlarm())
    assertEquals(NurseLockEnforcementContract.ACTION_START, shadowOf(context).nextStartedService.action)

    // A due configuration with no packages and enforcement off leads to a stop request for the
    // service.
    NurseLockPreferences.schedulePendingConfigurationActivation(context, emptyList(), false, 1)
    NurseLockConfigurationActivationReceiver().onReceive(context, activate)
    assertEquals(NurseLockEnforcementService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
  }

  @Test
  fun blockedAppWithoutBalanceGetsTheOverlay() {
    val service = startService().get()
    assertTrue(NurseLockPreferences.isRunning(context))
    // The foreground notification uses the app's icon.
    assertEquals(context.applicationInfo.icon, shadowOf(service).lastForegroundNotification.smallIcon.resId)
    foreground(game)
    ticks(1)

    assertEquals(1, windowManager.views.size)
    // There is exactly one enforcement broadcast, for the game.
    assertEquals(listOf(game), events(NurseLockEnforcementContract.EVENT_ENFORCEMENT).map {
      it.getStringExtra(NurseLockEnforcementContract.EXTRA_PACKAGE_NAME)
    })
    assertTrue(NurseLockPreferences.restrictionsApplied(context))
    assertEquals(game, NurseLockPreferences.lastBlockedPackage(context))

    // Another app in the foreground lifts the block.
    foreground("com.example.notes")
    ticks(1)
    assertTrue(windowManager.views.isEmpty())
    // The unblocking tick clears the last blocked package.
    assertNull(NurseLockPreferences.lastBlockedPackage(context))
  }

  @Test
  fun balanceIsChargedUntilItRunsOutAfterTheFreeAllowance() {
    NurseLockPreferences.saveFreeAllowances(context, mapOf(game to 1.0))
    NurseLockPreferences.setBalance(context, 2.0, null)
    startService()
    foreground(game)

    // First second: the 1.0 s free allowance covers it, so the balance stays 2.0 and nothing is
    // logged.
    ticks(1)
    assertEquals(2.0, NurseLockPreferences.balanceSeconds(context), 0.0)
    assertTrue(NurseLockPreferences.peekSpendEvents(context).isEmpty())

    // Next two seconds: each spends 1.0, leaving 1.0 and then 0.0; both are fully covered, so
    // there is no overlay yet.
    ticks(2)
    assertEquals(0.0, NurseLockPreferences.balanceSeconds(context), 0.0)
    assertEquals(listOf(1.0, 1.0), NurseLockPreferences.peekSpendEvents(context).map { it["seconds"] })
    val balanceEvents = events(NurseLockEnforcementContract.EVENT_BALANCE)
    assertEquals(listOf(1.0, 0.0), balanceEvents.map {
      it.getDoubleExtra(NurseLockEnforcementContract.EXTRA_BALANCE_SECONDS, -1.0)
    })
    assertEquals(1.0, balanceEvents[0].getDoubleExtra(NurseLockEnforcementContract.EXTRA_SPENT_SECONDS, 0.0), 0.0)
    assertTrue(windowManager.views.isEmpty())

    // Fourth second: the balance is 0, nothing can be spent, and the overlay appears.
    ticks(1)
    assertEquals(1, windowManager.views.size)
  }

  @Test
  fun hardLockBlocksWhateverTheBalance() {
    NurseLockPreferences.setBalance(context, 100.0, null)
    scheduleAroundNow(active = true, hardLock = true)
    startService()
    foreground(game)
    ticks(1)
    assertEquals(1, windowManager.views.size)
    // Hard lock skips charging entirely, so the balance stays at 100.
    assertEquals(100.0, NurseLockPreferences.balanceSeconds(context), 0.0)
  }

  @Test
  fun appsOutsideTheBlockOrTheScheduleAreLeftAlone() {
    startService()
    foreground("com.example.notes")
    ticks(1)
    assertTrue(windowManager.views.isEmpty())
    // An unblocked app in front gets no overlay, though restrictionsApplied is true because
    // enforcement is in force.
    assertTrue(NurseLockPreferences.restrictionsApplied(context))

    // With the schedule starting two hours from now, even the blocked game is left alone and
    // restrictions are off.
    scheduleAroundNow(active = false, hardLock = false)
    foreground(game)
    ticks(1)
    assertTrue(windowManager.views.isEmpty())
    assertFalse(NurseLockPreferences.restrictionsApplied(context))
    assertTrue(events(NurseLockEnforcementContract.EVENT_ENFORCEMENT).isEmpty())
  }

  @Test
  fun stopLeavesTheForegroundAndClearsTheState() {
    val controller = startService()
    foreground(game)
    ticks(1)
    // A second start with ACTION_STOP tears everything down and stops the service itself.
    controller.withIntent(Intent(NurseLockEnforcementContract.ACTION_STOP)).startCommand(0, 2)
    assertTrue(windowManager.views.isEmpty())
    assertFalse(NurseLockPreferences.isRunning(context))
    assertFalse(NurseLockPreferences.restrictionsApplied(context))
    assertTrue(shadowOf(controller.get()).isForegroundStopped)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
  }

  @Test
  fun overlayButtonRecordsThePendingActionAndOpensTheApp() {
    startService()
    foreground(game)
    ticks(1)
    val overlay = windowManager.views.single() as ViewGroup
    val button = (0 until overlay.childCount).map { overlay.getChildAt(it) }.filterIsInstance<Button>().single()
    // Tapping the button records the pending action for the game, broadcasts it, removes the
    // overlay and opens this app's launch activity in a new task.
    assertTrue(button.performClick())

    assertEquals(game, NurseLockPreferences.peekPendingAction(context)?.get("packageName"))
    assertEquals(listOf(game), events(NurseLockEnforcementContract.EVENT_PENDING_ACTION).map {
      it.getStringExtra(NurseLockEnforcementContract.EXTRA_PACKAGE_NAME)
    })
    assertTrue(windowManager.views.isEmpty())
    val opened = shadowOf(context).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component?.className)
    assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }
}
