package com.zallelin.test2025.quavinor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hồ sơ người dùng: lưu cục bộ + đồng bộ lên server. Singleton. */
public final class UserProfile {
    /**
     * Created once by init; get returns null until init has been called.
     */
    private static UserProfile I;
    private final Context app;
    private final SharedPreferences prefs;

    public String name = "Me";
    public int gender = 1;        // 1 = nam
    public int age = 16;
    public int height = 170;      // cm
    public double weight = 60;    // kg
    public int birthdayMonth = 1;
    public int birthdayDay = 1;
    public int stepGoal = 8000;
    public String savedBandMac = "";
    public String savedBandName = "";
    public boolean onboarded = false;

    /** Tổng bước cộng dồn (không reset theo ngày). */
    public long lifetimeSteps = 0;
    public long lastRawSteps = 0;
    public long todayBaseLifetime = 0;
    public String todayBaseKey = "";

    public int bestDay = 0;
    /** Also written by the server pull's thread, hence the concurrent collections. */
    public Map<String, Integer> stepHistory = new ConcurrentHashMap<>();
    public List<String> earnedBadges = new CopyOnWriteArrayList<>();

    private long lastPushMs = 0;
    private volatile boolean pushQueued = false;

    private UserProfile(Context c) {
        app = c.getApplicationContext();
        prefs = app.getSharedPreferences("quavinor_profile", Context.MODE_PRIVATE);
        load();
    }

    public static void init(Context c) { if (I == null) I = new UserProfile(c); }
    public static UserProfile get() { return I; }

    /** Tiền tố khoá theo tài khoản (email viết thường, hoặc "guest" khi chưa đăng nhập). */
    private String userScope() {
        String e = QuavinorApi.email(app);
        return (e == null || e.isEmpty()) ? "guest" : e.toLowerCase();
    }
    /**
     * Keys are scoped per account, e.g. "guest__age". The prefix is evaluated on every call, so
     * reads and writes follow the current login.
     */
    private String k(String name) { return userScope() + "__" + name; }

    /** Đọc local ngay, rồi kéo dữ liệu mới nhất từ server. */
    public void load() {
        name       = prefs.getString(k("name"), "Me");
        gender     = prefs.getInt(k("gender"), 1);
        age        = prefs.getInt(k("age"), 16);
        height     = prefs.getInt(k("height"), 170);
        // Weight may have been stored as an int. SharedPreferences then throws ClassCastException,
        // so it is read as an int instead.
        try { weight = prefs.getFloat(k("weight"), 60f); } catch (ClassCastException e) { weight = prefs.getInt(k("weight"), 60); }
        birthdayMonth = prefs.getInt(k("bMonth"), 1);
        birthdayDay   = prefs.getInt(k("bDay"), 1);
        stepGoal   = prefs.getInt(k("stepGoal"), 8000);
        // Vòng lưu dưới khoá chung (không theo tài khoản); nếu chưa có thì
        // chuyển từ khoá cũ theo tài khoản sang khoá chung.
        savedBandMac  = prefs.getString("bandMac", "");
        savedBandName = prefs.getString("bandName", "");
        if (savedBandMac.isEmpty()) {
            String legacyMac = prefs.getString(k("bandMac"), "");
            if (!legacyMac.isEmpty()) {
                savedBandMac  = legacyMac;
                savedBandName = prefs.getString(k("bandName"), "");
                prefs.edit().putString("bandMac", savedBandMac)
                        .putString("bandName", savedBandName).apply();
            }
        }
        onboarded  = prefs.getBoolean(k("onboarded"), false);
        lifetimeSteps     = prefs.getLong(k("lifetimeSteps"), 0);
        lastRawSteps      = prefs.getLong(k("lastRawSteps"), 0);
        todayBaseLifetime = prefs.getLong(k("todayBaseLife"), 0);
        todayBaseKey      = prefs.getString(k("todayBaseKey"), "");
        bestDay    = prefs.getInt(k("bestDay"), 0);
        stepHistory= jsonToIntMap(prefs.getString(k("stepHistory"), "{}"));
        strainBaseLifetime = prefs.getLong(k("strainBaseLife"), 0);
        strainBaseCal      = prefs.getInt(k("strainBaseCal"), 0);
        strainDayKey       = prefs.getString(k("strainDayKey"), "");
        earnedBadges = new CopyOnWriteArrayList<>();
        // Splitting an empty string yields one empty id, which is filtered out.
        for (String id : prefs.getString(k("earnedBadges"), "").split(",")) if (!id.isEmpty()) earnedBadges.add(id);
        // The pull is asynchronous, so callers see only local values when load returns.
        pullFromServer();
    }

