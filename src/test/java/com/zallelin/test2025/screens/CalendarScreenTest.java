/*
 * Opens the calendar screen three times to check its two modes: with no location it shows only the
 * Helio27 date and hides the sun rows; once the server gives coordinates it shows the sun times
 * and caches them in the helio27 preferences; and when the server later has none, the cached
 * coordinates show the same sun times without waiting.
 */
package com.zallelin.test2025.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavinor.sdk.helio27.Helio27;
import com.zallelin.test2025.activity.CalendarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 13: the Helio-27 calendar, date-only and with a location. */
public class CalendarScreenTest extends ScreenTestBase {

    @Test
    public void dateOnlyWithoutLocationThenTheSunFromTheServerAndFromItsCache() {
        signIn("cal@example.com", "tok", "cal-dev");
        View r = root(Robolectric.buildActivity(CalendarActivity.class).setup().get());
        // The screen asks the server for the location first; the idle afterwards lets that answer
        // reach the views.
        await(() -> cloud.log().contains("GET /v1/alerts/cal-dev/location"));
        idle();
        Helio27.Date d = Helio27.todayDateOnly(System.currentTimeMillis() / 1000L).getDate();
        String date = find(r, "Год " + d.getYear() + " эры").getText().toString();
        // Epagomenal days fall outside any rotation, so they have a different note and an empty
        // day grid.
        TextView note = find(r, d.isEpagomenal() ? "Оборот завершён" : "Оборот " + d.getRotation() + " · ");
        // The grid is the third child of the note's parent, so this lookup depends on that layout.
        ViewGroup grid = (ViewGroup) ((ViewGroup) note.getParent()).getChildAt(2);
        if (d.isEpagomenal()) {
            assertTrue(date.contains("День вне оборота"));
            assertEquals(0, grid.getChildCount());
        } else {
            assertTrue(date.contains("Оборот " + d.getRotation() + "/13\nДень " + d.getDay()));
            // The rotation's length in days is read from the note text and must equal the grid's
            // number of texts.
            int length = Integer.parseInt(note.getText().toString().replaceAll(".* · (\\d+) суток.*", "$1"));
            assertEquals(length, texts(grid).size());
        }
        assertFalse(find(r, "☀ СУТКИ").isShown());
        assertFalse(find(r, "ОТ ЗАКАТА").isShown());
        assertTrue(has(r, "Нет координат — показываем только дату."));
        assertTrue(has(r, "режим «только дата» · ядро 1.1.0"));

        cloud.put("/v1/alerts/cal-dev/location", "{\"lat\":55.75,\"lon\":37.62}");
        View r2 = root(Robolectric.buildActivity(CalendarActivity.class).setup().get());
        await(() -> find(r2, "☀ СУТКИ").isShown());
        assertTrue(find(r2, "ОТ ЗАКАТА").isShown());
        assertTrue(find(r2, "до заката ") != null || find(r2, "до восхода ") != null);
        assertTrue(sun(r2).matches("\\d\\d:\\d\\d \\d\\d:\\d\\d .+"));
        assertTrue(has(r2, "рассчитано на устройстве · ядро 1.1.0"));
        // The fetched latitude is stored under lat in the helio27 preferences.
        assertEquals(55.75f, app().getSharedPreferences("helio27", Context.MODE_PRIVATE).getFloat("lat", 0), 0);

        // The server now has no location: the cached one still gives the sun at once.
        cloud.put("/v1/alerts/cal-dev/location", "{\"lat\":null,\"lon\":null}");
        View r3 = root(Robolectric.buildActivity(CalendarActivity.class).setup().get());
        // No await here: the sun rows are shown from the cache before any server answer.
        assertTrue(find(r3, "☀ СУТКИ").isShown());
        assertEquals(sun(r2), sun(r3));
    }

    /**
     * The sunset, sunrise and daylight values joined by spaces, two HH:MM times followed by the
     * daylight text.
     */
    private static String sun(View r) {
        return value(r, "🌇 Закат (начало суток)") + " " + value(r, "🌅 Восход") + " " + value(r, "☀ Светлая часть");
    }
}
