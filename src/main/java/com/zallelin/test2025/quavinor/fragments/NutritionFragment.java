/*
 * Builds a nutrition screen entirely in code: a scroll view holding a vertical list of cards for
 * the latest glucose reading, today's calorie total, a structured meal form, a free-text meal form
 * and today's meal log. fetchAll reads the latest model values and today's nutrition summary on a
 * background thread into the models and nutrition fields, then hands control to render on the UI
 * thread. render discards and rebuilds every card from those two fields and reassigns the EditText
 * fields each time. While the fragment is resumed, a main-looper Handler repeats fetchAll every 30
 * seconds, and both submit handlers POST on a worker thread and call fetchAll after a 200
 * response.
 */
package com.zallelin.test2025.quavinor.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelin.test2025.quavinor.QuavinorApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Питание. Показывает:
 *  • последние показания глюкозы/тренд/возраст;
 *  • список сегодня съеденного + сумму калорий;
 *  • форму ручного добавления (еда / количество / ккал) и форму «свободный текст».
 * POST на /v1/models/nutrition (ручной) и /v1/models/nutrition_text (текст).
 */
public class NutritionFragment extends Fragment {

    /**
     * Only child of the scroll view and the container render clears; it stays null until
     * onCreateView, which is why render checks it first.
     */
    private LinearLayout list;
    /**
     * Replaced only when a response contains a "latest" object, so a reply without that key leaves
     * the previous reading on screen.
     */
    private JSONObject models;     // latest (для карточки показателей)
    /**
     * Whole body of the today response; caloriesCard reads total_kcal from it and logCard reads
     * items.
     */
    private JSONObject nutrition;  // /nutrition/today

