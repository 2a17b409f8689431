/*
 * Robolectric tests that serve canned JSON from the cloud stub, open the Cosmos tab of
 * HomeActivity and the screens its links start, and check the rendered texts, colours and started
 * activities. Each test stores a response under a path with cloud.put before building an activity,
 * then waits with awaitTexts for the asynchronous load to draw. Values are read back through the
 * label-to-value lookups of ScreenTestBase, and for the solar ring through reflection on a private
 * field. The last test also points the quavinor.server system property at a port with no listener
 * to reach the offline states, then restores it.
 */
package com.zallelin.test2025.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.zallelin.test2025.activity.CalendarActivity;
import com.zallelin.test2025.activity.CircadianActivity;
import com.zallelin.test2025.activity.HepaticActivity;
import com.zallelin.test2025.activity.HomeActivity;
import com.zallelin.test2025.activity.HormonesActivity;
import com.zallelin.test2025.activity.SynchronyActivity;
import com.zallelin.test2025.quavinor.ui.RingView;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 12: the Cosmos tab, its links, and the screens they open. */
public class CosmosScreensTest extends ScreenTestBase {

    /**
     * Expected text colours; parseColor gives an opaque ARGB int, so WARN equals the literal
     * 0xFFF5B94D compared against the Kp line below.
     */
    private static final int GOOD = Color.parseColor("#00E5A0"), WARN = Color.parseColor("#F5B94D");

