/*
 * Computes a local era calendar whose days run from sunset to sunset, along with sunset, sunrise
 * and daylight figures and a day grid for one month. today() finds the surrounding sunsets and
 * sunrise through eventUtc, which calls geometry, solar and julian for each UTC day. dayOfEra
 * counts the days between the first sunset after EPOCH_SEC and the latest sunset. calendarFromDay
 * turns that count into a year, month, week, weekday and microseason, or an epagomenal day.
 * rotationGrid uses the same count to mark the current cell of a month.
 */
package com.quavinor.sdk.helio27

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Helio27 — офлайн-ядро календаря эры: дата эры, закаты и восходы, сетка месяца.
 * Сутки эры идут от заката до заката.
 */
object Helio27 {

    /** Версия ядра. */
    const val CORE_VERSION = "1.1.0"

    /** Идентификатор слоя параметров, попадает в [Today]. */
    const val LAYER_HASH = "sha256:4915c291db1d5d57"

    /**
     * Seconds per UTC day, used both to floor instants to midnight and to step whole days backward
     * or forward.
     */
    private const val DAY_SEC: Long = 86400L
    /**
     * Default longitude used by todayDateOnly and rotationGrid when coordinates are absent.
     */
    const val ZERO_MERIDIAN = 48.5
    /**
     * geometry clamps latitude to ±66.6 before any solar math, and isPolar compares against the
     * same bound.
     */
    const val POLAR_LIMIT = 66.6
    // Высота центра Солнца на восходе и закате с учётом рефракции.
    private const val SUN_ALTITUDE_DEG = -0.833

    /** Момент эпохи: 2026-03-20 14:46 UTC. */
    @JvmField
    val EPOCH_SEC: Long = daysFromCivil(2026, 3, 20) * DAY_SEC + 50400L + 2760L
    /**
     * The first two weeks have 9 days each, and the third week takes whatever is left, so its
     * weekday runs 1..9 in a 27-day month and 1..10 in a 28-day month.
     */
    const val WEEK = 9
    const val EPAGOMENAL = 10
    const val EPAGOMENAL_LEAP = 11

    /** Длины 13 месяцев года эры. */
    @JvmField
    val MONTH_LENGTHS = intArrayOf(27, 27, 28, 27, 27, 28, 27, 27, 28, 27, 27, 28, 27)
    @JvmField
    val MONTHS_DAYS: Int = MONTH_LENGTHS.sum() // 355

    /** Названия шести микросезонов месяца. */
    @JvmField
    val MICRO_NAMES = arrayOf(
        "Тихий порог",
        "Первый гребень",
        "Рябь после гребня",
        "Сердце тишины",
        "Пробуждение долгот",
        "Большой гребень"
    )
    /** Длины микросезонов в днях для 27-дневного месяца. */
    @JvmField
    val MICRO_DAYS = intArrayOf(2, 5, 4, 6, 4, 6)

    /** Длина года эры [year] в днях: месяцы плюс эпагомены (11 в високосный год, иначе 10). */
    private fun yearLength(year: Int): Int {
        // Uses the Gregorian leap rule on the era year number, so year 4 gives 355 + 11 = 366 days
        // and year 100 gives 365 days.
        return MONTHS_DAYS + if (isLeap(year)) EPAGOMENAL_LEAP else EPAGOMENAL
    }

    /** Длины микросезонов для месяца; в 28-дневном месяце последний длиннее на день. */
    private fun microLengths(monthLen: Int): IntArray {
        // The copy keeps the += below from changing the shared MICRO_DAYS array. The six lengths
        // sum to 27, so a 28-day month ends with a 7-day last microseason.
        val md = MICRO_DAYS.copyOf()
        if (monthLen == 28) md[md.size - 1] += 1
        return md
    }

    // === гражданский календарь ===
    /** Дни от 1970-01-01 для гражданской даты (пролептический григорианский календарь). */
    @JvmStatic
    fun daysFromCivil(year: Int, month: Int, day: Int): Long {
        // Treats January and February as the end of the previous year so the leap day falls last.
        // For 1970-01-01 this gives y2=1969, era=4, yoe=369, doy=306 and doe=135080, and 4*146097
        // + 135080 - 719468 = 0.
        val y2 = (year - if (month <= 2) 1 else 0).toLong()
        // Subtracting 399 for negative years turns truncating division into floor division.
        val era = (if (y2 >= 0) y2 else y2 - 399) / 400
        val yoe = y2 - era * 400                                  // [0, 399]
        val doy = (153L * (month + (if (month > 2) -3 else 9)) + 2) / 5 + day - 1 // [0, 365]
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy           // [0, 146096]
        return era * 146097 + doe - 719468
    }

