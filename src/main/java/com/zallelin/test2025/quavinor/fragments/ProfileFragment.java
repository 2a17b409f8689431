/*
 * Builds a scrollable profile screen entirely in code, fills it from the shared UserProfile
 * object, and writes edited values back through saveProfile. onCreateView creates the ScrollView
 * and the vertical root container once. rebuild clears and refills that container on creation and
 * on every resume, so the widget fields always point at the newest views. field, section and
 * action append straight to root, so the order of calls in rebuild is the order on screen. The
 * band buttons go through Band.get(), and the fragment is a Band listener only between onResume
 * and onPause.
 */
package com.zallelin.test2025.quavinor.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelin.test2025.BuildConfig;
import com.zallelin.test2025.R;
import com.zallelin.test2025.activity.LoginActivity;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.QuavinorApi;
import com.zallelin.test2025.quavinor.QuavinorForegroundService;
import com.zallelin.test2025.quavinor.QuavinorSyncJob;
import com.zallelin.test2025.quavinor.UserProfile;

import java.util.Locale;

/**
 * Редактирование профиля Дмутуту: имя, пол, рост, вес, день рождения, дневная
 * цель, а также управление браслетом (синхра времени, личные данные, отвязка).
 */
public class ProfileFragment extends Fragment implements Band.Listener {

    /**
     * The only container that rebuild fills; field and action add to it directly, so it must exist
     * before they are called.
     */
    private LinearLayout root;
    /**
     * Reassigned on every rebuild; saveProfile reads whichever widgets the latest rebuild created.
     */
    private EditText nameF, ageF, heightF, weightF, bMonthF, bDayF, goalF;
    /**
     * The two buttons are not in a RadioGroup, so the click listeners set in rebuild keep them
     * mutually exclusive.
     */
    private RadioButton femaleR, maleR;

