/*
 * Builds a scrolling Helio-27 calendar screen in code, with a sunset-to-sunset ring, a sun card, a
 * date card and a rotation grid, then redraws it once a second while the activity is resumed.
 * loadLocation fills lat, lon and dateOnly from SharedPreferences and later from the server, and
 * render reads those fields to pick Helio27.todayDateOnly or Helio27.today. render fills the date
 * card, rebuilds the grid only when gridKey changes, and, when sun data exists, updates the centre
 * text, countdown and sun rows and passes two fractions to Dial. onCreate must create every view
 * field before its own final render call, and onResume and onPause start and stop the tick loop.
 */
package com.zallelin.test2025.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavinor.sdk.helio27.Helio27;
import com.zallelin.test2025.R;
import com.zallelin.test2025.quavinor.QuavinorApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Calendar tab with the Helio-27 sun-to-sun ring.
 *
 * <p>The ring is one full turn from one sunset to the next: the bottom is
 * sunset, time runs clockwise. Night is the arc from sunset to sunrise, day is
 * the arc from sunrise round to the next sunset. The centre shows how long it
 * has been since the last sunset.
 */
public class CalendarActivity extends AppCompatActivity {

    /**
     * SharedPreferences file that keeps lat and lon as floats; loadLocation reads them on start
     * and the background refresh writes them.
     */
    private static final String PREFS = "helio27";

    private static final int AMBER  = Color.parseColor("#F5B94D");
    private static final int NIGHT  = Color.parseColor("#3D4A6B");
    private static final int COSMOS = Color.parseColor("#8FA0FF");

    /** One colour per microseason, in the order of Helio27.MICRO_NAMES. */
    private static final int[] MICRO_COLORS = {
            Color.parseColor("#4FB3A5"), Color.parseColor("#E8A33D"),
            Color.parseColor("#C9C05A"), Color.parseColor("#5A8FD5"),
            Color.parseColor("#D98A4A"), Color.parseColor("#E0603F"),
    };

    /** Tick once a second so the "hour N" and minutes stay live. */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Boxed so they can stay null until coordinates arrive; render reads them only when dateOnly
     * is false, and both are always assigned together.
     */
    private Double lat, lon;          // null = no coordinates with a local sun
    /**
     * Starts true and is set to false once cached or fetched coordinates exist; nothing in this
     * class sets it back to true.
     */
    private boolean dateOnly = true;  // true when we have no usable coordinates
    /**
     * Holds the last key built by renderGrid from year, rotation, day and epagomenal flag; it
     * starts empty, so the first render always builds the grid.
     */
    private String gridKey = "";      // rebuild the grid only when the date moves

    // views we update in place
    private Dial dial;
    /**
     * These views are created once in onCreate and only have their text, colour or visibility
     * changed by render on each tick.
     */
    private TextView dialLabel, dialSolar, dialHour, dialClock;
    private TextView hdrAnchor, countdownV;
    private TextView sunsetV, sunriseV, nextSunsetV, lightV, darkV;
    private TextView dateLine, microChip, gridNote;
    private TextView modeNote;
    private LinearLayout gridBox;
    private FrameLayout ringBox;
    private LinearLayout sunCard;