    public void save() {
        saveLocal();
        pushToServer();
    }

    private void saveLocal() {
        StringBuilder sb = new StringBuilder();
        // Badge ids are stored comma-joined, so an id must not contain a comma to survive reload.
        for (String id : earnedBadges) { if (sb.length()>0) sb.append(','); sb.append(id); }
        prefs.edit()
            .putString(k("name"), name).putInt(k("gender"), gender).putInt(k("age"), age)
            .putInt(k("height"), height).putFloat(k("weight"), (float) weight)
            .putInt(k("bMonth"), birthdayMonth).putInt(k("bDay"), birthdayDay)
            .putInt(k("stepGoal"), stepGoal)
            .putString("bandMac", savedBandMac).putString("bandName", savedBandName)
            .putBoolean(k("onboarded"), onboarded)
            .putLong(k("lifetimeSteps"), lifetimeSteps).putInt(k("bestDay"), bestDay)
            .putLong(k("lastRawSteps"), lastRawSteps).putLong(k("todayBaseLife"), todayBaseLifetime)
            .putString(k("todayBaseKey"), todayBaseKey)
            .putString(k("stepHistory"), intMapToJson(stepHistory))
            .putLong(k("strainBaseLife"), strainBaseLifetime).putInt(k("strainBaseCal"), strainBaseCal)
            .putString(k("strainDayKey"), strainDayKey)
            .putString(k("earnedBadges"), sb.toString())
            .apply();
    }

    public static String dayKey(Date d) {
        // Locale.US keeps the digits ASCII, so keys match across device locales. The date uses the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
    }

    /** Số bước trong "hôm nay": khi sang ngày mới, đặt lại mốc bằng tổng cộng dồn hiện tại. */
    public int todaySteps() {
        String today = dayKey(new Date());
        // The first call on a new day snapshots the lifetime total, so today starts from 0.
        if (!today.equals(todayBaseKey)) {
            todayBaseKey = today;
            todayBaseLifetime = lifetimeSteps;
            saveLocal();
        }
        return (int) Math.max(0, lifetimeSteps - todayBaseLifetime);
    }

    /** Mốc đầu ngày cho bước và calo: đặt lại khi sang ngày mới, dùng để trừ ra số của hôm nay. */
    public long strainBaseLifetime = 0;
    public int strainBaseCal = 0;
    public String strainDayKey = "";

    /** Gọi mỗi lần đọc calo: khi sang ngày mới thì đặt lại mốc. */
    public void rollStrainDay(int currentTotalCal) {
        String t = dayKey(new Date());
        if (!t.equals(strainDayKey)) {
            strainDayKey = t;
            strainBaseLifetime = lifetimeSteps;
            strainBaseCal = currentTotalCal;
            saveLocal();
        }
    }

    /** Bước hôm nay tính từ mốc đầu ngày. */
    public int strainSteps() { return (int) Math.max(0, lifetimeSteps - strainBaseLifetime); }

    /** Calo "chỉ-hôm-nay" = tổng calo vòng − calo lúc sang ngày. */
    public int strainCalories(int currentTotalCal) {
        // For example, a total of 900 with a base of 350 gives 550. A band total below the base
        // gives 0.
        return Math.max(0, currentTotalCal - strainBaseCal);
    }

