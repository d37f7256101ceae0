/*
 * Robolectric tests call NurseLockPreferences directly against the application's shared
 * preferences. They cover schedule validation and matching of windows, including windows across
 * midnight and one-shot windows, plus hard lock, the daily free allowance, carrying of spend
 * seconds, ack and drain, balance expiry, pending configuration and package name filtering. Times
 * come from `at`, a fixed local calendar, so results do not depend on when the tests run, except
 * for the one-shot test, which builds its window from the current hour. One test writes the
 * "nurselock.enforcement" preferences file itself to make the stored allowance day look stale.
 */
package expo.modules.nurselocklocking

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NurseLockPreferencesTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  /** 2026-12-14 is a Monday (day 0); day 1 is Tuesday, and so on. */
  private fun at(day: Int, hour: Int, minute: Int = 0): Long =
    Calendar.getInstance().apply {
      // clear() zeroes the seconds, milliseconds and other fields, so each timestamp is exactly on
      // the minute in the default time zone.
      clear()
      set(2026, Calendar.DECEMBER, 14 + day, hour, minute)
    }.timeInMillis

  /**
   * Builds a window in whole hours with a null name. It covers the days given, from start:00 to
   * end:00.
   */
  private fun schedule(
    days: List<Int>,
    start: Int,
    end: Int,
    repeats: Boolean = true,
    hardLock: Boolean = false,
  ) = NurseLockPreferences.saveSchedule(context, null, days, start, 0, end, 0, repeats, hardLock)

  @Test
  fun scheduleValidationRejectsIncompleteOrInvalidWindows() {
    val partial = assertThrows(IllegalArgumentException::class.java) {
      // Giving a start without an end is rejected with the message that the module test also
      // expects.
      NurseLockPreferences.saveSchedule(context, null, listOf(0), 9, 0, null, null, true, false)
    }
    assertEquals("A schedule requires startHour, startMinute, endHour, and endMinute.", partial.message)
    // Hour 24 is out of range.
    assertThrows(IllegalArgumentException::class.java) { schedule(listOf(0), 24, 5) }
    // A window whose start equals its end is rejected.
    assertThrows(IllegalArgumentException::class.java) { schedule(listOf(0), 9, 9) }
    assertThrows(IllegalArgumentException::class.java) { schedule(emptyList(), 9, 17) }
    // Day 7 is outside the accepted days.
    assertThrows(IllegalArgumentException::class.java) { schedule(listOf(7), 9, 17) }

    schedule(listOf(0), 9, 17)
    assertTrue(NurseLockPreferences.hasSchedule(context))
    // A null name is stored as "default".
    assertEquals("default", NurseLockPreferences.scheduleName(context))
    // Passing null for every time clears the schedule.
    NurseLockPreferences.saveSchedule(context, null, listOf(0), null, null, null, null, true, false)
    assertFalse(NurseLockPreferences.hasSchedule(context))
    // With no schedule, Monday 03:00 counts as active, although it lies outside the earlier 9 to
    // 17 window.
    assertTrue(NurseLockPreferences.isScheduleActive(context, at(0, 3)))
  }

  @Test
  fun repeatingWindowsFollowTimesAndDaysAcrossMidnight() {
    schedule(listOf(0, 1), 9, 17)
    // The start is inclusive and the end exclusive (17:00 is out), and Wednesday (day 2) is not a
    // listed day.
    assertTrue(NurseLockPreferences.isScheduleActive(context, at(0, 9)))
    assertFalse(NurseLockPreferences.isScheduleActive(context, at(0, 17)))
    assertFalse(NurseLockPreferences.isScheduleActive(context, at(2, 10)))

    // 22:00 to 06:00 on Monday: Tuesday's early hours belong to Monday's window.
    schedule(listOf(0), 22, 6)
    assertTrue(NurseLockPreferences.isScheduleActive(context, at(0, 23)))
    assertTrue(NurseLockPreferences.isScheduleActive(context, at(1, 2)))
    // Monday 02:00 would belong to Sunday's window, and Sunday is not listed.
    assertFalse(NurseLockPreferences.isScheduleActive(context, at(0, 2)))
    assertFalse(NurseLockPreferences.isScheduleActive(context, at(1, 23)))
    // 06:00 on Tuesday is the exclusive end of Monday's window.
    assertFalse(NurseLockPreferences.isScheduleActive(context, at(1, 6)))
  }

  @Test
  fun oneShotWindowHappensOnceAtItsNextOccurrence() {
    // Gives the top of the next hour. The % 24 on the end hour wraps 23 to 0.
    val nextHour = Calendar.getInstance().apply {
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
      add(Calendar.HOUR_OF_DAY, 1)
    }
    val hour = nextHour.get(Calendar.HOUR_OF_DAY)
    schedule((0..6).toList(), hour, (hour + 1) % 24, repeats = false)
    val start = nextHour.timeInMillis
    assertFalse(NurseLockPreferences.isScheduleActive(context, start - 60_000))
    assertTrue(NurseLockPreferences.isScheduleActive(context, start + 1_800_000))
    // The same time on the next day is inactive even though every day is listed, because the
    // window does not repeat.
    assertFalse(NurseLockPreferences.isScheduleActive(context, start + 86_400_000 + 1_800_000))
  }

  @Test
  fun hardLockNeedsEnforcementAndAnActiveHardLockSchedule() {
    schedule((0..6).toList(), 9, 17, hardLock = true)
    // An active hard-lock window alone is not enough; enforcement must also be enabled.
    assertFalse(NurseLockPreferences.isHardLockActive(context, at(0, 10)))
    NurseLockPreferences.setEnabled(context, true)
    assertTrue(NurseLockPreferences.isHardLockActive(context, at(0, 10)))
    assertFalse(NurseLockPreferences.isHardLockActive(context, at(0, 18)))
    schedule((0..6).toList(), 9, 17, hardLock = false)
    assertFalse(NurseLockPreferences.isHardLockActive(context, at(0, 10)))
  }

  @Test
  fun freeAllowanceIsGrantedUpToTheDailyLimitAndRenewsOnANewLocalDay() {
    NurseLockPreferences.saveFreeAllowances(context, mapOf("com.example.game" to 600.0, " " to 5.0))
    // 550 of 600 seconds are granted, so the next request for 100 gets only the 50 that remain,
    // and after that nothing.
    assertEquals(550.0, NurseLockPreferences.consumeFreeAllowance(context, "com.example.game", 550.0), 0.0)
    assertEquals(50.0, NurseLockPreferences.consumeFreeAllowance(context, "com.example.game", 100.0), 0.0)
    assertEquals(0.0, NurseLockPreferences.consumeFreeAllowance(context, "com.example.game", 1.0), 0.0)
    // A package with no allowance gets 0.
    assertEquals(0.0, NurseLockPreferences.consumeFreeAllowance(context, "com.example.other", 1.0), 0.0)

    // Replacing the stored day with a value that is not today's makes the next call treat today as
    // a new day, so the full 100 is granted again.
    context.getSharedPreferences("nurselock.enforcement", Context.MODE_PRIVATE).edit()
      .putString("freeAllowanceLocalDay", "2000-1").commit()
    assertEquals(100.0, NurseLockPreferences.consumeFreeAllowance(context, "com.example.game", 100.0), 0.0)
  }

  @Test
  fun spendEventsRecordWholeSecondsCarryTheRemainderAndAckOrDrain() {
    // Half a second is less than a whole second, so no event is recorded and the 0.5 is carried.
    NurseLockPreferences.appendSpendEvent(context, "com.example.game", 0.5, 1_000.0, 1_500.0)
    assertTrue(NurseLockPreferences.peekSpendEvents(context).isEmpty())
    // 0.5 carried plus 2.7 is 3.2, so 3 whole seconds are recorded and 0.2 is carried. The next
    // call's 1.0 plus 0.2 gives 1.
    NurseLockPreferences.appendSpendEvent(context, "com.example.game", 2.7, 9_000.0, 10_000.0)
    NurseLockPreferences.appendSpendEvent(context, "com.example.game", 1.0, 10_000.0, 11_000.0)
    val events = NurseLockPreferences.peekSpendEvents(context)
    assertEquals(listOf(3.0, 1.0), events.map { it["seconds"] })
    // startedAt is the end time minus the recorded seconds: 10,000 - 3 × 1,000 = 7,000, not the
    // 9,000 that was passed.
    assertEquals(7_000.0, events[0]["startedAt"])

    // The unknown id is ignored, so only one event counts as acked.
    val acked = NurseLockPreferences.ackSpendEvents(context, setOf(events[0]["id"] as String, "unknown"))
    assertEquals(mapOf("ackedCount" to 1, "remainingCount" to 1), acked)
    assertEquals(listOf(events[1]), NurseLockPreferences.drainSpendEvents(context))
    assertTrue(NurseLockPreferences.peekSpendEvents(context).isEmpty())
  }

  @Test
  fun balanceExpiresAtItsExpiry() {
    val future = System.currentTimeMillis() + 60_000.0
    NurseLockPreferences.setBalance(context, 90.0, future)
    assertEquals(90.0, NurseLockPreferences.balanceSeconds(context), 0.0)
    // The expiry is kept as whole milliseconds and read back as a Double.
    assertEquals(future.toLong().toDouble(), NurseLockPreferences.balanceExpiresAtMs(context))

    NurseLockPreferences.setBalance(context, 90.0, System.currentTimeMillis() - 1.0)
    assertEquals(0.0, NurseLockPreferences.balanceSeconds(context), 0.0)
    // A negative balance is stored as 0, and a null expiry clears the earlier one.
    NurseLockPreferences.setBalance(context, -5.0, null)
    assertEquals(0.0, NurseLockPreferences.balanceSeconds(context), 0.0)
    assertNull(NurseLockPreferences.balanceExpiresAtMs(context))
  }

  @Test
  fun pendingConfigurationIsAppliedOnlyOnceDue() {
    NurseLockPreferences.setBlockedPackages(context, listOf("com.example.old"))
    val revision = NurseLockPreferences.selectionRevision(context)
    // An effective time of 0 is refused with false, while 5,000 is kept and returns true.
    assertFalse(NurseLockPreferences.schedulePendingConfigurationActivation(context, listOf("com.example.game"), true, 0))
    assertTrue(NurseLockPreferences.schedulePendingConfigurationActivation(context, listOf("com.example.game"), true, 5_000))

    // One millisecond before the effective time, nothing changes and the pending entry stays as it
    // was.
    assertFalse(NurseLockPreferences.applyPendingConfigurationIfDue(context, nowMs = 4_999))
    assertEquals(setOf("com.example.old"), NurseLockPreferences.blockedPackages(context))
    assertEquals(
      NurseLockPendingConfigurationActivation(setOf("com.example.game"), true, 5_000),
      NurseLockPreferences.pendingConfigurationActivation(context),
    )

    // At exactly the effective time the configuration applies: it enables enforcement, replaces
    // the packages, clears the pending entry and changes the revision.
    assertTrue(NurseLockPreferences.applyPendingConfigurationIfDue(context, nowMs = 5_000))
    assertTrue(NurseLockPreferences.isEnabled(context))
    assertEquals(setOf("com.example.game"), NurseLockPreferences.blockedPackages(context))
    assertNull(NurseLockPreferences.pendingConfigurationActivation(context))
    assertTrue(revision != NurseLockPreferences.selectionRevision(context))
  }

  @Test
  fun blockedPackageNamesAreTrimmedAndInvalidOnesDropped() {
    NurseLockPreferences.setBlockedPackages(
      context,
      listOf(" com.example.game ", "", "game", "com..x", "1com.x", "com.x-y", context.packageName, "a.b_2"),
    )
    // Names are trimmed, and the app's own package is dropped. So are empty names, single-segment
    // names, names with an empty segment, names with a segment starting with a digit and names
    // with a hyphen. Underscores and digits that do not lead a segment are kept.
    assertEquals(setOf("com.example.game", "a.b_2"), NurseLockPreferences.blockedPackages(context))
  }
}