    /**
     * Each run renders and then posts itself again one second later, so a single post in onResume
     * keeps the loop going until onPause removes the pending callback.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            render();
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        int textC  = resColor(R.color.d_text);
        int mutedC = resColor(R.color.d_muted);
        int faintC = resColor(R.color.d_faint);

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(16), dpToPx(20), dpToPx(16), dpToPx(28));
        // root is the only child of the ScrollView, so every card below scrolls together.
        scroll.addView(root);

        root.addView(text("📅 Календарь", 26, textC, true));
        root.addView(pad(text("Гелио-27 · сутки от заката до заката",
                13, mutedC, false), 2, 4));

        /* ── hero ring ── */
        ringBox = new FrameLayout(this);
        // A fixed 230dp square; the Dial fills it and the centre text column is added afterwards,
        // so the FrameLayout draws the text on top of the ring.
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(dpToPx(230), dpToPx(230));
        rlp.gravity = Gravity.CENTER_HORIZONTAL;
        rlp.topMargin = dpToPx(14);
        ringBox.setLayoutParams(rlp);
        dial = new Dial(this);
        ringBox.addView(dial, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        // Placeholder texts here and in the cards below stay until the first render replaces them.
        dialLabel = text("ОТ ЗАКАТА", 11, AMBER, false);
        dialLabel.setGravity(Gravity.CENTER);
        dialLabel.setLetterSpacing(0.12f);
        center.addView(dialLabel);
        dialSolar = text("—", 34, textC, true);
        dialSolar.setGravity(Gravity.CENTER);
        dialSolar.setTypeface(Typeface.MONOSPACE);
        center.addView(dialSolar);
        dialHour = text("", 14, textC, false);
        dialHour.setGravity(Gravity.CENTER);
        center.addView(dialHour);
        dialClock = text("", 12, mutedC, false);
        dialClock.setGravity(Gravity.CENTER);
        dialClock.setTypeface(Typeface.MONOSPACE);
        center.addView(pad(dialClock, 3, 0));
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.CENTER;
        ringBox.addView(center, clp);
        root.addView(ringBox);

        // Shows the Gregorian date under the ring, or the no-coordinates message in date-only
        // mode.
        hdrAnchor = text("", 12, faintC, false);
        hdrAnchor.setGravity(Gravity.CENTER);
        root.addView(pad(hdrAnchor, 8, 0));

        /* ── sun card ── */
        sunCard = card();
        sunCard.addView(sectionLabel("☀ СУТКИ", AMBER));
        countdownV = text("—", 17, textC, true);
        countdownV.setTypeface(Typeface.MONOSPACE);
        sunCard.addView(pad(countdownV, 6, 8));
        // kv adds a label and value row to sunCard and returns only the value view, which render
        // later fills.
        sunsetV = kv(sunCard, "🌇 Закат (начало суток)");
        sunriseV = kv(sunCard, "🌅 Восход");
        nextSunsetV = kv(sunCard, "🌇 Следующий закат");
        lightV = kv(sunCard, "☀ Светлая часть");
        darkV = kv(sunCard, "🌙 Тёмная часть");
        root.addView(sunCard);

        /* ── Helio date card ── */
        LinearLayout dateCard = card();
        dateCard.addView(sectionLabel("🗓 ДАТА ГЕЛИО-27", COSMOS));
        dateLine = text("—", 15, textC, true);
        dateLine.setLineSpacing(0f, 1.3f);
        dateCard.addView(pad(dateLine, 6, 10));
        microChip = text("—", 13, textC, true);
        microChip.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        dateCard.addView(microChip);
        root.addView(dateCard);

        /* ── rotation grid ── */
        LinearLayout gridCard = card();
        gridCard.addView(sectionLabel("СЕТКА ОБОРОТА", COSMOS));
        gridNote = pad(text("—", 12, mutedC, false), 2, 10);
        gridCard.addView(gridNote);
        // Stays empty here; renderGrid clears and refills it with one row per week.
        gridBox = new LinearLayout(this);
        gridBox.setOrientation(LinearLayout.VERTICAL);
        gridCard.addView(gridBox);
        root.addView(gridCard);

        /* ── how to read it ── */
        LinearLayout help = card();
        help.addView(sectionLabel("КАК ЧИТАТЬ", mutedC));
        TextView h = text(
                "Сутки начинаются с заката, а не в полночь: кольцо — это полный "
                + "оборот заката→закат, низ круга = закат. Тёмная дуга идёт от "
                + "заката до восхода, светлая — от восхода до следующего заката, "
                + "и их длина настоящая, поэтому летом верх больше. Месяц здесь — "
                + "оборот Солнца (27–28 суток), неделя — 9 суток, а 10 «дней вне "
                + "оборота» в конце года добирают его до 365.", 13, mutedC, false);
        h.setLineSpacing(0f, 1.3f);
        help.addView(h);
        root.addView(help);

        modeNote = text("", 11, faintC, false);
        modeNote.setGravity(Gravity.CENTER);
        root.addView(pad(modeNote, 14, 0));

        // loadLocation runs before render so that cached coordinates already drive the first frame
        // instead of the date-only view.
        setContentView(BottomNav.wrap(this, scroll, 3));
        loadLocation();
        render();
    }