    /** Гражданская дата {y, m, d} для числа дней от 1970-01-01. */
    @JvmStatic
    fun civilFromDays(days: Long): IntArray {
        // Reverses daysFromCivil by shifting the count to a March-based year and splitting it into
        // 400-year eras of 146097 days.
        val z = days + 719468
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        // Removes the leap-day corrections inside the era before dividing by 365, which keeps the
        // last day of each 4-, 100- and 400-year cycle in the correct year.
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = mp + (if (mp < 10) 3 else -9)
        // Months 1 and 2 belong to the next civil year because the internal year starts in March.
        val yFinal = y + if (m <= 2) 1 else 0
        return intArrayOf(yFinal.toInt(), m.toInt(), d.toInt())
    }

    // === положение Солнца ===
    private fun midnightOf(utcSec: Long): Long = Math.floorDiv(utcSec, DAY_SEC) * DAY_SEC

    /** Юлианская дата для гражданской даты и доли суток. */
    private fun julian(year: Int, month: Int, dayOfMonth: Int, dayFraction: Double): Double {
        // January and February count as months 13 and 14 of the previous year, and b adds the
        // Gregorian correction. For 2000-01-01 with fraction 0.5, this gives 2452653 + 428 + 1.5 -
        // 13 - 1524.5 = 2451545.0.
        var y = year; var m = month
        if (m <= 2) { y -= 1; m += 12 }
        val a = y / 100
        val b = 2 - a + a / 4
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + (dayOfMonth + dayFraction) + b - 1524.5
    }