    /**
     * Multiplies by the screen density and truncates, e.g. 16 at density 2.75 gives 44 pixels.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /** Лёгкий помощник для создания текста */
    private TextView text(String t, int sizeSp, int color, boolean bold) {
        TextView v = new TextView(getContext());
        v.setText(t);
        v.setTextSize(sizeSp);
        v.setTextColor(color);
        if (bold) v.setTypeface(null, android.graphics.Typeface.BOLD);
        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        ScrollView scroll = new ScrollView(getContext());
        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(16));
        scroll.addView(root);
        rebuild();
        return scroll;
    }

    /** Полная перерисовка экрана из текущих данных UserProfile. */
    private void rebuild() {
        // Called from both onCreateView and onResume; returns early if the view has not been
        // created or the fragment has no context.
        if (root == null || getContext() == null) return;
        // Without clearing first, every resume would append a second copy of the whole screen.
        root.removeAllViews();
        UserProfile p = UserProfile.get();
        int textC = getResources().getColor(R.color.d_text);
        int mutedC = getResources().getColor(R.color.d_muted);

        TextView person = text("\uD83D\uDC64", 52, textC, false);
        person.setGravity(Gravity.CENTER);
        root.addView(person);

        TextView name = text(p.name, 26, textC, true);
        name.setGravity(Gravity.CENTER);
        root.addView(name);

        if (p.isBirthdayToday()) {
            TextView bday = text("\uD83C\uDF82 С днём рождения!", 14, Color.parseColor("#FF7BAE"), false);
            bday.setGravity(Gravity.CENTER);
            root.addView(bday);
        }

        TextView sub = text(p.age + " лет · " + p.height + " см · " + fmtW(p.weight) + " кг", 12, mutedC, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(2), 0, dp(2));
        root.addView(sub);

        TextView ver = text("Quavinor v" + BuildConfig.VERSION_NAME + " (build " + BuildConfig.VERSION_CODE + ")", 11, mutedC, false);
        ver.setGravity(Gravity.CENTER);
        ver.setPadding(0, 0, 0, dp(14));
        root.addView(ver);

        LinearLayout pills = new LinearLayout(getContext());
        pills.setOrientation(LinearLayout.HORIZONTAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the same pair is used for full-width rows
        // below.
        root.addView(pills, new LinearLayout.LayoutParams(-1, -2));
        addPill(pills, "\uD83D\uDD25", String.valueOf(p.streak()), "Стрик, дней");
        addPill(pills, "\u2B50", String.valueOf(p.bestDay), "Лучший день");
        addPill(pills, "\u267E\uFE0F", shortNum(p.lifetimeSteps), "Всего шагов");

        // ---- настройки профиля ----
        root.addView(section("\u2699  ПРОФИЛЬ И НАСТРОЙКИ"));

        root.addView(section("ВЫ"));
        nameF = field("Имя", p.name, false);
        LinearLayout gRow = new LinearLayout(getContext());
        gRow.setOrientation(LinearLayout.HORIZONTAL);
        femaleR = new RadioButton(getContext()); femaleR.setText("Женский");
        femaleR.setTextColor(textC);
        maleR = new RadioButton(getContext()); maleR.setText("Мужской");
        maleR.setTextColor(textC);
        (p.gender == 0 ? femaleR : maleR).setChecked(true);
        // Gender 0 checks the female button and any other value checks male; each click unchecks
        // the other button by hand.
        maleR.setOnClickListener(v -> femaleR.setChecked(false));
        femaleR.setOnClickListener(v -> maleR.setChecked(false));
        gRow.addView(femaleR, new LinearLayout.LayoutParams(0, -2, 1));
        gRow.addView(maleR, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(gRow);

        ageF = field("Возраст", String.valueOf(p.age), true);
        heightF = field("Рост, см", String.valueOf(p.height), true);
        weightF = field("Вес, кг", fmtW(p.weight), true);
        // Replaces the digits-only type that field set, so a decimal point can be typed for
        // weight.
        weightF.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        root.addView(section("ДЕНЬ РОЖДЕНИЯ \uD83C\uDF82"));
        bMonthF = field("Месяц (1-12)", String.valueOf(p.birthdayMonth), true);
        bDayF = field("День (1-31)", String.valueOf(p.birthdayDay), true);

        root.addView(section("ДНЕВНАЯ ЦЕЛЬ"));
        goalF = field("Шагов в день", String.valueOf(p.stepGoal), true);

        root.addView(section("БРАСЛЕТ"));
        action("\u23F0 Синхронизировать время браслета", getResources().getColor(R.color.d_blue), () -> {
            Band.get().setTimeNow();
            toast("Время синхронизировано");
        });
        action("\uD83D\uDC64 Записать данные тела в браслет", getResources().getColor(R.color.d_blue), () -> {
            saveProfile();   // сначала записываем актуальные значения в UserProfile
            UserProfile pp = UserProfile.get();
            // setPersonalInfo takes an int weight, so 72.5 kg is sent as 73.
            Band.get().setPersonalInfo(pp.gender, pp.age, pp.height, (int) Math.round(pp.weight));
            toast("Данные тела записаны в браслет");
        });
        // The band row and the unpair button appear only when a band name is saved. The unpair
        // action does not call rebuild, so the row stays visible until the next rebuild.
        if (!p.savedBandName.isEmpty()) {
            TextView bandTv = text("\u231A " + p.savedBandName + "  (" + p.savedBandMac + ")", 13, textC, false);
            bandTv.setPadding(0, dp(8), 0, 0);
            root.addView(bandTv);
            action("Отвязать браслет", getResources().getColor(R.color.d_red), () -> {
                Band.get().unpair();
                toast("Браслет отвязан");
            });
        }

        root.addView(section("АККАУНТ"));
        String email = QuavinorApi.email(getContext());
        root.addView(text("Логин: " + email, 13, mutedC, false));
        action("Выйти из аккаунта", getResources().getColor(R.color.d_red), () -> {
            // Stops the service and cancels the sync job before clearing the session. The new-task
            // and clear-task flags then drop the current task, so Back cannot return to this
            // screen.
            QuavinorForegroundService.stop(getContext());
            QuavinorSyncJob.cancel(getContext());
            QuavinorApi.clearSession(getContext());
            Intent i = new Intent(getContext(), LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        });

        Button save = new Button(getContext());
        save.setText("\uD83D\uDCBE Сохранить");
        save.setBackgroundResource(R.drawable.d_button);
        save.setTextColor(Color.parseColor("#04130D"));
        save.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = dp(16); slp.bottomMargin = dp(8);
        save.setLayoutParams(slp);
        save.setOnClickListener(v -> { saveProfile(); toast("Сохранено \u2713"); });
        root.addView(save);
    }

    /**
     * Whole numbers print without decimals and others with one decimal. Locale.US keeps a dot as
     * the separator, e.g. 70.0 gives "70" and 72.46 gives "72.5".
     */
    private static String fmtW(double w) {
        return w == Math.rint(w) ? String.valueOf((long) w) : String.format(Locale.US, "%.1f", w);
    }

    private void addPill(LinearLayout parent, String icon, String big, String small) {
        LinearLayout pill = new LinearLayout(getContext());
        pill.setOrientation(LinearLayout.VERTICAL);
        pill.setGravity(Gravity.CENTER_HORIZONTAL);
        pill.setBackgroundResource(R.drawable.d_pill_outline);
        pill.setPadding(0, dp(10), 0, dp(10));
        // Zero width with weight 1 makes the three pills share the row equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.leftMargin = dp(4); lp.rightMargin = dp(4);
        pill.setLayoutParams(lp);
        pill.addView(text(icon, 16, getResources().getColor(R.color.d_text), false));
        pill.addView(text(big, 18, getResources().getColor(R.color.d_text), true));
        pill.addView(text(small, 10, getResources().getColor(R.color.d_muted), false));
        parent.addView(pill);
    }

    /**
     * Uses one decimal with a suffix, e.g. 1,234,567 gives "1.2M", 15,300 gives "15.3k" and 999
     * stays "999".
     */
    private static String shortNum(long v) {
        if (v >= 1_000_000) return String.format(Locale.US, "%.1fM", v / 1e6);
        if (v >= 1_000) return String.format(Locale.US, "%.1fk", v / 1e3);
        return String.valueOf(v);
    }

    @Override public void onResume() {
        super.onResume();
        // Rebuilding on resume shows profile values that were changed while this screen was
        // hidden.
        Band.get().addListener(this);
        rebuild();
    }
    @Override public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume.
        Band.get().removeListener(this);
    }
    /**
     * The listener callback does nothing, so band changes only show up on the next rebuild.
     */
    @Override public void onBandChanged() {
    }

    private TextView section(String t) {
        TextView v = text(t, 12, getResources().getColor(R.color.d_muted), true);
        v.setPadding(0, dp(18), 0, dp(6));
        return v;
    }

    private EditText field(String hint, String value, boolean number) {
        EditText e = new EditText(getContext());
        e.setHint(hint);
        e.setText(value);
        e.setBackgroundResource(R.drawable.d_field);
        e.setTextColor(getResources().getColor(R.color.d_text));
        e.setHintTextColor(getResources().getColor(R.color.d_faint));
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        e.setTextSize(15);
        // The plain number class accepts digits only; callers that need decimals override it
        // afterwards.
        if (number) e.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(8);
        e.setLayoutParams(lp);
        root.addView(e);
        return e;
    }

    private void action(String t, int color, Runnable r) {
        Button b = new Button(getContext());
        b.setText(t);
        b.setAllCaps(false);
        b.setBackgroundResource(R.drawable.d_field);
        b.setTextColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(8);
        b.setLayoutParams(lp);
        // Wraps the Runnable so every action button shares this styling and layout.
        b.setOnClickListener(v -> r.run());
        root.addView(b);
    }

    private void saveProfile() {
        UserProfile p = UserProfile.get();
        String name = nameF.getText().toString().trim();
        // A blank or whitespace-only name keeps the stored name.
        if (!name.isEmpty()) p.name = name;
        // Stores 0 for female and 1 for male, matching the check in rebuild.
        p.gender = femaleR.isChecked() ? 0 : 1;
        // A value that cannot be parsed falls back to the stored one, and the result is then
        // clamped. For example, "150" becomes 100 and "abc" keeps the current age. The day is
        // clamped to 1–31 whatever the month, so month 2, day 31 is accepted.
        p.age = clamp(intOf(ageF, p.age), 2, 100);
        p.height = clamp(intOf(heightF, p.height), 80, 220);
        p.weight = clampD(doubleOf(weightF, p.weight), 15.0, 200.0);
        p.birthdayMonth = clamp(intOf(bMonthF, p.birthdayMonth), 1, 12);
        p.birthdayDay = clamp(intOf(bDayF, p.birthdayDay), 1, 31);
        p.stepGoal = clamp(intOf(goalF, p.stepGoal), 1000, 30000);
        // Only this call persists the edits; the assignments above change only the shared
        // in-memory object.
        p.save();
    }

    private void toast(String m) {
        // The action lambdas can run after the fragment loses its context, so the toast is skipped
        // then instead of failing.
        if (getContext() != null) Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show();
    }

    private static int intOf(EditText e, int def) {
        // Empty text or digits that overflow int throw NumberFormatException, which returns the
        // default.
        try { return Integer.parseInt(e.getText().toString().trim()); }
        catch (NumberFormatException ex) { return def; }
    }
    /**
     * Applies the upper bound and then the lower one, e.g. clamp(250, 80, 220) gives 220.
     */
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    private static double doubleOf(EditText e, double def) {
        // A comma is turned into a dot first, so "72,5" parses as 72.5.
        try { return Double.parseDouble(e.getText().toString().trim().replace(',', '.')); }
        catch (NumberFormatException ex) { return def; }
    }
    /**
     * Works like clamp for doubles, e.g. clampD(10.0, 15.0, 200.0) gives 15.0.
     */
    private static double clampD(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
}
