/*
 * Exercises Helio27, which turns epoch seconds into an era date counted from EPOCH_SEC and finds
 * sunsets, sunrises and polar states for a latitude and longitude. todayDateOnly and
 * calendarFromDay give date fields with no sun data. today adds a Sun with daylight, night and
 * hour figures. rotationGrid lays out one rotation's days with the current day marked. Sun times
 * are checked within tolerances given in seconds.
 */
package com.quavinor.sdk.helio27;

import static org.junit.Assert.*;

import java.time.Instant;
import java.util.List;

import org.junit.Test;

/** Helio27: era date, sunsets and sunrises, polar cases, rotation grid (job 25). */
public class Helio27Test {
    static final long DAY = 86400L;

    /**
     * Parses an ISO-8601 instant ending in Z into epoch seconds.
     */
    static long utc(String s) { return Instant.parse(s).getEpochSecond(); }

    /**
     * Flattens six date fields into one list so a single assertEquals checks them all.
     */
    static List<Object> date(Helio27.Date d) {
        return List.of(d.getYear(), d.getRotation(), d.getDay(), d.getWeek(), d.getWeekday(), d.getMicroseason());
    }

    @Test
    public void eraDateCountsSunsetsFromTheEpoch() {
        assertEquals(utc("2026-03-20T14:46:00Z"), Helio27.EPOCH_SEC);
        // At the epoch itself every date field is 1, machine time is 0, and todayDateOnly leaves
        // sun null.
        Helio27.Today t = Helio27.todayDateOnly(Helio27.EPOCH_SEC);
        assertEquals(List.of(1, 1, 1, 1, 1, "Тихий порог"), date(t.getDate()));
        assertEquals(0, t.getMachineT());
        assertNull(t.getSun());
        // Ten days before the epoch the day still reads 1, while machine time goes negative: -10 ×
        // 86400 = -864000 seconds.
        Helio27.Today before = Helio27.todayDateOnly(Helio27.EPOCH_SEC - 10 * DAY);
        assertEquals(Integer.valueOf(1), before.getDate().getDay());
        assertEquals(-10 * DAY, before.getMachineT());
        // 100 days and 6 h on (after that day's sunset on the zero meridian): era day 101 = rotation 4, day 19
        assertEquals(List.of(1, 4, 19, 3, 1, "Пробуждение долгот"),
                date(Helio27.todayDateOnly(Helio27.EPOCH_SEC + 100 * DAY + 6 * 3600).getDate()));

        // Era day 82 is day 28 of rotation 3, so rotations 1 and 2 hold 27 days each (27 + 27 + 28
        // = 82). Weekday 10 shows that a 28-day rotation's third week runs to ten days.
        assertEquals(List.of(1, 3, 28, 3, 10, "Большой гребень"), date(Helio27.calendarFromDay(82)));
        // Era day 356 is the first of ten epagomenal days with no rotation, so 355 days lie in
        // rotations and day 366 opens year 2.
        Helio27.Date epa = Helio27.calendarFromDay(356);
        assertTrue(epa.isEpagomenal());
        assertNull(epa.getRotation());
        assertEquals(List.of(1, 1, 10), List.of(epa.getYear(), epa.getEpagomenalIndex(), epa.getEpagomenalTotal()));
        assertEquals(List.of(2, 1, 1, 1, 1, "Тихий порог"), date(Helio27.calendarFromDay(366)));
        // Years 1 to 3 take 1095 days, so this is day 366 of year 4, the eleventh epagomenal day.
        Helio27.Date leap = Helio27.calendarFromDay(3 * 365 + 366);    // era year 4 has 11 epagomenal days
        assertEquals(List.of(4, 11, 11), List.of(leap.getYear(), leap.getEpagomenalIndex(), leap.getEpagomenalTotal()));
    }