    /** BMR, Mifflin–St Jeor (kcal/ngày). 0 nếu chưa đủ thông tin. */
    public double bmr() {
        if (age <= 0 || height <= 0 || weight <= 0) return 0;
        // For example, male, 60 kg, 170 cm, age 16: 600 + 1062.5 - 80 + 5 = 1587.5.
        return 10.0 * weight + 6.25 * height - 5.0 * age + (gender == 1 ? 5 : -161);
    }

    /** Calo đã tiêu "hôm nay" = BMR theo phần ngày trôi qua + calo vận động đã đếm. */
    public int totalCaloriesToday(int activeKcal) {
        double b = bmr();
        if (b <= 0) return activeKcal;
        Calendar c = Calendar.getInstance();
        // At 12:00:00 the fraction is 0.5, so 1587.5 * 0.5 + 200 active rounds to 994.
        double frac = (c.get(Calendar.HOUR_OF_DAY) * 3600.0 + c.get(Calendar.MINUTE) * 60.0
                + c.get(Calendar.SECOND)) / 86400.0;
        return (int) Math.round(b * frac + activeKcal);
    }

    /** Nhận số bước thô từ vòng — mỗi lần chỉ cộng phần CHÊNH so với lần đọc trước vào tổng cộng dồn. */
    public void recordSteps(int totalSteps) {
        // Out-of-range readings are ignored entirely, and lastRawSteps keeps its old value.
        if (totalSteps < 0 || totalSteps >= 200000) return;
        // Lifetime grows only by forward deltas under 50000. The first reading (lastRawSteps 0)
        // only sets the baseline. A drop, such as a band reset, adds nothing and rebases: 1200
        // then 1500 adds 300, and 1500 then 30 adds 0, with the next delta counted from 30.
        if (lastRawSteps > 0 && totalSteps > lastRawSteps && totalSteps - lastRawSteps < 50000) {
            lifetimeSteps += totalSteps - lastRawSteps;
        }
        lastRawSteps = totalSteps;
        String today = dayKey(new Date());
        // History stores the highest raw band total seen that day, not the lifetime delta.
        int prev = stepHistory.get(today) == null ? 0 : stepHistory.get(today);
        if (totalSteps > prev) {
            stepHistory.put(today, totalSteps);
            if (totalSteps > bestDay) bestDay = totalSteps;
            // Badges and the server push run only when the day's maximum rises. The push is
            // throttled, so a rise may reach the server up to 5 s later.
            BadgeEngine.get().evaluate(this);
            save();
        } else if (totalSteps < prev && totalSteps < 50) {
            // Vòng vừa reset về gần 0: ghi lại số mới cho hôm nay, chỉ lưu cục bộ.
            stepHistory.put(today, totalSteps);
            saveLocal();
        }
    }

    /** Chuỗi ngày liên tiếp đạt mục tiêu (tính lùi từ hôm nay). */
    public int streak() {
        int n = 0;
        Calendar c = Calendar.getInstance();
        String today = dayKey(new Date());
        // Looks back at most 400 days. Today not yet reaching the goal does not end the streak,
        // but any earlier day below the goal does. For example, today 3000 with the previous two
        // days at goal gives 2.
        for (int i = 0; i < 400; i++) {
            String k = dayKey(c.getTime());
            Integer v = stepHistory.get(k);
            if (v != null && v >= stepGoal) n++;
            else if (!k.equals(today)) break;
            c.add(Calendar.DAY_OF_YEAR, -1);
        }
        return n;
    }

