/*
 * Keeps the state of an app-blocking enforcer in one private SharedPreferences file: blocked
 * packages, an on/off flag, a time balance with optional expiry, a schedule, daily free
 * allowances, status flags, one pending overlay action and a queue of spend events. Writers check
 * a volatile reset flag, so between beginDataReset and allowWritesAfterReset most writes do
 * nothing, and finishDataReset wipes the file. Four lock objects serialize read-modify-write steps
 * on the blocked set and pending configuration, the balance and spend events, allowance usage, and
 * the pending action. Doubles are kept as raw Long bits to keep full precision.
 */
package expo.modules.nurselocklocking

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object NurseLockPreferences {
  /**
   * Every key below lives in this one file, so finishDataReset removes all of them with a single
   * clear.
   */
  private const val FILE_NAME = "nurselock.enforcement"
  private const val KEY_ENABLED = "enabled"
  private const val KEY_BLOCKED_PACKAGES = "blockedPackages"
  private const val KEY_SELECTION_REVISION = "selectionRevision"
  private const val KEY_BALANCE_SECONDS = "balanceSeconds"
  private const val KEY_BALANCE_EXPIRES_AT_MS = "balanceExpiresAtMs"
  private const val KEY_OVERLAY_TITLE = "overlayTitle"
  private const val KEY_OVERLAY_MESSAGE = "overlayMessage"
  private const val KEY_POLL_INTERVAL_MS = "pollIntervalMs"
  private const val KEY_HAS_SCHEDULE = "hasSchedule"
  private const val KEY_SCHEDULE_NAME = "scheduleName"
  private const val KEY_SCHEDULE_DAYS = "scheduleDays"
  private const val KEY_SCHEDULE_HARD_LOCK = "scheduleHardLock"
  private const val KEY_SCHEDULE_START_MINUTE = "scheduleStartMinute"
  private const val KEY_SCHEDULE_END_MINUTE = "scheduleEndMinute"
  private const val KEY_SCHEDULE_START_AT = "scheduleStartAt"
  private const val KEY_SCHEDULE_END_AT = "scheduleEndAt"
  private const val KEY_SCHEDULE_REPEATS = "scheduleRepeats"
  private const val KEY_FREE_ALLOWANCE_LIMITS = "freeAllowanceLimits"
  private const val KEY_FREE_ALLOWANCE_USAGE = "freeAllowanceUsage"
  private const val KEY_FREE_ALLOWANCE_LOCAL_DAY = "freeAllowanceLocalDay"
  private const val KEY_RUNNING = "running"
  private const val KEY_RESTRICTIONS_APPLIED = "restrictionsApplied"
  private const val KEY_LAST_HEARTBEAT_AT = "lastHeartbeatAt"
  private const val KEY_LAST_BLOCKED_PACKAGE = "lastBlockedPackage"
  private const val KEY_PENDING_ACTION = "pendingAction"
  private const val KEY_PENDING_CONFIGURATION_PACKAGES = "pendingConfigurationPackages"
  private const val KEY_PENDING_CONFIGURATION_ENABLED = "pendingConfigurationEnabled"
  private const val KEY_PENDING_CONFIGURATION_EFFECTIVE_AT_MS = "pendingConfigurationEffectiveAtMs"
  private const val KEY_SPEND_EVENTS = "spendEvents"
  private const val KEY_SPEND_REMAINDER_SECONDS = "spendRemainderSeconds"
  /**
   * Taken by setBalance, expireBalanceIfNeeded and every spend-event method, so the balance, its
   * expiry, the spend remainder and the event array change one sequence at a time.
   */
  private val spendEventsLock = Any()
  /**
   * Serializes reads and writes of the allowance limits, the usage map and the local-day stamp.
   */
  private val allowanceLock = Any()
  /**
   * Serializes changes to the blocked set, the selection revision and the pending configuration.
   */
  private val configurationLock = Any()
  /**
   * Serializes writes and removals of the single pending-action slot.
   */
  private val pendingActionLock = Any()
  /**
   * Volatile so a reset started on one thread is seen at once by writers on others; methods that
   * take a lock check it again inside, because the reset may begin while they wait.
   */
  @Volatile private var dataResetInProgress = false

  private fun preferences(context: Context) =
    context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

  /**
   * Absent key reads as disabled, so a fresh or cleared file enforces nothing.
   */
  fun isEnabled(context: Context): Boolean =
    preferences(context).getBoolean(KEY_ENABLED, false)

  fun setEnabled(context: Context, enabled: Boolean) {
    if (dataResetInProgress) return
    // apply updates the in-memory value at once and writes to disk in the background.
    preferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
  }

  // Re-enables preference writes after a data reset.
  fun allowWritesAfterReset() {
    dataResetInProgress = false
  }

  // Blocks further writes and synchronously disables enforcement before the
  // stored data is cleared.
  fun beginDataReset(context: Context) {
    // The flag is raised before the commit, so a concurrent setEnabled cannot turn enforcement
    // back on after it.
    dataResetInProgress = true
    preferences(context).edit().putBoolean(KEY_ENABLED, false).commit()
  }

  /**
   * Nests the three locks as configuration, spend events, allowance, so the clear waits for any
   * sequence already holding them. The reset flag stays raised; writes remain blocked until
   * allowWritesAfterReset.
   */
  fun finishDataReset(context: Context) {
    synchronized(configurationLock) {
      synchronized(spendEventsLock) {
        synchronized(allowanceLock) {
          preferences(context).edit().clear().commit()
        }
      }
    }
  }

  /**
   * The set returned by SharedPreferences must not be modified, so a copy is returned; a missing
   * key gives an empty set.
   */
  fun blockedPackages(context: Context): Set<String> =
    preferences(context).getStringSet(KEY_BLOCKED_PACKAGES, emptySet())?.toSet()
      ?: emptySet()

  fun setBlockedPackages(context: Context, packageNames: Collection<String>) {
    if (dataResetInProgress) return
    // Sanitizing needs no shared state, so it runs before the lock is taken.
    val sanitized = sanitizeBlockedPackages(context, packageNames)
    // Under the configuration lock, so that no pending configuration is applied between the
    // read and the write.
    synchronized(configurationLock) {
      val preferences = preferences(context)
      // Both sides are plain sets compared by value: storing {a.b} over {a.b} keeps the revision,
      // while {a.b, c.d} over {a.b} rotates it.
      val previous = blockedPackages(context)
      val editor = preferences.edit().putStringSet(KEY_BLOCKED_PACKAGES, sanitized)
      // Rotate the revision together with every effective set change.
      if (previous != sanitized) {
        editor.putString(KEY_SELECTION_REVISION, UUID.randomUUID().toString().lowercase())
      }
      // apply makes the new set visible to later reads immediately, even before it reaches disk.
      editor.apply()
    }
  }

  // Stores a configuration that applyPendingConfigurationIfDue activates once
  // effectiveAtMs is reached.
  fun schedulePendingConfigurationActivation(
    context: Context,
    packageNames: Collection<String>,
    enabled: Boolean,
    effectiveAtMs: Long,
  ): Boolean {
    // A time of zero or less is refused because pendingConfigurationActivation reads 0 as nothing
    // pending.
    if (dataResetInProgress || effectiveAtMs <= 0) return false
    val sanitized = sanitizeBlockedPackages(context, packageNames)
    // Returns the commit result, so false also covers a failed disk write. A second call replaces
    // any earlier pending configuration instead of queueing it.
    return synchronized(configurationLock) {
      !dataResetInProgress && preferences(context)
        .edit()
        .putStringSet(KEY_PENDING_CONFIGURATION_PACKAGES, sanitized)
        .putBoolean(KEY_PENDING_CONFIGURATION_ENABLED, enabled)
        .putLong(KEY_PENDING_CONFIGURATION_EFFECTIVE_AT_MS, effectiveAtMs)
        .commit()
    }
  }

  /**
   * Reads without a lock; a missing or non-positive time means nothing is pending, and the package
   * and enabled keys are then ignored.
   */
  fun pendingConfigurationActivation(
    context: Context,
  ): NurseLockPendingConfigurationActivation? {
    val preferences = preferences(context)
    val effectiveAtMs = preferences.getLong(KEY_PENDING_CONFIGURATION_EFFECTIVE_AT_MS, 0)
    if (effectiveAtMs <= 0) return null
    return NurseLockPendingConfigurationActivation(
      blockedPackages = preferences.getStringSet(
        KEY_PENDING_CONFIGURATION_PACKAGES,
        emptySet(),
      )?.toSet() ?: emptySet(),
      enabled = preferences.getBoolean(KEY_PENDING_CONFIGURATION_ENABLED, false),
      effectiveAtMs = effectiveAtMs,
    )
  }

  /**
   * commit makes the removal reach disk before the method returns.
   */
  fun cancelPendingConfigurationActivation(context: Context) {
    synchronized(configurationLock) {
      preferences(context).edit()
        .remove(KEY_PENDING_CONFIGURATION_PACKAGES)
        .remove(KEY_PENDING_CONFIGURATION_ENABLED)
        .remove(KEY_PENDING_CONFIGURATION_EFFECTIVE_AT_MS)
        .commit()
    }
  }

  // Under the configuration lock, moves a due pending configuration into the
  // active one and clears it in a single commit.
  fun applyPendingConfigurationIfDue(
    context: Context,
    nowMs: Long = System.currentTimeMillis(),
  ): Boolean {
    if (dataResetInProgress) return false
    return synchronized(configurationLock) {
      // Checked again because a reset may have started while this thread waited for the lock.
      if (dataResetInProgress) return@synchronized false
      val pending = pendingConfigurationActivation(context) ?: return@synchronized false
      // Example: with effectiveAtMs 1_000, nowMs 999 returns false and leaves it stored, while
      // nowMs 1_000 applies it.
      if (nowMs < pending.effectiveAtMs) return@synchronized false
      val previousPackages = blockedPackages(context)
      val editor = preferences(context).edit()
        .putBoolean(KEY_ENABLED, pending.enabled)
        .putStringSet(KEY_BLOCKED_PACKAGES, pending.blockedPackages)
        .remove(KEY_PENDING_CONFIGURATION_PACKAGES)
        .remove(KEY_PENDING_CONFIGURATION_ENABLED)
        .remove(KEY_PENDING_CONFIGURATION_EFFECTIVE_AT_MS)
      // The pending packages were already sanitized when scheduled, so they are stored as they are
      // and compared by value like in setBlockedPackages.
      if (previousPackages != pending.blockedPackages) {
        editor.putString(KEY_SELECTION_REVISION, UUID.randomUUID().toString().lowercase())
      }
      // A disabled or empty configuration blocks nothing, so the restrictions-applied flag is
      // reset in the same commit.
      if (!pending.enabled || pending.blockedPackages.isEmpty()) {
        editor.putBoolean(KEY_RESTRICTIONS_APPLIED, false)
      }
      editor.commit()
      // True only when a due configuration was actually moved into place.
      true
    }
  }

  /**
   * On first read a revision is generated and committed, so later calls return the same value.
   * While a reset is in progress it writes nothing and returns the empty string.
   */
  fun selectionRevision(context: Context): String {
    if (dataResetInProgress) return ""
    val preferences = preferences(context)
    preferences.getString(KEY_SELECTION_REVISION, null)
      ?.takeIf { it.isNotBlank() }
      ?.let { return it }
    val generated = UUID.randomUUID().toString().lowercase()
    preferences.edit().putString(KEY_SELECTION_REVISION, generated).commit()
    return generated
  }

  fun balanceSeconds(context: Context): Double {
    // An expired balance reads as zero and is also zeroed in storage as a side effect.
    if (balanceHasExpired(context)) {
      expireBalanceIfNeeded(context)
      return 0.0
    }
    // Read through all rather than getLong, so a Float under this key is accepted too; a Long is
    // decoded as the raw bits written by setBalanceSeconds and setBalance.
    val raw = preferences(context).all[KEY_BALANCE_SECONDS]
    val seconds = when (raw) {
      is Long -> Double.fromBits(raw)
      is Float -> raw.toDouble()
      else -> 0.0
    }
    // abs(x) <= MAX_VALUE is false for NaN and both infinities, so those read as 0; negative
    // values are raised to 0.
    return if (abs(seconds) <= Double.MAX_VALUE) max(0.0, seconds) else 0.0
  }

  fun setBalanceSeconds(context: Context, seconds: Double) {
    if (dataResetInProgress) return
    val finite = if (abs(seconds) <= Double.MAX_VALUE) seconds else 0.0
    // Takes no lock and uses apply; unlike setBalance it leaves the expiry and the spend remainder
    // untouched.
    preferences(context).edit().putLong(KEY_BALANCE_SECONDS, max(0.0, finite).toRawBits()).apply()
  }

  fun setBalance(context: Context, seconds: Double, expiresAtMs: Double?) {
    if (dataResetInProgress) return
    // Shares the spend-events lock so balance updates do not interleave with
    // spend accounting.
    synchronized(spendEventsLock) {
      if (dataResetInProgress) return
      val preferences = preferences(context)
      // Kept to detect whether this call changes the expiry.
      val previousExpiry = preferences.getLong(KEY_BALANCE_EXPIRES_AT_MS, 0)
      val normalizedSeconds = if (abs(seconds) <= Double.MAX_VALUE) max(0.0, seconds) else 0.0
      // Null, NaN, infinite, zero or negative expiry all mean no expiry; a fractional value such
      // as 1500.9 is truncated to 1500.
      val finiteExpiry = expiresAtMs != null &&
        abs(expiresAtMs) <= Double.MAX_VALUE &&
        expiresAtMs > 0.0
      val normalizedExpiry = if (finiteExpiry) expiresAtMs.toLong() else 0L
      val editor = preferences.edit()
        .putLong(KEY_BALANCE_SECONDS, normalizedSeconds.toRawBits())
      if (normalizedExpiry > 0) {
        editor.putLong(KEY_BALANCE_EXPIRES_AT_MS, normalizedExpiry)
      } else {
        editor.remove(KEY_BALANCE_EXPIRES_AT_MS)
      }
      // When the expiry changes, the fractional remainder carried by appendSpendEvent is
      // discarded; with the same expiry it survives.
      if (previousExpiry != normalizedExpiry) editor.remove(KEY_SPEND_REMAINDER_SECONDS)
      editor.commit()
    }
    // Runs after the lock is released: if the new expiry is already past, the seconds just stored
    // are zeroed at once, e.g. expiresAtMs equal to now leaves a balance of 0.
    expireBalanceIfNeeded(context)
  }

  fun balanceExpiresAtMs(context: Context): Double? =
    preferences(context).getLong(KEY_BALANCE_EXPIRES_AT_MS, 0)
      .takeIf { it > 0 }
      ?.toDouble()

  /**
   * A stored 0 means no expiry; the expiry instant itself already counts as expired.
   */
  fun balanceHasExpired(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
    val expiresAtMs = preferences(context).getLong(KEY_BALANCE_EXPIRES_AT_MS, 0)
    return expiresAtMs > 0 && nowMs >= expiresAtMs
  }

  // Once the expiry is reached, the remaining balance is forfeited.
  fun expireBalanceIfNeeded(context: Context): Boolean {
    if (!balanceHasExpired(context)) return false
    return synchronized(spendEventsLock) {
      // Checked again under the lock because setBalance may have replaced the expiry meanwhile;
      // the return leaves the whole method.
      if (!balanceHasExpired(context)) return false
      // Only the seconds and remainder are cleared; the expiry key stays, so balanceSeconds keeps
      // taking the expired path until setBalance replaces it.
      preferences(context).edit()
        .putLong(KEY_BALANCE_SECONDS, 0.0.toRawBits())
        .remove(KEY_SPEND_REMAINDER_SECONDS)
        .commit()
      true
    }
  }

  fun overlayTitle(context: Context): String =
    preferences(context).getString(KEY_OVERLAY_TITLE, null)
      ?: "App paused"

  fun overlayMessage(context: Context): String =
    preferences(context).getString(KEY_OVERLAY_MESSAGE, null)
      ?: "Answer a few nursing questions to earn more app time."

  /**
   * Out-of-range stored values are also clamped on read, e.g. 100 reads as 250 and 9_000 as 5_000.
   */
  fun pollIntervalMs(context: Context): Long =
    preferences(context).getLong(KEY_POLL_INTERVAL_MS, 750L).coerceIn(250L, 5_000L)

  fun savePresentation(
    context: Context,
    title: String?,
    message: String?,
    pollIntervalMs: Int?,
  ) {
    if (dataResetInProgress) return
    val editor = preferences(context).edit()
    // A null or blank title or message leaves the stored text unchanged; a null interval does the
    // same, while 10_000 is stored as 5_000.
    if (!title.isNullOrBlank()) editor.putString(KEY_OVERLAY_TITLE, title.trim())
    if (!message.isNullOrBlank()) editor.putString(KEY_OVERLAY_MESSAGE, message.trim())
    pollIntervalMs?.let {
      editor.putLong(KEY_POLL_INTERVAL_MS, it.toLong().coerceIn(250L, 5_000L))
    }
    editor.apply()
  }

  fun saveSchedule(
    context: Context,
    scheduleName: String?,
    scheduleDays: List<Int>,
    startHour: Int?,
    startMinute: Int?,
    endHour: Int?,
    endMinute: Int?,
    repeats: Boolean,
    hardLock: Boolean,
  ) {
    if (dataResetInProgress) return
    // Either all four time parts are null, which clears the schedule, or all four are set; any mix
    // throws IllegalArgumentException.
    val clearingAny = listOf(startHour, startMinute, endHour, endMinute).any { it == null }
    if (clearingAny) {
      require(listOf(startHour, startMinute, endHour, endMinute).all { it == null }) {
        "A schedule requires startHour, startMinute, endHour, and endMinute."
      }
      // The repeats key is left in place, but isScheduleActive returns before reading it once
      // hasSchedule is false.
      preferences(context).edit()
        .putBoolean(KEY_HAS_SCHEDULE, false)
        .remove(KEY_SCHEDULE_NAME)
        .remove(KEY_SCHEDULE_DAYS)
        .remove(KEY_SCHEDULE_HARD_LOCK)
        .remove(KEY_SCHEDULE_START_MINUTE)
        .remove(KEY_SCHEDULE_END_MINUTE)
        .remove(KEY_SCHEDULE_START_AT)
        .remove(KEY_SCHEDULE_END_AT)
        .apply()
      return
    }

    // Totals are minutes from midnight, e.g. 22:30 gives 1350; they are computed before the range
    // checks, which still reject out-of-range parts.
    val startTotal = startHour!! * 60 + startMinute!!
    val endTotal = endHour!! * 60 + endMinute!!
    require(startHour in 0..23 && endHour in 0..23) {
      "Schedule hours must be between 0 and 23."
    }
    require(startMinute in 0..59 && endMinute in 0..59) {
      "Schedule minutes must be between 0 and 59."
    }
    // Equal times are refused; an end before the start, such as 22:00 to 06:00, is allowed and
    // means the window crosses midnight.
    require(startTotal != endTotal) { "Schedule start and end times must be different." }
    // Duplicates are removed and the list sorted, so [3, 1, 3] is stored as [1, 3].
    val days = scheduleDays.distinct().sorted()
    require(days.isNotEmpty() && days.all { it in 0..6 }) {
      "Schedule days must use 0=Monday through 6=Sunday."
    }

    val editor = preferences(context).edit()
      .putBoolean(KEY_HAS_SCHEDULE, true)
      .putString(KEY_SCHEDULE_NAME, scheduleName?.trim()?.takeIf { it.isNotBlank() } ?: "default")
      .putBoolean(KEY_SCHEDULE_REPEATS, repeats)
      .putString(KEY_SCHEDULE_DAYS, JSONArray(days).toString())
      .putBoolean(KEY_SCHEDULE_HARD_LOCK, hardLock)
      .putInt(KEY_SCHEDULE_START_MINUTE, startTotal)
      .putInt(KEY_SCHEDULE_END_MINUTE, endTotal)
    // A repeating schedule uses minute-of-day and days; a one-shot schedule is pinned to absolute
    // times computed now, and its stored days are not read by isScheduleActive.
    if (repeats) {
      editor.remove(KEY_SCHEDULE_START_AT).remove(KEY_SCHEDULE_END_AT)
    } else {
      val (startAt, endAt) = nextOneShotInterval(startTotal, endTotal)
      editor.putLong(KEY_SCHEDULE_START_AT, startAt).putLong(KEY_SCHEDULE_END_AT, endAt)
    }
    editor.apply()
  }

  fun hasSchedule(context: Context): Boolean =
    preferences(context).getBoolean(KEY_HAS_SCHEDULE, false)

  fun scheduleName(context: Context): String? =
    if (hasSchedule(context)) preferences(context).getString(KEY_SCHEDULE_NAME, "default") else null

  fun isScheduleActive(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean {
    val preferences = preferences(context)
    // Without a schedule the window is always open, so enforcement applies at every hour.
    if (!preferences.getBoolean(KEY_HAS_SCHEDULE, false)) return true
    // The default true treats a schedule lacking the repeats key as weekly. A one-shot window is
    // active in [start, end), and the defaults make missing times never active.
    if (!preferences.getBoolean(KEY_SCHEDULE_REPEATS, true)) {
      val start = preferences.getLong(KEY_SCHEDULE_START_AT, Long.MAX_VALUE)
      val end = preferences.getLong(KEY_SCHEDULE_END_AT, Long.MIN_VALUE)
      return start <= nowMillis && nowMillis < end
    }

    val calendar = Calendar.getInstance().apply { timeInMillis = nowMillis }
    val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    val start = preferences.getInt(KEY_SCHEDULE_START_MINUTE, 0)
    val end = preferences.getInt(KEY_SCHEDULE_END_MINUTE, 0)
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; adding 5 modulo 7 maps Monday (2) to 0
    // and Sunday (1) to 6, matching the days accepted by saveSchedule.
    val day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
    val days = parseIntSet(preferences.getString(KEY_SCHEDULE_DAYS, null))
    // An empty or unreadable day list counts as every day.
    val effectiveDays = if (days.isEmpty()) (0..6).toSet() else days
    // Same-day window: active while now is in [start, end). Overnight window such as 1320 to 360:
    // at 23:00 today must be listed, at 05:00 yesterday must be, so a Monday-only window is still
    // active early Tuesday.
    return if (start < end) {
      day in effectiveDays && now in start until end
    } else if (now >= start) {
      day in effectiveDays
    } else {
      now < end && ((day + 6) % 7) in effectiveDays
    }
  }

  /**
   * Needs enforcement on, a schedule, the hard-lock flag and an open window together; without a
   * schedule it is never active, even though isScheduleActive would return true.
   */
  fun isHardLockActive(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean =
    isEnabled(context) &&
      hasSchedule(context) &&
      preferences(context).getBoolean(KEY_SCHEDULE_HARD_LOCK, false) &&
      isScheduleActive(context, nowMillis)

  fun saveFreeAllowances(context: Context, allowances: Map<String, Double>) {
    if (dataResetInProgress) return
    val json = JSONObject()
    // Blank names and non-finite or non-positive seconds are dropped, so a limit of 0 removes the
    // package's limit; 100_000 is stored as 86_400.
    allowances.forEach { (packageName, seconds) ->
      if (packageName.isNotBlank() && seconds.isFinite() && seconds > 0.0) {
        // Cap each allowance at one day.
        json.put(packageName, seconds.coerceAtMost(86_400.0))
      }
    }
    synchronized(allowanceLock) {
      if (dataResetInProgress) return
      preferences(context).edit()
        .putString(KEY_FREE_ALLOWANCE_LIMITS, json.toString())
        .commit()
      // The whole limit map is replaced, but usage is reset only on a new local day, so lowering a
      // limit today keeps today's usage.
      resetAllowanceUsageIfNeeded(context)
    }
  }

  /**
   * Returns how many of the requested seconds the package's daily limit still covers and records
   * them as used; a package with no limit gets 0.
   */
  fun consumeFreeAllowance(context: Context, packageName: String, seconds: Double): Double {
    if (!seconds.isFinite() || seconds <= 0.0 || dataResetInProgress) return 0.0
    synchronized(allowanceLock) {
      if (dataResetInProgress) return 0.0
      resetAllowanceUsageIfNeeded(context)
      val preferences = preferences(context)
      val dailyLimit = parseDoubleObject(
        preferences.getString(KEY_FREE_ALLOWANCE_LIMITS, null),
      )[packageName] ?: return 0.0
      val usageMap = parseDoubleObject(
        preferences.getString(KEY_FREE_ALLOWANCE_USAGE, null),
      ).toMutableMap()
      val currentUsed = (usageMap[packageName] ?: 0.0).coerceAtLeast(0.0)
      // Example: limit 600, used 550, request 120 returns 50 and records 600; the next request
      // returns 0 without writing.
      val allowed = min(seconds, max(0.0, dailyLimit - currentUsed))
      if (allowed <= 0.0) return 0.0
      usageMap[packageName] = currentUsed + allowed
      preferences.edit().putString(KEY_FREE_ALLOWANCE_USAGE, JSONObject(usageMap).toString()).commit()
      return allowed
    }
  }

  /**
   * Both callers hold allowanceLock. The day key uses the year and day of year in the device's
   * default time zone; on the first call of a new day the usage map is removed while limits stay.
   */
  private fun resetAllowanceUsageIfNeeded(context: Context) {
    val preferences = preferences(context)
    val calendar = Calendar.getInstance()
    val localDay = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.DAY_OF_YEAR)}"
    if (preferences.getString(KEY_FREE_ALLOWANCE_LOCAL_DAY, null) == localDay) return
    preferences.edit()
      .putString(KEY_FREE_ALLOWANCE_LOCAL_DAY, localDay)
      .remove(KEY_FREE_ALLOWANCE_USAGE)
      .commit()
  }

  /**
   * Corrupt JSON gives an empty map; negative or non-numeric values are dropped key by key.
   */
  private fun parseDoubleObject(raw: String?): Map<String, Double> {
    if (raw.isNullOrBlank()) return emptyMap()
    return try {
      val json = JSONObject(raw)
      json.keys().asSequence().mapNotNull { key ->
        val value = json.optDouble(key, Double.NaN)
        if (value.isFinite() && value >= 0.0) key to value else null
      }.toMap()
    } catch (_: Exception) {
      emptyMap()
    }
  }

  /**
   * Values that cannot be read as an int, or that fall outside 0..6, are dropped; corrupt JSON
   * gives an empty set.
   */
  private fun parseIntSet(raw: String?): Set<Int> {
    if (raw.isNullOrBlank()) return emptySet()
    return try {
      val array = JSONArray(raw)
      (0 until array.length()).mapNotNull { index ->
        array.optInt(index, -1).takeIf { it in 0..6 }
      }.toSet()
    } catch (_: Exception) {
      emptySet()
    }
  }

  /**
   * Returns the next occurrence of the window as epoch milliseconds in the default time zone,
   * starting from today at the start minute with seconds and milliseconds zeroed.
   */
  private fun nextOneShotInterval(
    startMinuteOfDay: Int,
    endMinuteOfDay: Int,
  ): Pair<Long, Long> {
    val now = System.currentTimeMillis()
    val start = Calendar.getInstance().apply {
      timeInMillis = now
      set(Calendar.HOUR_OF_DAY, startMinuteOfDay / 60)
      set(Calendar.MINUTE, startMinuteOfDay % 60)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }
    // The clone keeps the zeroed seconds and milliseconds and the same date.
    val end = (start.clone() as Calendar).apply {
      set(Calendar.HOUR_OF_DAY, endMinuteOfDay / 60)
      set(Calendar.MINUTE, endMinuteOfDay % 60)
    }
    val nowCalendar = Calendar.getInstance().apply { timeInMillis = now }
    val nowMinute = nowCalendar.get(Calendar.HOUR_OF_DAY) * 60 + nowCalendar.get(Calendar.MINUTE)
    // Overnight window: before the end minute the window began yesterday, so start moves back a
    // day; otherwise end moves to tomorrow. Saved at 03:00, 22:00 to 06:00 runs from yesterday
    // 22:00 to today 06:00.
    if (endMinuteOfDay <= startMinuteOfDay) {
      if (nowMinute < endMinuteOfDay) {
        start.add(Calendar.DAY_OF_YEAR, -1)
      } else {
        end.add(Calendar.DAY_OF_YEAR, 1)
      }
    }
    // A window whose end has passed moves a full day ahead, e.g. 09:00 to 10:00 saved at 11:00
    // becomes tomorrow; one not yet started stays today.
    if (now >= end.timeInMillis) {
      start.add(Calendar.DAY_OF_YEAR, 1)
      end.add(Calendar.DAY_OF_YEAR, 1)
    }
    return start.timeInMillis to end.timeInMillis
  }

  fun isRunning(context: Context): Boolean =
    preferences(context).getBoolean(KEY_RUNNING, false)

  fun setRunning(context: Context, running: Boolean) {
    if (dataResetInProgress) return
    preferences(context).edit().putBoolean(KEY_RUNNING, running).apply()
  }

  fun restrictionsApplied(context: Context): Boolean =
    preferences(context).getBoolean(KEY_RESTRICTIONS_APPLIED, false)

  fun setRestrictionsApplied(context: Context, applied: Boolean) {
    if (dataResetInProgress) return
    preferences(context).edit().putBoolean(KEY_RESTRICTIONS_APPLIED, applied).apply()
  }

  /**
   * Each call overwrites the last blocked package, and passing null clears it, so it reflects only
   * the latest tick.
   */
  fun heartbeat(context: Context, packageName: String? = null) {
    if (dataResetInProgress) return
    preferences(context).edit()
      .putLong(KEY_LAST_HEARTBEAT_AT, System.currentTimeMillis())
      .apply {
        // This inner apply is Kotlin's scope function on the editor; the final apply() performs
        // the asynchronous write.
        if (packageName == null) remove(KEY_LAST_BLOCKED_PACKAGE)
        else putString(KEY_LAST_BLOCKED_PACKAGE, packageName)
      }
      .apply()
  }

  /**
   * A stored 0 means no heartbeat has been recorded.
   */
  fun lastHeartbeatAt(context: Context): Double? =
    preferences(context).getLong(KEY_LAST_HEARTBEAT_AT, 0)
      .takeIf { it > 0 }
      ?.toDouble()

  fun lastBlockedPackage(context: Context): String? =
    preferences(context).getString(KEY_LAST_BLOCKED_PACKAGE, null)

  /**
   * There is one slot, so a new action overwrites any unconsumed one. requestedAt is stored as a
   * double to match the getDouble read in parsePendingAction.
   */
  fun recordPendingAction(
    context: Context,
    packageName: String,
    hardLockActive: Boolean = false,
    actionId: String = UUID.randomUUID().toString(),
    requestedAt: Long = System.currentTimeMillis(),
  ) {
    if (dataResetInProgress) return
    val json = JSONObject()
      .put("id", actionId)
      .put("source", "overlay")
      .put("kind", "package")
      .put("requestedAt", requestedAt.toDouble())
      .put("packageName", packageName)
      .put("hardLockActive", hardLockActive)
    synchronized(pendingActionLock) {
      preferences(context).edit().putString(KEY_PENDING_ACTION, json.toString()).apply()
    }
  }

  /**
   * Reads without the lock; a corrupt or incomplete entry reads as null.
   */
  fun peekPendingAction(context: Context): Map<String, Any?>? =
    parsePendingAction(preferences(context).getString(KEY_PENDING_ACTION, null))

  fun consumePendingAction(context: Context): Map<String, Any?>? {
    // Shares the lock with recordPendingAction, so no action recorded after the read is removed.
    synchronized(pendingActionLock) {
      val action = peekPendingAction(context)
      // The slot is removed even when the stored value could not be parsed, which also clears a
      // corrupt entry.
      preferences(context).edit().remove(KEY_PENDING_ACTION).apply()
      return action
    }
  }

  // Records whole seconds of usage as a spend event and carries the
  // fractional remainder over to the next call.
  fun appendSpendEvent(
    context: Context,
    packageName: String,
    seconds: Double,
    startedAt: Double,
    endedAt: Double,
  ) {
    if (!seconds.isFinite() || seconds <= 0.0 || dataResetInProgress) return
    synchronized(spendEventsLock) {
      if (dataResetInProgress) return
      // Example: a carried 0.4 plus 2.7 gives 3.1, so one 3-second event is stored and about 0.1
      // is carried.
      val candidateTotal = spendRemainderSeconds(context) + seconds
      // A total at or above Long.MAX_VALUE is dropped without touching the remainder, since toLong
      // would saturate there.
      if (!candidateTotal.isFinite() || candidateTotal <= 0.0 ||
        candidateTotal >= Long.MAX_VALUE.toDouble()
      ) return
      val wholeSeconds = candidateTotal.toLong()
      val normalizedSeconds = wholeSeconds.toDouble()
      // Keeping the remainder below 1 ensures spendRemainderSeconds accepts it when read back.
      val normalizedRemainder = (candidateTotal - normalizedSeconds).coerceIn(
        0.0,
        0.999_999_999_999_999_9,
      )
      val preferences = preferences(context)
      // Below one whole second only the remainder is saved: calls of 0.3, 0.5 and 0.5 carry 0.3,
      // then 0.8, then produce a 1-second event with about 0.3 left.
      if (wholeSeconds <= 0) {
        val editor = preferences.edit()
        if (normalizedRemainder > 0.0) {
          editor.putLong(KEY_SPEND_REMAINDER_SECONDS, normalizedRemainder.toRawBits())
        } else {
          editor.remove(KEY_SPEND_REMAINDER_SECONDS)
        }
        editor.commit()
        return
      }
      val events = readSpendEvents(context)
      // A non-finite endedAt falls back to the current time in milliseconds.
      val now = if (endedAt.isFinite()) endedAt else System.currentTimeMillis().toDouble()
      // startedAt is the earliest of the given start, the end and the end minus the counted
      // seconds; with end 10_000 ms and 3 seconds it is at most 7_000.
      events.put(
        JSONObject()
          .put("id", UUID.randomUUID().toString())
          .put("source", "usageStats")
          .put("seconds", normalizedSeconds)
          .put(
            "startedAt",
            min(if (startedAt.isFinite()) min(startedAt, now) else now, now - normalizedSeconds * 1000.0),
          )
          .put("endedAt", now)
          .put("packageName", packageName),
      )
      // Keep only the newest 6000 events.
      val boundedEvents = JSONArray()
      // With 6_005 events, indexes 5 to 6_004 are copied and the five oldest are dropped.
      for (index in max(0, events.length() - 6_000) until events.length()) {
        boundedEvents.put(events.getJSONObject(index))
      }
      // Events and remainder go in one commit, so neither is saved without the other.
      val editor = preferences.edit().putString(KEY_SPEND_EVENTS, boundedEvents.toString())
      if (normalizedRemainder > 0.0) {
        editor.putLong(KEY_SPEND_REMAINDER_SECONDS, normalizedRemainder.toRawBits())
      } else {
        editor.remove(KEY_SPEND_REMAINDER_SECONDS)
      }
      editor.commit()
    }
  }

  /**
   * Taken under the lock, so the list never shows an array halfway through an append.
   */
  fun peekSpendEvents(context: Context): List<Map<String, Any?>> =
    synchronized(spendEventsLock) { spendEventsToList(readSpendEvents(context)) }

  fun ackSpendEvents(context: Context, eventIds: Set<String>): Map<String, Int> =
    // Exclusive append/ack prevents a background append from being written
    // into an array read just before this acknowledgement commits.
    synchronized(spendEventsLock) {
      // ackedCount counts stored events whose id is in the set, so ids that are not stored add
      // nothing; entries that are not objects are left out of the rewrite.
      val events = readSpendEvents(context)
      val kept = JSONArray()
      var acked = 0
      for (index in 0 until events.length()) {
        val event = events.optJSONObject(index) ?: continue
        if (eventIds.contains(event.optString("id"))) acked++ else kept.put(event)
      }
      // During a reset nothing is written, but the counts are still returned.
      writeSpendEvents(context, kept)
      mapOf("ackedCount" to acked, "remainingCount" to kept.length())
    }

  /**
   * Returns every stored event and empties the array in one locked step.
   */
  fun drainSpendEvents(context: Context): List<Map<String, Any?>> =
    synchronized(spendEventsLock) {
      val events = readSpendEvents(context)
      writeSpendEvents(context, JSONArray())
      spendEventsToList(events)
    }

  /**
   * A missing key reads as an empty array, and so does corrupt JSON, which the next write then
   * replaces.
   */
  private fun readSpendEvents(context: Context): JSONArray =
    try {
      JSONArray(preferences(context).getString(KEY_SPEND_EVENTS, "[]") ?: "[]")
    } catch (_: Exception) {
      JSONArray()
    }

  private fun spendRemainderSeconds(context: Context): Double {
    val raw = preferences(context).all[KEY_SPEND_REMAINDER_SECONDS]
    val value = when (raw) {
      is Long -> Double.fromBits(raw)
      is Float -> raw.toDouble()
      else -> 0.0
    }
    // Anything outside [0, 1), including NaN, reads as no remainder.
    return if (value.isFinite() && value >= 0.0 && value < 1.0) value else 0.0
  }

  private fun writeSpendEvents(context: Context, events: JSONArray) {
    if (dataResetInProgress) return
    // commit, so callers holding spendEventsLock see the write on disk before releasing it.
    preferences(context).edit().putString(KEY_SPEND_EVENTS, events.toString()).commit()
  }

  /**
   * Non-object entries are skipped; missing numbers come back as NaN from optDouble and missing
   * strings as empty, except source, which defaults to usageStats.
   */
  private fun spendEventsToList(events: JSONArray): List<Map<String, Any?>> {
    val normalized = mutableListOf<Map<String, Any?>>()
    for (index in 0 until events.length()) {
      val event = events.optJSONObject(index) ?: continue
      normalized += mapOf(
        "id" to event.optString("id"),
        "source" to event.optString("source", "usageStats"),
        "seconds" to event.optDouble("seconds"),
        "startedAt" to event.optDouble("startedAt"),
        "endedAt" to event.optDouble("endedAt"),
        "packageName" to event.optString("packageName"),
      )
    }
    return normalized
  }

  /**
   * id, source, kind and a numeric requestedAt are required, and a missing one makes the whole
   * action null; a blank packageName becomes null.
   */
  private fun parsePendingAction(raw: String?): Map<String, Any?>? {
    if (raw.isNullOrBlank()) return null
    return try {
      val json = JSONObject(raw)
      val packageName = json.optString("packageName").takeIf { it.isNotBlank() }
      mapOf(
        "id" to json.getString("id"),
        "source" to json.getString("source"),
        "kind" to json.getString("kind"),
        "requestedAt" to json.getDouble("requestedAt"),
        "packageName" to packageName,
        "hardLockActive" to json.optBoolean("hardLockActive", false),
      )
    } catch (_: Exception) {
      null
    }
  }

  // Normalizes the names, drops invalid ones and excludes this app's own package.
  private fun sanitizeBlockedPackages(
    context: Context,
    packageNames: Collection<String>,
  ): Set<String> =
    packageNames
      .asSequence()
      .map(::sanitizeBlockedPackageName)
      .filter(::isValidBlockedPackageName)
      .filterNot { it == context.packageName }
      .toSet()

  private val applicationIdPattern = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

  /**
   * Only surrounding whitespace is removed; case is kept, so A.b and a.b stay distinct.
   */
  private fun sanitizeBlockedPackageName(packageName: String): String = packageName.trim()

  // An Android application id: two or more dot-separated segments, each a letter followed by
  // letters, digits or underscores.
  private fun isValidBlockedPackageName(packageName: String): Boolean =
    applicationIdPattern.matches(packageName)
}