    /** Склонение Солнца (градусы) и уравнение времени (минуты) для юлианской даты. */
    private fun solar(jd: Double): DoubleArray { // [decDeg, eotMin]
        // t is measured in Julian centuries from 2451545.0, the value julian returns for
        // 2000-01-01 at noon.
        val t = (jd - 2451545.0) / 36525.0
        // The double modulo keeps the longitude in [0, 360) even when Kotlin's % returns a
        // negative remainder.
        val l0 = ((280.46646 + t * (36000.76983 + 0.0003032 * t)) % 360 + 360) % 360
        val m = 357.52911 + t * (35999.05029 - 0.0001537 * t)
        val e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t)
        val mr = Math.toRadians(m)
        val eqc = Math.sin(mr) * (1.914602 - t * (0.004817 + 0.000014 * t)) +
            Math.sin(2 * mr) * (0.019993 - 0.000101 * t) + Math.sin(3 * mr) * 0.000289
        val appLong = l0 + eqc - 0.00569 - 0.00478 * Math.sin(Math.toRadians(125.04 - 1934.136 * t))
        val meanEps = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
        val eps = meanEps + 0.00256 * Math.cos(Math.toRadians(125.04 - 1934.136 * t))
        val dec = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(eps)) * Math.sin(Math.toRadians(appLong))))
        val tanHalf = Math.tan(Math.toRadians(eps / 2))
        val vy = tanHalf * tanHalf
        // The factor 4 converts degrees of rotation into minutes of time, because the Earth turns
        // one degree every 4 minutes.
        val eot = 4 * Math.toDegrees(
            vy * Math.sin(2 * Math.toRadians(l0)) -
                2 * e * Math.sin(mr) +
                4 * e * vy * Math.sin(mr) * Math.cos(2 * Math.toRadians(l0)) -
                0.5 * vy * vy * Math.sin(4 * Math.toRadians(l0)) -
                1.25 * e * e * Math.sin(2 * mr)
        )
        return doubleArrayOf(dec, eot)
    }

    /** cosH, уравнение времени и полночь UTC для дня dayRefUtc. cosH>1 = полярная ночь, <-1 = полярный день. */
    private fun geometry(lat: Double, dayRefUtc: Long): Triple<Double, Double, Long> {
        val pLat = max(-POLAR_LIMIT, min(POLAR_LIMIT, lat))
        val midnight = midnightOf(dayRefUtc)
        // The date comes from the floored UTC midnight, so every instant in the same UTC day
        // shares one geometry.
        val (year, month, day) = civilFromDays(midnight / DAY_SEC)
        // The Sun is sampled once per day at 12:00 UTC, and the same declination serves both
        // sunrise and sunset of that day.
        val sol = solar(julian(year, month, day, 0.5)) // полдень UTC
        val phi = Math.toRadians(pLat)
        val dec = Math.toRadians(sol[0])
        // This is the hour angle at which the Sun's centre reaches -0.833°. Clamping does not rule
        // out polar cases: at 66.6° with a declination near 23.44°, cosH is about -1.04, which
        // means a polar day.
        val cosH = (Math.sin(Math.toRadians(SUN_ALTITUDE_DEG)) - Math.sin(phi) * Math.sin(dec)) / (Math.cos(phi) * Math.cos(dec))
        return Triple(cosH, sol[1], midnight)
    }

    /** 1 = полярный день, -1 = полярная ночь, 0 = обычные сутки. */
    @JvmStatic
    fun polarState(lat: Double, lon: Double, dayRefSec: Long): Int {
        val (cosH, _, _) = geometry(lat, dayRefSec)
        return if (cosH < -1) 1 else if (cosH > 1) -1 else 0
    }

    /**
     * Событие в UTC-секундах для дня dayRefUtc (sunRise=false -> закат, true -> восход).
     * Без восхода и заката: восход -> null, закат -> местная солнечная полночь.
     */
    private fun eventUtc(lat: Double, lon: Double, dayRefUtc: Long, sunRise: Boolean): Long? {
        val (cosH, eot, midnight) = geometry(lat, dayRefUtc)
        // When there is no crossing, sunrise is null and sunset is replaced by a time, so callers
        // of sunset always receive a value.
        if (cosH > 1 || cosH < -1) {
            if (sunRise) return null
            // 720 - 4*lon - eot is local solar noon in minutes after UTC midnight, and adding 720
            // moves it to the following solar midnight. At lon 48.5 and eot 0, noon is 526 min and
            // the substitute sunset is 1246 min, or 20:46 UTC.
            val solarMidnightMin = 720 - 4 * lon - eot + 720
            return midnight + Math.round(solarMidnightMin * 60.0) // «закат» = местная солнечная полночь
        }
        val h0deg = Math.toDegrees(Math.acos(cosH))
        // Each degree of hour angle equals 4 minutes, so sunset falls 4*H minutes after solar noon
        // and sunrise the same amount before. H=90° gives ±360 min.
        val min = 720 - 4 * lon - eot + (if (sunRise) -1 else 1) * 4 * h0deg
        return midnight + Math.round(min * 60.0)
    }

    @JvmStatic
    fun isPolar(lat: Double): Boolean = abs(lat) > POLAR_LIMIT

    // === сутки: от заката до заката ===
    /** Последний закат не позже [nowSec]. */
    @JvmStatic
    fun prevSunset(lat: Double, lon: Double, nowSec: Long): Long {
        // The sunset computed for a UTC day can fall after nowSec, so the search steps back up to
        // three days to find the latest one at or before nowSec.
        for (back in 0..3) {
            val s = eventUtc(lat, lon, nowSec - back * DAY_SEC, false)
            if (s != null && s <= nowSec) return s
        }
        return eventUtc(lat, lon, nowSec - DAY_SEC, false) ?: (nowSec - DAY_SEC)
    }

    @JvmStatic
    fun nextSunset(lat: Double, lon: Double, afterSec: Long): Long {
        // Uses a strict > comparison, so a sunset exactly at afterSec counts as already past and
        // the one after it is returned.
        for (fwd in 0..3) {
            val s = eventUtc(lat, lon, afterSec + fwd * DAY_SEC, false)
            if (s != null && s > afterSec) return s
        }
        return eventUtc(lat, lon, afterSec + DAY_SEC, false) ?: (afterSec + DAY_SEC)
    }

    @JvmStatic
    fun nextSunrise(lat: Double, lon: Double, afterSec: Long): Long? {
        // Polar days yield null, so up to four days are tried. The result stays null if none of
        // them has a sunrise.
        for (fwd in 0..3) {
            val s = eventUtc(lat, lon, afterSec + fwd * DAY_SEC, true)
            if (s != null && s > afterSec) return s
        }
        return eventUtc(lat, lon, afterSec + DAY_SEC, true)
    }

    // === дата эры ===
    data class Date(
        val year: Int,
        val rotation: Int?,         // месяц 1..13 (null если epagomenal)
        val day: Int?,              // день в месяце (1..27/28); null если epagomenal
        val week: Int?,             // неделя 1..3
        val weekday: Int?,          // день недели 1..9 (в третьей неделе до 10)
        val microseason: String,
        val isEpagomenal: Boolean,
        val epagomenalIndex: Int? = null,
        val epagomenalTotal: Int? = null
    )

    @JvmStatic
    fun calendarFromDay(dayOfEra: Int): Date {
        var eraYear = 1
        var dayOfYear = dayOfEra
        /**
         * Whole era years are subtracted from year 1 onward, leaving the day within its year,
         * 1..365 or 1..366 for inputs of at least 1.
         */
        while (dayOfYear > yearLength(eraYear)) { dayOfYear -= yearLength(eraYear); eraYear += 1 }

        /**
         * Days 356 and later of the year are epagomenal. In a leap year, day 366 becomes index 11.
         */
        if (dayOfYear > MONTHS_DAYS) {
            val epaIndex = dayOfYear - MONTHS_DAYS  // 1..10 или 1..11 в високосный
            return Date(
                year = eraYear,
                rotation = null,
                day = null,
                week = null,
                weekday = null,
                microseason = "Эпагомены",
                isEpagomenal = true,
                epagomenalIndex = epaIndex,
                epagomenalTotal = if (isLeap(eraYear)) EPAGOMENAL_LEAP else EPAGOMENAL
            )
        }

        var d = dayOfYear
        var month = 1
        var monthLen = MONTH_LENGTHS[0]
        /**
         * Subtracts whole months until the remainder fits. Day 60 of the year gives 60-27-27 = 6,
         * which is month 3, day 6.
         */
        for ((i, len) in MONTH_LENGTHS.withIndex()) {
            if (d <= len) { month = i + 1; monthLen = len; break }
            d -= len
        }
        val dayInMonth = d
        /**
         * Day 20 gives week 3 and weekday 2, and day 28 gives weekday 10.
         */
        val week: Int = if (dayInMonth <= WEEK * 2) (dayInMonth - 1) / WEEK + 1 else 3
        val weekday: Int = if (dayInMonth <= WEEK * 2) (dayInMonth - 1) % WEEK + 1 else dayInMonth - WEEK * 2
        /**
         * The last name is preset, but since the microseason lengths add up to the month length,
         * the loop always finds a match for days within the month.
         */
        var micName = MICRO_NAMES[MICRO_NAMES.size - 1]
        run {
            var acc = 0
            val micLens = microLengths(monthLen)
            for (w in MICRO_NAMES.indices) {
                // Day 7 skips the first microseason (acc becomes 2) and matches the second,
                // because 7 ≤ 2 + 5.
                if (dayInMonth <= acc + micLens[w]) { micName = MICRO_NAMES[w]; break }
                acc += micLens[w]
            }
        }
        return Date(
            year = eraYear,
            rotation = month,
            day = dayInMonth,
            week = week,
            weekday = weekday,
            microseason = micName,
            isEpagomenal = false
        )
    }

    private fun isLeap(year: Int): Boolean =
        year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)

    // === индекс дня эры ===
    /** Первый закат после эпохи в данной точке. */
    private fun eraStartSunset(lat: Double, lon: Double): Long = nextSunset(lat, lon, EPOCH_SEC)

    /**
     * Sunsets are not exactly 86400 s apart, so rounding to the nearest day absorbs that drift.
     * Instants before the first era sunset are floored to day 1, and when prevSunset equals the
     * first era sunset the result is 0 + 1 = 1.
     */
    @JvmStatic
    fun dayOfEra(lat: Double, lon: Double, nowSec: Long): Int =
        max(1, Math.round((prevSunset(lat, lon, nowSec) - eraStartSunset(lat, lon)).toDouble() / DAY_SEC).toInt() + 1)

    // === сегодня ===
    data class Sun(
        val prevSunsetSec: Long,
        val sunriseSec: Long?,
        val nextSunsetSec: Long,
        val hoursSinceSunset: Double,
        val hourOrdinal: Int,
        val isDay: Boolean,
        val daylightMin: Int?,
        val nightMin: Int?,
        val polarMode: Boolean
    )

    /**
     * machineT is seconds since EPOCH_SEC and is negative before the epoch.
     */
    data class Today(
        val machineT: Long,
        val date: Date,
        val sun: Sun?,
        val coreVersion: String = CORE_VERSION,
        val layerHash: String = LAYER_HASH
    )

    @JvmStatic
    fun today(lat: Double, lon: Double, nowSec: Long): Today {
        val prevSunset = prevSunset(lat, lon, nowSec)
        val nextSunset = nextSunset(lat, lon, nowSec)
        // Sunrise is searched from the previous sunset and kept only if it comes before the next
        // sunset, so it belongs to the current era day.
        val nextRise = nextSunrise(lat, lon, prevSunset)?.takeIf { it < nextSunset }
        // Polar state is evaluated for the UTC day of the previous sunset.
        val polar = polarState(lat, lon, prevSunset)
        val daylightMin: Int
        val nightMin: Int
        val isDay: Boolean
        if (nextRise != null) {
            // Daylight runs from sunrise to the next sunset, clamped to 0..1440, and night is the
            // remainder. A 06:00 sunrise and 18:00 sunset give 720 and 720.
            daylightMin = ((nextSunset - nextRise) / 60L).toInt().coerceIn(0, 1440)
            nightMin = 1440 - daylightMin
            isDay = nowSec >= nextRise
        } else {
            // Полярный день/ночь: смены нет, полный день/полная ночь.
            daylightMin = if (polar > 0) 1440 else 0
            nightMin = if (polar > 0) 0 else 1440
            isDay = polar > 0
        }
        // The first 59 minutes after sunset are hour 1, and 1.5 h after sunset is hour 2.
        val elapsedHours = (nowSec - prevSunset) / 3600.0
        val sun = Sun(
            prevSunsetSec = prevSunset,
            sunriseSec = nextRise,
            nextSunsetSec = nextSunset,
            hoursSinceSunset = elapsedHours,
            hourOrdinal = elapsedHours.toInt() + 1,
            isDay = isDay,
            daylightMin = daylightMin,
            nightMin = nightMin,
            polarMode = isPolar(lat)
        )
        // The date is computed through dayOfEra with the same coordinates, so it counts from the
        // same previous sunset as the Sun data.
        return Today(
            machineT = nowSec - EPOCH_SEC,
            date = calendarFromDay(dayOfEra(lat, lon, nowSec)),
            sun = sun
        )
    }

    /** Без координат: только дата эры на нулевом меридиане, без Sun. */
    @JvmStatic
    fun todayDateOnly(nowSec: Long): Today = Today(
        machineT = nowSec - EPOCH_SEC,
        date = calendarFromDay(dayOfEra(0.0, ZERO_MERIDIAN, nowSec)),
        sun = null
    )

    // === сетка месяца (1..13) с микросезонами и отметкой сегодняшнего дня ===
    data class Cell(
        val day: Int,
        val week: Int,
        val weekday: Int,
        val microseason: String,
        val isToday: Boolean
    )

    data class Grid(
        val rotation: Int,
        val length: Int,
        val cells: List<Cell>
    )

    @JvmStatic
    @JvmOverloads
    fun rotationGrid(
        n: Int,
        nowSec: Long,
        lat: Double? = null,
        lon: Double? = null
    ): Grid {
        // On an epagomenal day cur.rotation is null, so no cell in the grid is marked as today.
        val cur = calendarFromDay(dayOfEra(lat ?: 0.0, lon ?: ZERO_MERIDIAN, nowSec))
        // Out-of-range month numbers are clamped, so 0 gives month 1 and 20 gives month 13.
        val monthNum = n.coerceIn(1, MONTH_LENGTHS.size)
        val monthLen = MONTH_LENGTHS[monthNum - 1]
        val micLens = microLengths(monthLen)
        val cells = ArrayList<Cell>(monthLen)
        var micIdx = 0
        var acc = 0
        for (d in 1..monthLen) {
            // The index advances once a day passes the end of the current microseason, and it
            // stops at the last one, which absorbs the extra day of a 28-day month.
            while (micIdx < MICRO_NAMES.size - 1 && d > acc + micLens[micIdx]) {
                acc += micLens[micIdx]; micIdx += 1
            }
            val week: Int = if (d <= WEEK * 2) (d - 1) / WEEK + 1 else 3
            val weekday: Int = if (d <= WEEK * 2) (d - 1) % WEEK + 1 else d - WEEK * 2
            val microseason = MICRO_NAMES[micIdx]
            // Сегодня = совпадают месяц и день текущей даты эры.
            val isToday = cur.rotation == monthNum && cur.day == d
            cells.add(Cell(d, week, weekday, microseason, isToday))
        }
        return Grid(rotation = monthNum, length = monthLen, cells = cells)
    }
}