    /**
     * New instances are created on every render, so addMeal and addFreeText always read the fields
     * from the most recent render.
     */
    private EditText inItem, inAmount, inKcal, inFree;

    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        // The runnable reschedules itself after each run, so the single post in onResume starts a
        // loop every 30000 ms that only removeCallbacks in onPause ends.
        @Override public void run() { fetchAll(); timer.postDelayed(this, 30000); }
    };

    /**
     * Converts dp to pixels by truncation; for example dp(16) at density 2.75 gives 44.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView sv = new ScrollView(getContext());
        sv.setBackgroundColor(Color.parseColor("#0B0F14"));
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16);
        list.setPadding(p, p, p, dp(90));
        sv.addView(list);
        // The first render runs before any fetch, so it shows a dash for glucose, 0 kcal and the
        // empty-log message.
        render();
        return sv;
    }

    @Override public void onResume() { super.onResume(); fetchAll(); timer.post(refresh); }
    @Override public void onPause()  { super.onPause(); timer.removeCallbacks(refresh); }

    /**
     * isAdded is checked both before posting and again when the runnable executes, because the
     * fragment can detach in between; results that arrive after detach are dropped.
     */
    private void runUi(Runnable r) { if (isAdded() && getActivity() != null) getActivity().runOnUiThread(() -> { if (isAdded()) r.run(); }); }

    private void fetchAll() {
        new Thread(() -> {
            try {
                // Spaces are encoded because the key goes into the URL path; the POST bodies send
                // the key unencoded.
                String dev = QuavinorApi.deviceKey(getContext()).replace(" ", "%20");
                QuavinorApi.Response r1 = QuavinorApi.getJson("/v1/models/" + dev + "/latest", null);
                JSONObject o = new JSONObject(r1.body).optJSONObject("latest");
                if (o != null) models = o;

                QuavinorApi.Response r2 = QuavinorApi.getJson("/v1/models/" + dev + "/nutrition/today", null);
                // If either request or parse throws, the catch swallows it and render is skipped;
                // models may already hold new data that stays unshown until a later successful
                // fetch.
                nutrition = new JSONObject(r2.body);

                runUi(this::render);
            } catch (Exception ignored) {}
        }).start();
    }

    private void render() {
        if (list == null) return;
        // Every render rebuilds all cards, including the input fields; text typed but not yet
        // sent is carried over into the new fields.
        EditText[] typed = {inItem, inAmount, inKcal, inFree};
        // Card order on screen follows these addView calls.
        list.removeAllViews();
        list.addView(header("🍽️ Питание"));
        list.addView(glucoseCard());
        list.addView(caloriesCard());
        list.addView(inputCard());
        list.addView(freeTextCard());
        list.addView(logCard());
        EditText[] fresh = {inItem, inAmount, inKcal, inFree};
        // On the first render the old fields are null, so nothing is copied; afterwards each new
        // field receives the old field's text at the same index.
        for (int i = 0; i < typed.length; i++) if (typed[i] != null) fresh[i].setText(typed[i].getText());
    }

    private TextView header(String t) {
        TextView h = new TextView(getContext()); h.setText(t); h.setTextSize(22); h.setTypeface(null, Typeface.BOLD);
        h.setTextColor(Color.parseColor("#E6EDF3")); h.setPadding(0, dp(4), 0, dp(12)); return h;
    }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(getContext()); c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor("#12181F")); bg.setCornerRadius(dp(14));
        c.setBackground(bg); int p = dp(16); c.setPadding(p, dp(14), p, dp(14));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(10); c.setLayoutParams(lp);
        return c;
    }

    private TextView label(String text, String colorHex, int size) {
        TextView t = new TextView(getContext()); t.setText(text); t.setTextSize(size);
        t.setTextColor(Color.parseColor(colorHex)); return t;
    }

    private View glucoseCard() {
        LinearLayout c = card();
        c.addView(label("Глюкоза (CGM)", "#7D8B99", 13));
        // Each value is null when the key is missing, JSON null or an empty string, so the card
        // falls back to a dash when mg is absent.
        String mg = mStr("glucose_mgdl"), mmol = mStr("glucose_mmol"), trend = mStr("glucose_trend"), age = mStr("glucose_age_min");
        TextView v = new TextView(getContext()); v.setTextSize(30); v.setTypeface(null, Typeface.BOLD); v.setPadding(0, dp(4), 0, 0);
        if (mg != null) {
            v.setText(mg + " mg/dL" + (mmol != null ? "  ·  " + mmol + " ммоль" : "") + "  " + trendArrow(trend));
            double g = parse(mg);
            // Thresholds in mg/dL: 150 gets #FFD166, 65 gets #FF5470, 100 gets #00E5A0; a
            // non-numeric mg parses to 0 and lands in the below-70 colour.
            v.setTextColor(Color.parseColor(g >= 140 ? "#FFD166" : g < 70 ? "#FF5470" : "#00E5A0"));
            c.addView(v);
            if (age != null) c.addView(label(age + " мин назад", "#7D8B99", 12));
        } else { v.setText("—"); v.setTextColor(Color.parseColor("#4C5A67")); c.addView(v); }
        return c;
    }

    /**
     * Double and Single variants share one arrow; null or an unknown name yields an empty string,
     * leaving two trailing spaces in the reading.
     */
    private String trendArrow(String t) {
        if (t == null) return "";
        switch (t) {
            case "DoubleUp": case "SingleUp": return "↑";
            case "FortyFiveUp": return "↗";
            case "Flat": return "→";
            case "FortyFiveDown": return "↘";
            case "SingleDown": case "DoubleDown": return "↓";
            default: return "";
        }
    }

    private View caloriesCard() {
        LinearLayout c = card();
        c.addView(label("Калории за сегодня (съедено)", "#7D8B99", 13));
        // A missing summary or missing total_kcal counts as 0 and is drawn in the dim colour.
        int total = nutrition != null ? nutrition.optInt("total_kcal", 0) : 0;
        TextView v = new TextView(getContext()); v.setTextSize(26); v.setTypeface(null, Typeface.BOLD); v.setPadding(0, dp(4), 0, 0);
        v.setText(total + " ккал"); v.setTextColor(Color.parseColor(total > 0 ? "#00E5A0" : "#4C5A67")); c.addView(v);
        return c;
    }

    private View inputCard() {
        LinearLayout c = card();
        c.addView(label("Добавить приём пищи", "#E6EDF3", 15));
        inItem   = field("Что съели / выпили (напр. яйцо варёное)", InputType.TYPE_CLASS_TEXT);
        inAmount = field("Кол-во (напр. 150 г)", InputType.TYPE_CLASS_TEXT);
        // The keyboard restricts input to digits, but addMeal still sends the value as a JSON
        // string.
        inKcal   = field("Ккал (по желанию)", InputType.TYPE_CLASS_NUMBER);
        c.addView(inItem); c.addView(inAmount); c.addView(inKcal);

        Button b = new Button(getContext()); b.setText("Добавить"); b.setAllCaps(false); b.setTextColor(Color.parseColor("#0B0F14"));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor("#00E5A0")); bg.setCornerRadius(dp(10)); b.setBackground(bg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2); blp.topMargin = dp(10); b.setLayoutParams(blp);
        b.setOnClickListener(v -> addMeal());
        c.addView(b);
        return c;
    }

    private EditText field(String hint, int inputType) {
        EditText e = new EditText(getContext()); e.setHint(hint); e.setInputType(inputType);
        e.setTextColor(Color.parseColor("#E6EDF3")); e.setHintTextColor(Color.parseColor("#5A6875"));
        e.setTextSize(14);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#0E141B")); bg.setCornerRadius(dp(8)); bg.setStroke(dp(1), Color.parseColor("#26333F"));
        e.setBackground(bg); int p = dp(10); e.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(8); e.setLayoutParams(lp);
        return e;
    }

    private void addMeal() {
        // Only item is required; amount and kcal are left out of the body when empty instead of
        // being sent as empty strings.
        String item   = inItem   == null ? "" : inItem.getText().toString().trim();
        if (item.isEmpty()) { toast("Введите, что съели"); return; }
        String amount = inAmount == null ? "" : inAmount.getText().toString().trim();
        String kcal   = inKcal   == null ? "" : inKcal.getText().toString().trim();
        // All text is read on the UI thread before the worker starts, so the thread never touches
        // views directly.
        new Thread(() -> {
            try {
                String dev = QuavinorApi.deviceKey(getContext());
                JSONObject body = new JSONObject().put("device_key", dev).put("item", item);
                if (!amount.isEmpty()) body.put("amount", amount);
                if (!kcal.isEmpty())   body.put("kcal", kcal);
                QuavinorApi.Response r = QuavinorApi.postJson("/v1/models/nutrition", body.toString(), null);
                runUi(() -> {
                    // Fields are cleared only on 200; any other code keeps the typed text so it
                    // can be resent, and any exception, including JSON or deviceKey failures,
                    // shows the network-error toast.
                    if (r.code == 200) {
                        if (inItem != null) inItem.setText("");
                        if (inAmount != null) inAmount.setText("");
                        if (inKcal != null) inKcal.setText("");
                        // Clearing happens before fetchAll, so the following render carries over
                        // empty text.
                        toast("Добавлено ✓"); fetchAll();
                    } else toast("Ошибка отправки (HTTP " + r.code + ")");
                });
            } catch (Exception e) { runUi(() -> toast("Ошибка сети")); }
        }).start();
    }

    private View freeTextCard() {
        LinearLayout c = card();
        c.addView(label("Или опишите текстом — сервер разберёт сам", "#E6EDF3", 15));
        // The multi-line flag is combined with the text class; a minimum of two lines and top
        // gravity make the box start typing at its top edge.
        inFree = field("Напр.: 2 яйца, 100 г творога 9%, кофе без сахара", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inFree.setMinLines(2);
        inFree.setGravity(android.view.Gravity.TOP);
        c.addView(inFree);
        Button b = new Button(getContext()); b.setText("Отправить текстом"); b.setAllCaps(false); b.setTextColor(Color.parseColor("#0B0F14"));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor("#4DA3FF")); bg.setCornerRadius(dp(10)); b.setBackground(bg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2); blp.topMargin = dp(10); b.setLayoutParams(blp);
        b.setOnClickListener(v -> addFreeText());
        c.addView(b);
        return c;
    }

    private void addFreeText() {
        // Same flow as addMeal with one required field: it is cleared only on a 200 response and
        // refreshed via fetchAll.
        String txt = inFree == null ? "" : inFree.getText().toString().trim();
        if (txt.isEmpty()) { toast("Введите текст"); return; }
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("device_key", QuavinorApi.deviceKey(getContext())).put("text", txt);
                QuavinorApi.Response r = QuavinorApi.postJson("/v1/models/nutrition_text", body.toString(), null);
                runUi(() -> {
                    if (r.code == 200) {
                        if (inFree != null) inFree.setText("");
                        toast("Отправлено ✓"); fetchAll();
                    } else toast("Ошибка отправки (HTTP " + r.code + ")");
                });
            } catch (Exception e) { runUi(() -> toast("Ошибка сети")); }
        }).start();
    }

    private void toast(String s) {
        // getContext is null once detached, and the toast is then skipped.
        if (getContext() != null) Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    private View logCard() {
        LinearLayout c = card();
        c.addView(label("Сегодня", "#E6EDF3", 15));
        JSONArray arr = nutrition != null ? nutrition.optJSONArray("items") : null;
        if (arr == null || arr.length() == 0) {
            c.addView(label("Пока ничего не записано", "#7D8B99", 13));
        } else {
            for (int i = 0; i < arr.length(); i++) {
                // Entries that are not JSON objects are skipped instead of aborting the list.
                JSONObject it = arr.optJSONObject(i); if (it == null) continue;
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, dp(8), 0, dp(8));
                // qty часть: " · 150 г" или пусто, если не задан
                String qty = "";
                // isNull is true for a missing key as well as JSON null, so either case leaves qty
                // empty.
                if (!it.isNull("amount")) {
                    double a = it.optDouble("amount", 0);
                    // Whole numbers print without decimals and the unit follows after a space when
                    // present: 150.0 with unit "г" becomes " · 150 г", while 2.5 without a unit
                    // becomes " · 2.5".
                    qty = " · " + (a == Math.floor(a) ? String.valueOf((int) a) : String.valueOf(a))
                            + (it.optString("unit", "").isEmpty() ? "" : " " + it.optString("unit"));
                }
                TextView left = new TextView(getContext());
                left.setText(it.optString("time") + "  " + it.optString("item") + qty);
                left.setTextSize(14); left.setTextColor(Color.parseColor("#E6EDF3"));
                // Width 0 with weight 1 lets the description take the remaining width, pushing the
                // kcal text to the right edge.
                left.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(left);
                TextView kc = new TextView(getContext());
                // optInt truncates fractional calories; a missing or null kcal shows nothing.
                kc.setText(it.isNull("kcal") ? "" : it.optInt("kcal") + " ккал");
                kc.setTextSize(13); kc.setTextColor(Color.parseColor("#7D8B99"));
                row.addView(kc);
                c.addView(row);
            }
        }
        return c;
    }

    private String mStr(String key) {
        // has and isNull are both checked so JSON null is never turned into a text value by
        // optString.
        if (models == null || !models.has(key) || models.isNull(key)) return null;
        String v = models.optString(key, null);
        return (v == null || v.isEmpty()) ? null : v;
    }

    /**
     * Returns 0 for unparsable input, which glucoseCard then treats as below 70.
     */
    private double parse(String s) { try { return Double.parseDouble(s); } catch (Exception e) { return 0; } }
}