    /* ──────────────────────────── location ──────────────────────────── */

    /**
     * Uses the cached coordinates right away, then refreshes them from the
     * server in the background. A missing location is not an error: the
     * calendar still works in date-only mode.
     */
    private void loadLocation() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Coordinates are stored as floats, so the reads widen them back to double; lon is read
        // without its own check because both keys are written in one edit.
        if (sp.contains("lat")) {
            lat = (double) sp.getFloat("lat", 0f);
            lon = (double) sp.getFloat("lon", 0f);
            dateOnly = false;
        }
        // The request runs on a worker thread, and the fields are assigned only inside ui.post, so
        // render always reads them on the main thread.
        new Thread(() -> {
            try {
                QuavinorApi.Response r = QuavinorApi.getJson(
                        "/v1/alerts/" + QuavinorApi.deviceKey(this) + "/location", null);
                JSONObject j = new JSONObject(r.body);
                // A null lat or lon in the reply leaves both the cache and the current fields
                // untouched.
                if (j.isNull("lat") || j.isNull("lon")) return;
                double la = j.getDouble("lat");
                double lo = j.getDouble("lon");
                // apply() writes the preferences asynchronously; the on-screen update below does
                // not wait for it.
                sp.edit().putFloat("lat", (float) la).putFloat("lon", (float) lo).apply();
                ui.post(() -> {
                    lat = la; lon = lo; dateOnly = false;
                    render();
                });
            } catch (Exception ignored) {
                // Offline is fine: the date still renders from the clock alone.
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted rather than called directly, so the first tick runs on the next pass of the main
        // loop.
        ui.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the handler would keep rendering every second while the screen is not
        // visible.
        ui.removeCallbacks(tick);
    }

    /* ──────────────────────────── render ────────────────────────────── */

    private void render() {
        // Epoch seconds, the unit passed to Helio27 and to clock and gregorian.
        long now = System.currentTimeMillis() / 1000L;
        Helio27.Today t = dateOnly
                ? Helio27.todayDateOnly(now)
                : Helio27.today(lat, lon, now);

        // Date and grid are filled before the sun check, so they still show when there is no sun
        // data.
        renderDate(t.getDate());
        renderGrid(t.getDate());

        Helio27.Sun s = t.getSun();
        // Returning here skips every sun-based field, which keep their last texts while hidden.
        if (s == null) {
            // No sun data: hide the ring and the sun card, show only the date.
            sunCard.setVisibility(android.view.View.GONE);
            ringBox.setVisibility(android.view.View.GONE);
            hdrAnchor.setText("Нет координат — показываем только дату. "
                    + "Укажите город на вкладке «Сегодня».");
            modeNote.setText("режим «только дата» · ядро " + Helio27.CORE_VERSION);
            return;
        }
        // Made visible again because an earlier tick may have hidden them.
        sunCard.setVisibility(android.view.View.VISIBLE);
        ringBox.setVisibility(android.view.View.VISIBLE);

        long prevSunset = s.getPrevSunsetSec();
        long nextSunset = s.getNextSunsetSec();
        Long sunrise = s.getSunriseSec();
        boolean day = s.isDay();

        // The centre counts the time since the last sunset.
        long sinceSunset = now - prevSunset;   // current day is sunset to sunset
        dialSolar.setText(String.format(Locale.US, "%02d:%02d",
                sinceSunset / 3600, (sinceSunset % 3600) / 60));

        // In daytime with a known sunrise the hour counts from sunrise, otherwise from the last
        // sunset; 7800 s after the start gives 7800/3600 + 1 = 3, so the first 60 minutes are hour
        // 1.
        long phaseStart = (day && sunrise != null) ? sunrise : prevSunset;
        dialHour.setText(((now - phaseStart) / 3600 + 1) + "-й час " + (day ? "дня" : "ночи"));
        dialClock.setText(clock(now));

        hdrAnchor.setText(gregorian(now) + (s.getPolarMode() ? "  ·  ПОЛЯРНЫЙ РЕЖИМ" : ""));

        // Before sunrise the countdown targets sunrise, otherwise the next sunset; with a null
        // sunrise it always targets the next sunset. Example: 03:00 with sunrise at 05:40 shows
        // "до восхода 2 ч 40 мин".
        long to = (sunrise != null && now < sunrise) ? sunrise : nextSunset;
        String target = (to == nextSunset) ? "до заката" : "до восхода";
        countdownV.setText(target + " " + formatHoursMinutes(to - now));

        /* ── sun card ── */
        sunsetV.setText(clock(prevSunset));
        // A null sunrise is labelled by the current phase: during day the sun does not set, during
        // night it does not rise.
        sunriseV.setText(sunrise == null
                ? (day ? "не заходит" : "не восходит")
                : clock(sunrise));
        nextSunsetV.setText(clock(nextSunset));
        lightV.setText(mins(s.getDaylightMin()));
        darkV.setText(mins(s.getNightMin()));

        /* ── dial ── */
        double span = nextSunset - prevSunset;
        // -1 tells Dial there is no sunrise mark and the ring is painted in one colour.
        float sunriseFrac = (sunrise == null) ? -1f
                : (float) ((sunrise - prevSunset) / span);
        float nowFrac = (float) ((now - prevSunset) / span);
        dial.set(sunriseFrac, nowFrac, day);

        // The "sha256:" prefix is removed before display; the remaining text is shown as given.
        modeNote.setText("рассчитано на устройстве · ядро " + Helio27.CORE_VERSION
                + " · слой " + Helio27.LAYER_HASH.replace("sha256:", ""));
    }

    private void renderDate(Helio27.Date d) {
        // Epagomenal days show their index out of the total with a fixed chip colour; other days
        // show rotation out of 13, week out of 3 and the microseason chip.
        if (d.isEpagomenal()) {
            dateLine.setText("Год " + d.getYear() + " эры\n"
                    + "День вне оборота " + d.getEpagomenalIndex() + "/" + d.getEpagomenalTotal());
            chip(microChip, "Эпагомены — дни вне оборота", Color.parseColor("#8A7FA8"));
        } else {
            dateLine.setText("Год " + d.getYear() + " эры  ·  Оборот " + d.getRotation()
                    + "/13\nДень " + d.getDay() + "  ·  Неделя " + d.getWeek()
                    + "/3  ·  День недели " + d.getWeekday());
            chip(microChip, d.getMicroseason(), microColor(d.getMicroseason()));
        }
    }

    /**
     * The current rotation as a grid, one row per week. Rebuilt only when the
     * date changes.
     */
    private void renderGrid(Helio27.Date d) {
        // The epagomenal flag is part of the key, so moving into or out of those days forces a
        // rebuild even if the other parts are unchanged.
        String key = d.getYear() + "/" + d.getRotation() + "/" + d.getDay() + "/" + d.isEpagomenal();
        if (key.equals(gridKey)) return;   // only rebuild when the date moves
        gridKey = key;
        // Cleared before the epagomenal return, so no grid cells show during those days.
        gridBox.removeAllViews();

        if (d.isEpagomenal()) {
            gridNote.setText("Оборот завершён — идут дни вне оборота.");
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        // In date-only mode null coordinates are passed in place of the cached ones.
        Helio27.Grid g = Helio27.rotationGrid(d.getRotation(), now,
                dateOnly ? null : lat, dateOnly ? null : lon);
        gridNote.setText("Оборот " + g.getRotation() + " · " + g.getLength() + " суток · 3 недели");

        // A new row opens whenever a cell's week differs from the previous cell's; lastWeek starts
        // at -1 so the first cell opens a row, and cells of one week must arrive together or that
        // week splits into several rows.
        LinearLayout row = null;
        int lastWeek = -1;
        for (Helio27.Cell c : g.getCells()) {
            if (c.getWeek() != lastWeek) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                rp.bottomMargin = dpToPx(6);
                row.setLayoutParams(rp);
                gridBox.addView(row);
                lastWeek = c.getWeek();
            }
            TextView cv = new TextView(this);
            cv.setText(String.valueOf(c.getDay()));
            cv.setTextSize(12f);
            cv.setGravity(Gravity.CENTER);
            boolean today = c.isToday();
            int mc = microColor(c.getMicroseason());
            cv.setTextColor(today ? Color.WHITE : resColor(R.color.d_text));
            // Today's cell gets the full microseason colour with white bold text; other cells keep
            // the colour's RGB with alpha replaced by 0x33, a faint tint.
            cv.setBackgroundColor(today ? mc : (mc & 0x00FFFFFF) | 0x33000000);
            if (today) cv.setTypeface(null, Typeface.BOLD);
            // Width 0 with weight 1 shares the row width equally among the cells of a week.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(30), 1f);
            lp.rightMargin = dpToPx(3);
            cv.setLayoutParams(lp);
            row.addView(cv);
        }
    }

    /**
     * The index of the name in Helio27.MICRO_NAMES selects the entry of MICRO_COLORS, so the two
     * arrays must stay in the same order and MICRO_COLORS must be at least as long; an unknown
     * name falls back to COSMOS.
     */
    private int microColor(String name) {
        String[] micro = Helio27.MICRO_NAMES;
        for (int i = 0; i < micro.length; i++) {
            if (micro[i].equals(name)) return MICRO_COLORS[i];
        }
        return COSMOS;
    }

    private void chip(TextView v, String label, int color) {
        v.setText(label);
        v.setTextColor(color);
        // Text keeps the full colour while the background uses the same RGB with alpha 0x22.
        v.setBackgroundColor((color & 0x00FFFFFF) | 0x22000000);
    }

    /* ──────────────────────────── formatting ────────────────────────── */

    private String clock(long epochSec) {
        // Uses a 24-hour pattern in the device's default time zone; a new formatter is built on
        // each call.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getDefault());
        return f.format(new Date(epochSec * 1000L));
    }

    private String gregorian(long epochSec) {
        // Russian locale for the month name, in the device's default time zone.
        SimpleDateFormat f = new SimpleDateFormat("d MMMM yyyy", new Locale("ru"));
        f.setTimeZone(TimeZone.getDefault());
        return f.format(new Date(epochSec * 1000L));
    }

    private String formatHoursMinutes(long sec) {
        // Negative durations are clamped to zero. Example: 3725 s gives "1 ч 02 мин", 125 s gives
        // "2 мин 05 с".
        if (sec < 0) sec = 0;
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        return h > 0
                ? String.format(Locale.US, "%d ч %02d мин", h, m)
                : String.format(Locale.US, "%d мин %02d с", m, s);
    }

    /**
     * A null duration shows a dash; 745 minutes gives "12 ч 25 мин".
     */
    private String mins(Integer m) {
        if (m == null) return "—";
        return String.format(Locale.US, "%d ч %02d мин", m / 60, m % 60);
    }

    /* ─────────────────────────── view helpers ───────────────────────── */

    private int dpToPx(int v) {
        // The cast truncates, so fractional pixels are dropped.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private int resColor(int res) {
        return getResources().getColor(res);
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    /**
     * Keeps the existing left and right padding and replaces only top and bottom, in dp.
     */
    private TextView pad(TextView t, int top, int bottom) {
        t.setPadding(t.getPaddingLeft(), dpToPx(top), t.getPaddingRight(), dpToPx(bottom));
        return t;
    }

    private LinearLayout card() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.d_card);
        box.setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(18));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dpToPx(14);
        box.setLayoutParams(lp);
        return box;
    }