    @Test
    public void cosmosRendersTheServerValuesAndOpensItsFiveScreens() throws Exception {
        // The cosmos model path carries no device key, unlike the per-device paths further down,
        // and this test does not sign in.
        cloud.put("/v1/models/cosmos", "{\"latest\":{\"kp\":5.3,\"kp_forecast_max\":6,\"rotation_day\":12.4,\"cr\":2301,"
                + "\"schwabe_year\":5.27,\"storm_season\":true,\"lunar_day\":9,\"moon_phase\":\"Растущая\",\"moon_illum\":0.734,"
                + "\"moon_age\":8.26,\"flare_class\":\"M1.2\",\"cme_count\":2,\"solar_wind_speed\":512.6,"
                + "\"solar_wind_bz\":-3.5,\"ssn\":143.2}}");
        // Extra tab 3 makes HomeActivity open on the Cosmos tab; setup takes the activity through
        // create, start and resume.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app(), HomeActivity.class).putExtra("tab", 3)).setup().get();
        View r = root(a);
        // Worked roundings: schwabe_year 5.27 shows as 5.3, moon_illum 0.734 as 73% and moon_age
        // 8.26 as 8.3.
        awaitTexts(r, "Kp 5.3", "прогноз (3 дня): 6  ·  ⚠ буря", "CR 2301  ·  ☀ цикл Швабе 5.3 лет", "🌍 сезон: буря-сезон",
                "Растущая  (73%)  ·  возраст 8.3 сут", "обновлено с сервера");
        // Kp 5.3 is drawn in the WARN colour.
        assertEquals(0xFFF5B94D, find(r, "Kp 5.3").getCurrentTextColor());
        assertEquals("Растущая  (73%)", value(r, "🌙 Луна"));
        assertEquals("M1.2", value(r, "☀ Вспышка (GOES)"));
        assertEquals("2", value(r, "💥 КВМ за 48ч"));
        // 512.6 km/s rounds to 513 and SSN 143.2 to 143, so these rows show whole numbers, while
        // Bz keeps its one decimal and sign.
        assertEquals("513 км/с", value(r, "🌬 Солнечный ветер"));
        assertEquals("-3.5 нТл", value(r, "🧭 Bz"));
        assertEquals("143", value(r, "🌑 Солнечные пятна (SSN)"));
        // The rotation day sits in the middle of the solar ring and sets its arc.
        View day = find(r, "день оборота");
        // The label's grandparent holds the ring as child 0 next to the number; has looks for
        // "12\n", so it needs a text that ends in 12, and rotation_day 12.4 must set the ring's
        // value to 12.
        ViewGroup dialBox = (ViewGroup) day.getParent().getParent();
        assertTrue(has(dialBox, "12\n"));
        assertEquals(12, ring((RingView) dialBox.getChildAt(0)));
        // The lunar day 9 is the first child of the row that holds its label.
        assertEquals("9", ((android.widget.TextView) ((ViewGroup) find(r, "лунный день").getParent()).getChildAt(0)).getText().toString());

        // Each link text paired with the activity its click must start.
        Object[][] links = {{"🌙 ЦИРКАДНЫЙ", CircadianActivity.class}, {"🧬 ГОРМОНЫ", HormonesActivity.class},
                {"🫄 ПЕЧЕНЬ", HepaticActivity.class}, {"🌀 СИНХРОНИЯ", SynchronyActivity.class},
                {"📅 КАЛЕНДАРЬ", CalendarActivity.class}};
        for (Object[] l : links) {
            click(r, (String) l[0]);
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // activity started by the click just made.
            assertEquals(((Class<?>) l[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void linkedScreensShowWhatTheServerReturns() {
        // signIn stores a device key; dev() gives it in the form used in the per-device paths.
        signIn("cosmos@example.com", "tok", "cosmos-full");
        String d = "/v1/models/" + dev();
        cloud.put(d + "/circadian", "{\"circadian\":{\"sleep_midpoint\":\"2025-03-01T00:30:00Z\",\"tz_offset_min\":180,"
                + "\"sleep_duration_min\":455,\"sunrise\":\"2025-03-01T05:00:00Z\",\"sunset\":\"2025-03-01T16:00:00Z\","
                + "\"alignment_score\":72,\"phase_confidence\":0.73,\"sri\":81.4,\"social_jetlag_min\":35,\"chronotype_msfsc\":3.5},"
                + "\"eating_window\":{\"first\":\"08:10\",\"last\":\"19:40\",\"span_min\":690,\"meals\":3},"
                + "\"guidance\":{\"verdict\":\"Ритм в фазе\",\"direction\":\"aligned\",\"light_am\":[\"07:00\",\"08:00\"],"
                + "\"caffeine_stop\":\"14:00\"}}");
        // Times arrive in UTC and are shifted by tz_offset_min 180: midpoint 00:30Z shows 03:30,
        // sunrise 05:00Z 08:00 and sunset 16:00Z 19:00; 455 minutes reads 7ч 35м and span_min 690
        // reads 11ч 30м.
        View c = open(CircadianActivity.class, "Ритм в фазе");
        assertEquals("03:30", value(c, "Середина сна"));
        assertEquals("7ч 35м", value(c, "Длительность"));
        assertEquals("08:00 · 19:00", value(c, "Восход · Закат"));
        // sri 81.4 is shown without its fraction.
        assertEquals("81", value(c, "SRI (регулярность)"));
        assertEquals("35 мин", value(c, "Социальный джетлаг"));
        assertEquals("08:10 – 19:40", value(c, "Первый → последний приём"));
        assertEquals("11ч 30м · приёмов: 3", value(c, "Длина окна"));
        assertEquals("23:30 – 08:00  ·  8.5ч", value(c, "Идеальное окно сна"));
        assertTrue(value(c, "Ваш отбой").endsWith("совпадает с эталоном 👍"));
        // The alignment score 72 uses GOOD, and a non-zero width shows the score view was laid
        // out, not only filled.
        assertEquals(GOOD, find(c, "72").getCurrentTextColor());
        assertTrue(find(c, "72").getWidth() > 0);
        // phase_confidence 0.73 is shown as a percentage.
        assertTrue(has(c, "Уверенность оценки фазы 73%"));
        assertTrue(has(c, "после 14:00"));

        cloud.put(d + "/hormones", "{\"score\":82,\"hormones\":[{\"emoji\":\"🌙\",\"ru\":\"Мелатонин\",\"level\":\"норма\","
                + "\"value\":78,\"note\":\"Пик вовремя\"},{\"emoji\":\"⚡\",\"ru\":\"Кортизол\",\"level\":\"повышен\",\"value\":64}],"
                + "\"conclusion\":\"Ночь дала гормонам отработать\",\"recommend\":[\"Свет утром\"],"
                + "\"progress\":[\"Больше гормона роста\"],\"disclaimer\":\"Оценка по сну\"}");
        View h = open(HormonesActivity.class, "Ночь дала гормонам отработать", "Пик вовремя", "Свет утром",
                "Больше гормона роста", "Оценка по сну");
        // Score 82 and level норма use GOOD, level повышен uses WARN; each hormone row is labelled
        // by its emoji and Russian name joined by a space.
        assertEquals(GOOD, find(h, "82").getCurrentTextColor());
        assertEquals("норма · 78", value(h, "🌙 Мелатонин"));
        assertEquals(GOOD, find(h, "норма · 78").getCurrentTextColor());
        assertEquals(WARN, find(h, "повышен · 64").getCurrentTextColor());

        cloud.put(d + "/hepatic", "{\"alignment\":62,\"phase\":{\"nadir_h\":3.5,\"nadir_mgdl\":82,\"dawn_rise_mgdl\":14},"
                + "\"decoupling\":{\"eating_first_h\":8.25,\"eating_last_h\":21.5,\"late_eating_pct\":18,\"metabolic_jetlag_min\":45},"
                + "\"sensitivity\":{\"morning_rise\":20,\"evening_rise\":30,\"evening_morning_ratio\":1.5},"
                + "\"ctx\":{\"sunset_h\":19.0,\"sunrise_h\":6.0},\"conclusion\":\"Печень в фазе\",\"recommend\":[\"Ужин до 19:00\"]}");
        // Hours arrive as decimal numbers: nadir_h 3.5 shows 03:30, eating_first_h 8.25 08:15 and
        // eating_last_h 21.5 21:30.
        View p = open(HepaticActivity.class, "Согласованность", "Печень в фазе", "Ужин до 19:00",
                "✓ в фазе с солнечной ночью (джетлаг 45 мин)");
        assertEquals("03:30 · 82 мг/дл", value(p, "Ночной надир"));
        assertEquals("+14 мг/дл", value(p, "Рассветный подъём"));
        assertEquals("08:15 – 21:30", value(p, "Окно еды"));
        assertEquals("18% ккал", value(p, "В биологической ночи"));
        // late_eating_pct 18 is drawn in WARN.
        assertEquals(WARN, find(p, "18% ккал").getCurrentTextColor());
        assertEquals("×1.5 · норма", value(p, "Вечер / утро"));
        // The data has the smaller rise in the morning (20 against 30), and the screen is expected
        // to name the morning.
        assertEquals("утро 🥇", value(p, "Лучшее время для углеводов"));

        cloud.put(d + "/synchrony", "{\"synchrony\":91,\"shift_h\":-0.4,\"rhythms\":[{\"emoji\":\"🛏\",\"ru\":\"Сон\","
                + "\"phase\":\"03:10\",\"deviation_h\":0.3},{\"emoji\":\"🍽\",\"ru\":\"Еда\",\"phase\":\"13:20\",\"deviation_h\":-1.8}],"
                + "\"conclusion\":\"Ритмы вместе\",\"recommend\":[\"Ешьте в окне\"],\"disclaimer\":\"Фазовая оценка\"}");
        // The group shift -0.4 is printed with its sign and one decimal.
        View s = open(SynchronyActivity.class, "Сдвиг группы от солнца: -0.4ч.", "Ритмы вместе", "Ешьте в окне", "Фазовая оценка");
        assertEquals("03:10  +0.3ч", value(s, "🛏 Сон"));
        // A deviation of +0.3 h is drawn in GOOD and -1.8 h in WARN; positive deviations gain a
        // plus sign.
        assertEquals(GOOD, find(s, "03:10  +0.3ч").getCurrentTextColor());
        assertEquals("13:20  -1.8ч", value(s, "🍽 Еда"));
        assertEquals(WARN, find(s, "13:20  -1.8ч").getCurrentTextColor());
    }

    @Test
    public void linkedScreensShowTheirEmptyStates() throws Exception {
        // A separate device key keeps this test's paths apart from the full-data test.
        signIn("cosmos2@example.com", "tok", "cosmos-empty");
        String d = "/v1/models/" + dev();
        // No circadian document at all: the placeholder stays.
        open(CircadianActivity.class, "Нужны ночи ношения браслета");
        // A null score with a hint: the screen shows the hint and not the score card.
        cloud.put(d + "/hormones", "{\"score\":null,\"hint\":\"Нужна ночь сна с браслета\"}");
        assertEmpty(open(HormonesActivity.class, "Нужна ночь сна с браслета"), "Гормональный score ночи");
        cloud.put(d + "/hepatic", "{\"alignment\":null,\"hint\":\"Нужен CGM или лог еды\"}");
        assertEmpty(open(HepaticActivity.class, "Нужен CGM или лог еды"), "Согласованность");
        cloud.put(d + "/synchrony", "{\"synchrony\":null,\"hint\":\"Нужно два ритма\"}");
        assertEmpty(open(SynchronyActivity.class, "Нужно два ритма"), "ФАЗОВОЕ КОЛЕСО");

        // No server answers: the empty state replaces the loading line.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The ServerSocket binds a free port and is closed at the end of this block, so the
            // port then has no listener and each request fails.
            System.setProperty("quavinor.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            // Each screen then shows its own empty text, and the loading line with Считаю is gone.
            assertEmpty(open(HormonesActivity.class, "Нужен сон с браслета"), "Считаю");
            assertEmpty(open(HepaticActivity.class, "Нужен CGM (глюкоза) или лог еды"), "Считаю");
            assertEmpty(open(SynchronyActivity.class, "Нужны сон + ещё один ритм"), "Считаю");
        } finally {
            // Restoring the property in finally keeps later tests pointed at the cloud stub even
            // when an assertion above fails.
            System.setProperty("quavinor.server", cloud.url());
        }
    }

    /**
     * Builds the screen with a plain intent, waits until every given text shows at once and
     * returns the decor view.
     */
    private static View open(Class<? extends Activity> screen, String... parts) {
        View r = root(Robolectric.buildActivity(screen).setup().get());
        awaitTexts(r, parts);
        return r;
    }

    /**
     * An empty state still shows the Данные text, but not the text that only a data-filled screen
     * has.
     */
    private static void assertEmpty(View r, String dataOnly) {
        assertTrue(has(r, "Данные"));
        assertFalse(has(r, dataOnly));
    }

    /**
     * Reads the ring's private value field by reflection to get the number set on the arc.
     */
    private static int ring(RingView v) throws Exception {
        Field f = RingView.class.getDeclaredField("value");
        f.setAccessible(true);
        return f.getInt(v);
    }
}
