/*
 * Decides which achievement badges a user profile has earned, and notifies one listener about a
 * newly earned badge. CATALOG is a fixed, static list of badge definitions, and badge() looks one
 * up by id. evaluate checks a profile's steps, goal, streak, lifetime total, birthday and the
 * current clock against fixed thresholds. It adds each newly met id to the profile's earnedBadges
 * list. awardHRLogged and awardCalories add single badges outside evaluate and save the profile at
 * once. Only the first new id of a call is celebrated, and that happens on the main thread.
 */
package com.zallelin.test2025.quavinor;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class BadgeEngine {

    public static final class Badge {
        /**
         * Immutable badge definition; color is an ARGB int parsed once when the catalog is built.
         */
        public final String id, title, detail, emoji; public final int color;
        Badge(String i, String t, String d, String e, int c) { id=i; title=t; detail=d; emoji=e; color=c; }
    }

    /**
     * List order is display data only; which badge gets celebrated depends on the check order in
     * evaluate, not on this list.
     */
    public static final List<Badge> CATALOG = new ArrayList<>();
    static {
        CATALOG.add(new Badge("streak3", "On Fire", "3-day goal streak", "🔥", parseHexColor("#FF9F43")));
        CATALOG.add(new Badge("streak7", "Unstoppable", "7-day goal streak", "🔥", parseHexColor("#FF5470")));
        CATALOG.add(new Badge("streak30", "Machine", "30-day goal streak", "⚡", parseHexColor("#FFD166")));
        CATALOG.add(new Badge("streak100", "Legend", "100-day goal streak", "👑", parseHexColor("#FFD166")));
        CATALOG.add(new Badge("over150", "Extra Mile", "150% of your goal", "🏃", parseHexColor("#00E5A0")));
        CATALOG.add(new Badge("over200", "Beast Mode", "200% of your goal", "🐇", parseHexColor("#4DE1C1")));
        CATALOG.add(new Badge("over300", "Absolute Unit", "300% of your goal", "🏆", parseHexColor("#FF9F43")));
        CATALOG.add(new Badge("birthday", "Birthday Steps", "Hit goal on your birthday 🎂", "🎂", parseHexColor("#FF7BAE")));
        CATALOG.add(new Badge("earlybird", "Early Bird", "Goal before noon", "🌅", parseHexColor("#FFD166")));
        CATALOG.add(new Badge("comeback", "Comeback Kid", "Goal after a break", "↩️", parseHexColor("#4DA3FF")));
        CATALOG.add(new Badge("tenk", "10K Club", "10,000 steps in a day", "🔟", parseHexColor("#7B8CFF")));
        CATALOG.add(new Badge("first", "First Steps", "Your very first goal", "⭐", parseHexColor("#35C4B5")));
        CATALOG.add(new Badge("lifetime100k", "Centurion", "100,000 lifetime steps", "♾️", parseHexColor("#B07BFF")));
        CATALOG.add(new Badge("hrlogged", "Heartbeat Hero", "Logged your heart rate", "❤️", parseHexColor("#FF5470")));
        CATALOG.add(new Badge("streak14", "Two Weeks", "14-day goal streak", "✅", parseHexColor("#00E5A0")));
        CATALOG.add(new Badge("streak365", "Year One", "365-day streak!", "🎖️", parseHexColor("#FFD166")));
        CATALOG.add(new Badge("fivek", "Warming Up", "5,000 steps in a day", "5️⃣", parseHexColor("#4DA3FF")));
        CATALOG.add(new Badge("fifteenk", "Road Runner", "15,000 steps in a day", "🏃‍♂️", parseHexColor("#4DE1C1")));
        CATALOG.add(new Badge("twentyk", "Iron Legs", "20,000 steps in a day", "🛡️", parseHexColor("#FF9F43")));
        CATALOG.add(new Badge("lifetime500k", "Half Million", "500,000 lifetime steps", "✨", parseHexColor("#B07BFF")));
        CATALOG.add(new Badge("lifetime1m", "Millionaire", "1,000,000 lifetime steps", "💎", parseHexColor("#53DDF2")));
        CATALOG.add(new Badge("nightowl", "Night Owl", "Goal hit after 9pm", "🌙", parseHexColor("#7B8CFF")));
        CATALOG.add(new Badge("weekend", "Weekend Warrior", "Goal on a weekend", "📅", parseHexColor("#35C4B5")));
        CATALOG.add(new Badge("perfectweek", "Perfect Week", "Goal every day for a week", "🏅", parseHexColor("#00E5A0")));
        CATALOG.add(new Badge("cal500", "Calorie Crusher", "Burned 500 kcal in a day", "🔥", parseHexColor("#FF5470")));
        CATALOG.add(new Badge("loyal", "Day One", "Started your journey", "🚩", parseHexColor("#4DA3FF")));
    }

    public static Badge badge(String id) {
        // Linear scan by id; returns null for an unknown id, which celebrateFirst checks for.
        for (Badge b : CATALOG) if (b.id.equals(id)) return b;
        return null;
    }

    private static final BadgeEngine INSTANCE = new BadgeEngine();
    public static BadgeEngine get() { return INSTANCE; }

    public interface CelebrationListener { void onBadgeEarned(Badge badge); }
    private CelebrationListener listener;
    public void setCelebrationListener(CelebrationListener l) { listener = l; }

    public void evaluate(UserProfile p) {
        List<String> newlyEarned = new ArrayList<>();
        int today = p.todaySteps();
        // The goal is clamped to at least 1 so the ratio below never divides by zero. A goal of 0
        // behaves as a goal of 1.
        int goal = Math.max(p.stepGoal, 1);
        // Ratio of today's steps to the goal. For example, 7500 steps with a goal of 5000 gives
        // 1.5, which earns over150 but not over200.
        double pct = (double) today / goal;
        int streak = p.streak();

        // The order of these checks decides which badge is celebrated. On a first goal day with
        // 6000 of 5000 steps, the new list starts with "first", so "first" is shown rather than
        // "fivek" or "loyal".
        if (today >= goal) award(p, "first", newlyEarned);
        if (streak >= 3) award(p, "streak3", newlyEarned);
        if (streak >= 7) award(p, "streak7", newlyEarned);
        if (streak >= 30) award(p, "streak30", newlyEarned);
        if (streak >= 100) award(p, "streak100", newlyEarned);
        if (pct >= 1.5) award(p, "over150", newlyEarned);
        if (pct >= 2.0) award(p, "over200", newlyEarned);
        if (pct >= 3.0) award(p, "over300", newlyEarned);
        if (today >= 5000) award(p, "fivek", newlyEarned);
        if (today >= 10000) award(p, "tenk", newlyEarned);
        if (today >= 15000) award(p, "fifteenk", newlyEarned);
        if (today >= 20000) award(p, "twentyk", newlyEarned);
        if (p.lifetimeSteps >= 100000) award(p, "lifetime100k", newlyEarned);
        if (p.lifetimeSteps >= 500000) award(p, "lifetime500k", newlyEarned);
        if (p.lifetimeSteps >= 1000000) award(p, "lifetime1m", newlyEarned);
        if (streak >= 14) award(p, "streak14", newlyEarned);
        if (streak >= 365) award(p, "streak365", newlyEarned);
        // perfectweek uses the same streak test as streak7, so both are earned together.
        if (streak >= 7) award(p, "perfectweek", newlyEarned);
        if (today >= goal && p.isBirthdayToday()) award(p, "birthday", newlyEarned);

        // Hour and weekday come from the device clock at evaluation time, not from when the goal
        // was reached. A goal hit in the morning but evaluated at 21:00 counts as nightowl.
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        if (today >= goal && hour < 12) award(p, "earlybird", newlyEarned);
        if (today >= goal && hour >= 21) award(p, "nightowl", newlyEarned);
        if (today >= goal && (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY)) award(p, "weekend", newlyEarned);

        // Added on every call, so the first evaluate always earns "loyal". It is celebrated only
        // if no earlier check produced a new badge.
        award(p, "loyal", newlyEarned);
        // evaluate only adds ids to p.earnedBadges and does not call p.save() itself, unlike the
        // two award methods below.
        celebrateFirst(newlyEarned);
    }

    /**
     * Awarded outside evaluate(), and saved and celebrated immediately when new.
     */
    public void awardHRLogged(UserProfile p) {
        if (!p.earnedBadges.contains("hrlogged")) {
            p.earnedBadges.add("hrlogged");
            p.save();
            List<String> l = new ArrayList<>(); l.add("hrlogged"); celebrateFirst(l);
        }
    }

    public void awardCalories(UserProfile p, int cal) {
        // Both the 500 kcal threshold and the not-yet-earned check must pass, so repeat calls
        // never add or celebrate the badge twice.
        if (cal >= 500 && !p.earnedBadges.contains("cal500")) {
            p.earnedBadges.add("cal500");
            p.save();
            List<String> l = new ArrayList<>(); l.add("cal500"); celebrateFirst(l);
        }
    }

    private void award(UserProfile p, String id, List<String> newly) {
        // The contains check makes awarding idempotent; only ids not already held reach the newly
        // list.
        if (!p.earnedBadges.contains(id)) {
            p.earnedBadges.add(id);
            newly.add(id);
        }
    }

    private void celebrateFirst(List<String> newly) {
        // Only the first new id is celebrated; the others stay recorded without a notification.
        if (newly.isEmpty() || listener == null) return;
        Badge b = badge(newly.get(0));
        if (b == null) return;
        // Posting to the main looper runs the callback on the UI thread. The field is read again
        // when the callback runs, so a listener cleared in the meantime is not called.
        new Handler(Looper.getMainLooper()).post(() -> {
            CelebrationListener listener = this.listener;
            if (listener != null) listener.onBadgeEarned(b);
        });
    }

    private static int parseHexColor(String hex) { return Color.parseColor(hex); }
}