    private TextView sectionLabel(String s, int color) {
        TextView t = text(s, 11, color, true);
        t.setLetterSpacing(0.14f);
        t.setPadding(0, 0, 0, dpToPx(4));
        return t;
    }

    /**
     * The label takes weight 1 and pushes the monospace value to the right edge of the row.
     */
    private TextView kv(LinearLayout parent, String label) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dpToPx(8), 0, dpToPx(8));
        TextView l = text(label, 14, resColor(R.color.d_muted), false);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        TextView v = text("—", 15, resColor(R.color.d_text), true);
        v.setTypeface(Typeface.MONOSPACE);
        row.addView(l);
        row.addView(v);
        parent.addView(row);
        return v;
    }

    /**
     * The sun-to-sun ring. Everything is computed from two fractions so the
     * widget itself never needs to know about time.
     */
    static class Dial extends View {
        /**
         * arc draws the stroked night and day sections, mark the filled dots; both are recoloured
         * inside onDraw.
         */
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private float fracSunrise = -1f; // -1 = no usable sun that day
        private float fracNow = 0f;
        private boolean day;

        Dial(Context ctx) {
            super(ctx);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeCap(Paint.Cap.BUTT);
            mark.setStyle(Paint.Style.FILL);
        }

        /**
         * Stores the new fractions and calls invalidate, so the ring repaints on the next frame.
         */
        void set(float sunrise, float now, boolean isDay) {
            fracSunrise = sunrise;
            fracNow = now;
            day = isDay;
            invalidate();
        }

        // Degrees: sunset at the bottom (90deg), time running clockwise.
        private float angle(float frac) {
            // Canvas angles run clockwise from the right because y grows downward, so 90 is the
            // bottom. Example: frac 0.5 gives 270, the top.
            return 90f + 360f * frac;
        }

        @Override
        protected void onDraw(Canvas cv) {
            float w = getWidth();
            float h = getHeight();
            // The stroke is 13% of the shorter side, and the radius leaves half a stroke plus 4 px
            // so the ring stays inside the view. At 460 px: stroke 59.8, r = 230 - 29.9 - 4 =
            // 196.1.
            float stroke = Math.min(w, h) * 0.13f;
            float r = Math.min(w, h) / 2f - stroke / 2f - 4f;
            box.set(w / 2f - r, h / 2f - r, w / 2f + r, h / 2f + r);
            arc.setStrokeWidth(stroke);

            // With a sunrise, the night arc sweeps from sunset to sunrise and the amber arc covers
            // the rest; the two sweeps add up to 360 degrees.
            if (fracSunrise < 0f) {
                // No usable sun: paint the whole ring in the current phase's colour.
                arc.setColor(day ? AMBER : NIGHT);
                cv.drawArc(box, 0, 360, false, arc);
            } else {
                arc.setColor(NIGHT);
                cv.drawArc(box, angle(0f), 360f * fracSunrise, false, arc);
                arc.setColor(AMBER);
                cv.drawArc(box, angle(fracSunrise), 360f * (1f - fracSunrise), false, arc);
            }

            // Ticks are drawn after the arcs so they sit on top of them.
            mark.setColor(Color.parseColor("#0B0910"));
            tick(cv, angle(0f), r, stroke);                       // sunset anchor
            if (fracSunrise >= 0f) tick(cv, angle(fracSunrise), r, stroke);

            // Current moment: a bright disc, so the eye finds "now" instantly.
            mark.setColor(Color.WHITE);
            // The disc is placed on the centre line of the stroke at nowFrac; a fraction above 1
            // keeps going round and lands past the sunset mark.
            double a0 = Math.toRadians(angle(fracNow));
            float cx = w / 2f + (float) (Math.cos(a0) * r);
            float cy = h / 2f + (float) (Math.sin(a0) * r);
            cv.drawCircle(cx, cy, stroke * 0.30f, mark);
        }

        /**
         * Places a small dot of radius 16% of the stroke on the ring at the given angle, using the
         * current mark colour.
         */
        private void tick(Canvas cv, float angleDeg, float r, float stroke) {
            double a = Math.toRadians(angleDeg);
            float cx = getWidth() / 2f + (float) (Math.cos(a) * r);
            float cy = getHeight() / 2f + (float) (Math.sin(a) * r);
            cv.drawCircle(cx, cy, stroke * 0.16f, mark);
        }
    }
}