    @Test
    public void sunsetsAndSunriseAtMidLatitude() {
        double lat = 55.75, lon = 37.62;              // Moscow, 1 June: sunrise 03:51, sunset 21:02 local (UTC+3)
        long now = utc("2026-06-01T12:00:00Z");
        // The 600 and 300 tolerances below are seconds, so sunsets match within ten minutes and
        // their gap matches one day within five.
        long prev = Helio27.prevSunset(lat, lon, now), next = Helio27.nextSunset(lat, lon, now);
        assertTrue(prev < now && now < next);
        assertEquals(utc("2026-06-01T18:02:00Z"), next, 600);
        assertEquals(DAY, next - prev, 300);
        assertEquals(utc("2026-06-02T00:51:00Z"), Helio27.nextSunrise(lat, lon, now), 600);
        // polarState 0 marks an ordinary day with both a sunrise and a sunset.
        assertEquals(0, Helio27.polarState(lat, lon, now));

        // today's Sun carries the same sunsets as prevSunset and nextSunset. Its sunrise falls
        // between the previous sunset and now, so isDay holds.
        Helio27.Sun sun = Helio27.today(lat, lon, now).getSun();
        assertEquals(prev, sun.getPrevSunsetSec());
        assertEquals(next, sun.getNextSunsetSec());
        assertTrue(sun.getSunriseSec() > prev && sun.getSunriseSec() < now);
        assertTrue(sun.isDay());
        // About 17 h 10 min of daylight (1030 ± 10 minutes), and daylight plus night always fills
        // 1440 minutes.
        assertEquals(17 * 60 + 10, sun.getDaylightMin(), 10);
        assertEquals(1440, sun.getDaylightMin() + sun.getNightMin());
        assertEquals(18, sun.getHourOrdinal());
        assertFalse(sun.getPolarMode());
    }

    @Test
    public void polarDayHasNoSunrise() {
        // The polar cutoff lies between 66.6 and 66.7 degrees, and a negative latitude counts by
        // its size.
        assertFalse(Helio27.isPolar(66.6));
        assertTrue(Helio27.isPolar(66.7));
        assertTrue(Helio27.isPolar(-70));
        long june = utc("2026-06-21T12:00:00Z");
        // At 70 degrees in each hemisphere's midsummer, polarState is 1.
        assertEquals(1, Helio27.polarState(70, 25, june));
        assertEquals(1, Helio27.polarState(-70, 25, utc("2026-12-21T12:00:00Z")));
        // In polar day there is no sunrise and daylight is the full 1440 minutes, yet sunsets
        // before and after still bracket the time.
        assertNull(Helio27.nextSunrise(70, 25, june));
        Helio27.Sun sun = Helio27.today(70, 25, june).getSun();
        assertNull(sun.getSunriseSec());
        assertEquals(Integer.valueOf(1440), sun.getDaylightMin());
        assertTrue(sun.isDay() && sun.getPolarMode());
        assertTrue(sun.getPrevSunsetSec() < june && june < sun.getNextSunsetSec());
    }

    @Test
    public void rotationGridMarksTodayAndSplitsWeeksAndMicroseasons() {
        // This instant is era day 101, so only the cell for day 19 of rotation 4 is marked today.
        long now = Helio27.EPOCH_SEC + 100 * DAY + 6 * 3600;           // rotation 4, day 19
        Helio27.Grid g = Helio27.rotationGrid(4, now);
        assertEquals(27, g.getLength());
        assertEquals(27, g.getCells().size());
        for (Helio27.Cell c : g.getCells()) assertEquals(c.getDay() == 19, c.isToday());
        // Cells are indexed from 0, so index 18 is day 19.
        Helio27.Cell c19 = g.getCells().get(18);
        assertEquals(List.of(3, 1, "Пробуждение долгот"), List.of(c19.getWeek(), c19.getWeekday(), c19.getMicroseason()));
        Helio27.Cell c10 = g.getCells().get(9);
        assertEquals(List.of(2, 1, "Рябь после гребня"), List.of(c10.getWeek(), c10.getWeekday(), c10.getMicroseason()));

        // Rotation 3 has 28 cells and none is today. Its microseason changes between days 21 and
        // 22, and its last day is weekday 10.
        Helio27.Grid g3 = Helio27.rotationGrid(3, now);
        assertEquals(28, g3.getCells().size());
        assertTrue(g3.getCells().stream().noneMatch(Helio27.Cell::isToday));
        assertEquals("Пробуждение долгот", g3.getCells().get(20).getMicroseason());
        assertEquals("Большой гребень", g3.getCells().get(21).getMicroseason());
        assertEquals(10, g3.getCells().get(27).getWeekday());
        // Asking for rotation 99 yields a grid for rotation 13.
        assertEquals(13, Helio27.rotationGrid(99, now).getRotation());
    }
}