    public boolean isBirthdayToday() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1.
        return (c.get(Calendar.MONTH) + 1) == birthdayMonth && c.get(Calendar.DAY_OF_MONTH) == birthdayDay;
    }

    // ── Đồng bộ server ──────────────────────────────────────────────
    private void pushToServer() {
        String tok = QuavinorApi.token(app);
        if (tok == null || tok.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Pushes within 5 s of the last one are held back: one push goes out when the 5 s are up,
        // with the values of that moment. The local save has already happened.
        if (now - lastPushMs < 5000) { // throttle
            if (!pushQueued) {
                pushQueued = true;
                new Handler(Looper.getMainLooper()).postDelayed(() -> { pushQueued = false; lastPushMs = 0; pushToServer(); },
                        5000 - (now - lastPushMs));
            }
            return;
        }
        lastPushMs = now;
        // Network work runs off the calling thread, and any failure is silently ignored.
        new Thread(() -> {
            try {
                JSONObject p = new JSONObject()
                    .put("name", name).put("gender", gender).put("age", age)
                    .put("height", height).put("weight", weight)
                    .put("bMonth", birthdayMonth).put("bDay", birthdayDay)
                    .put("stepGoal", stepGoal)
                    .put("stepHistory", new JSONObject(intMapToJson(stepHistory)))
                    .put("earnedBadges", new JSONArray(earnedBadges))
                    .put("lifetimeSteps", lifetimeSteps).put("bestDay", bestDay)
                    .put("onboarded", onboarded)
                    .put("bandName", savedBandName);
                QuavinorApi.postJson("/api/profile", p.toString(), tok);
            } catch (Exception ignored) {}
        }).start();
    }

    public void pullFromServer() {
        String tok = QuavinorApi.token(app);
        if (tok == null || tok.isEmpty()) return;
        new Thread(() -> {
            try {
                QuavinorApi.Response r = QuavinorApi.getJson("/api/profile", tok);
                if (r.code != 200) return;
                JSONObject p = new JSONObject(r.body).optJSONObject("profile");
                if (p == null) return;
                name = p.optString("name", name);
                gender = p.optInt("gender", gender);
                age = p.optInt("age", age);
                height = p.optInt("height", height);
                weight = p.optDouble("weight", weight);
                birthdayMonth = p.optInt("bMonth", birthdayMonth);
                birthdayDay = p.optInt("bDay", birthdayDay);
                stepGoal = p.optInt("stepGoal", stepGoal);
                // onboarded chỉ được bật từ server, không bị tắt.
                if (p.optBoolean("onboarded", false)) onboarded = true;
                savedBandName = p.optString("bandName", savedBandName);
                // Takes the larger of the local and server values, so a pull never lowers the
                // lifetime total.
                lifetimeSteps = Math.max(lifetimeSteps, p.optLong("lifetimeSteps", lifetimeSteps));
                bestDay = p.optInt("bestDay", bestDay);
                JSONObject sh = p.optJSONObject("stepHistory");
                if (sh != null) {
                    // Số của từng ngày trên server ghi đè số local cùng ngày.
                    Iterator<String> it = sh.keys();
                    while (it.hasNext()) { String kd = it.next(); stepHistory.put(kd, sh.optInt(kd)); }
                }
                JSONArray eb = p.optJSONArray("earnedBadges");
                if (eb != null) for (int i = 0; i < eb.length(); i++) {
                    String id = eb.optString(i);
                    // Merges as a union: local badges are never removed, and duplicates are
                    // skipped.
                    if (!earnedBadges.contains(id)) earnedBadges.add(id);
                }
                // Merged values are only saved locally, not pushed back.
                saveLocal();
            } catch (Exception ignored) {}
        }).start();
    }

    // ── Helpers JSON ────────────────────────────────────────────────
    private static Map<String, Integer> jsonToIntMap(String s) {
        Map<String, Integer> m = new ConcurrentHashMap<>();
        try {
            JSONObject o = new JSONObject(s);
            Iterator<String> it = o.keys();
            while (it.hasNext()) { String k = it.next(); m.put(k, o.optInt(k)); }
        } catch (Exception ignored) {}
        return m;
    }
    private static String intMapToJson(Map<String, Integer> m) {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Integer> e : m.entrySet()) o.put(e.getKey(), e.getValue());
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }
}
