/*
 * Exercises UserProfile step counting and BadgeEngine awards directly, without a band: raw band
 * totals go into recordSteps, which keeps a lifetime sum of forward deltas, a per-day maximum and
 * a goal streak, and awards badges whose first new one reaches the celebration listener. The last
 * test syncs the profile with the test server, checking that a push follows a new day maximum and
 * that a pull merges server data without lowering lifetime steps.
 */
package com.zallelin.test2025.quavinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallelin.test2025.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class StepsBadgesTest extends AppTestBase {

    /**
     * Day key for the date back days before today, in UserProfile's own format.
     */
    private static String day(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -back);
        return UserProfile.dayKey(c.getTime());
    }

    @After
    public void noListener() { BadgeEngine.get().setCelebrationListener(null); }

    @Test
    public void recordStepsCountsForwardDeltasAndKeepsTheDayMaximum() {
        UserProfile p = UserProfile.get();
        p.recordSteps(1200);                          // first reading: baseline only
        assertEquals(0, p.lifetimeSteps);
        assertEquals(1200, (int) p.stepHistory.get(day(0)));
        p.recordSteps(1500);
        // Lifetime grows by the forward delta, 1500 - 1200 = 300.
        assertEquals(300, p.lifetimeSteps);
        p.recordSteps(-1);
        p.recordSteps(200_000);                       // out of range: ignored
        // Neither -1 nor 200000 replaced the last raw reading.
        assertEquals(1500, p.lastRawSteps);
        p.recordSteps(30);                            // band reset: rebase, the day restarts near zero
        assertEquals(300, p.lifetimeSteps);
        assertEquals(30, (int) p.stepHistory.get(day(0)));
        p.recordSteps(130);
        // 130 - 30 adds 100, so lifetime is 400.
        assertEquals(400, p.lifetimeSteps);
        p.recordSteps(60_130);                        // a jump of 50000 or more is not counted
        assertEquals(400, p.lifetimeSteps);
        // The jumped reading still becomes the last raw value and the best day; only lifetime
        // skips it.
        assertEquals(60_130, p.bestDay);
        p.load();                                     // all of it was saved
        assertEquals(400, p.lifetimeSteps);
        assertEquals(60_130, p.lastRawSteps);
        assertEquals(60_130, (int) p.stepHistory.get(day(0)));
        p.recordSteps(1000);                          // a drop far from zero keeps the day's maximum
        assertEquals(60_130, (int) p.stepHistory.get(day(0)));

        p.todayBaseKey = day(1);                      // the first reading on a new day
        // Moving the base key to yesterday makes today's count 0 until a reading arrives.
        assertEquals(0, p.todaySteps());
        p.recordSteps(1100);
        // 1100 against the last raw 1000 gives 100 today.
        assertEquals(100, p.todaySteps());

        p.stepGoal = 1000;
        p.stepHistory.clear();
        p.stepHistory.put(day(0), 500);               // today not reached yet does not break it
        p.stepHistory.put(day(1), 1000);
        p.stepHistory.put(day(2), 1200);
        p.stepHistory.put(day(3), 999);
        p.stepHistory.put(day(4), 5000);
        // Goal 1000: today's 500 is skipped, yesterday's 1000 and the 1200 before it count, and
        // 999 ends the run, so the 5000 further back is not reached.
        assertEquals(2, p.streak());
        p.stepHistory.put(day(0), 1000);
        // Once today meets the goal it counts too, giving 3.
        assertEquals(3, p.streak());
    }

    @Test
    public void badgesAreAwardedOnceAndTheFirstNewOneIsCelebrated() {
        List<String> shown = new ArrayList<>();
        BadgeEngine.get().setCelebrationListener(b -> shown.add(b.id));
        UserProfile p = UserProfile.get();
        p.stepGoal = 1000;
        // Two past days at goal, so a goal day today makes three in a row.
        p.stepHistory.put(day(1), 1000);
        p.stepHistory.put(day(2), 1000);
        p.recordSteps(100);                           // nothing else new: "loyal"
        p.recordSteps(1300);                          // 1200 today: "first" before "streak3"
        idle();
        // Only the first new badge of each call is celebrated: loyal from the first call, first
        // from the second, while streak3 is awarded silently.
        assertEquals(Arrays.asList("loyal", "first"), shown);
        assertTrue(p.earnedBadges.containsAll(Arrays.asList("first", "streak3", "loyal")));
        assertFalse(p.earnedBadges.contains("over150"));
        p.recordSteps(1400);
        // 499 kcal is below the 500 needed for cal500.
        BadgeEngine.get().awardCalories(p, 499);
        BadgeEngine.get().awardHRLogged(p);
        // The repeated award adds neither a second entry nor a second celebration.
        BadgeEngine.get().awardHRLogged(p);
        idle();
        assertEquals(Arrays.asList("loyal", "first", "hrlogged"), shown);
        assertEquals(1, Collections.frequency(p.earnedBadges, "first"));
        assertFalse(p.earnedBadges.contains("cal500"));
    }

    /**
     * Reads the profile object from the server's /api/profile answer for this token, turning
     * checked errors into runtime ones for use inside lambdas.
     */
    private static JSONObject serverProfile(String token) {
        try {
            return new JSONObject(QuavinorApi.getJson("/api/profile", token).body).getJSONObject("profile");
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void profileIsPushedOnANewDayMaximumAndPulledWithoutLoweringLifetime() throws Exception {
        // A unique address per run, so registration does not clash with one from an earlier run.
        String email = "walker" + System.nanoTime() + "@q.test";
        JSONObject reg = new JSONObject(QuavinorApi.postJson("/auth/register", new JSONObject()
                .put("email", email).put("password", "pw").put("display_name", "Walker").toString(), null).body);
        String token = reg.getString("token");
        QuavinorApi.postJson("/api/profile", new JSONObject().put("name", "Walker").toString(), token);
        signIn(email, token, reg.getString("device_key"));
        UserProfile p = UserProfile.get();
        await(() -> "Walker".equals(p.name));        // pulled on load
        p.recordSteps(1000);
        await(() -> {
            JSONObject h = serverProfile(token).optJSONObject("stepHistory");
            return h != null && h.optInt(day(0)) == 1000;
        });
        assertTrue(serverProfile(token).getJSONArray("earnedBadges").toString().contains("loyal"));
        p.name = "Runner";                            // an edit saved right after that push
        p.save();
        // The 5 s step lets the save made right after the previous push reach the server as well.
        later(5000);
        await(() -> serverProfile(token).optString("name").equals("Runner"));

        p.lifetimeSteps = 300;
        // The server now holds a lower lifetime, an extra old day, a higher count for today and a
        // different badge list.
        QuavinorApi.postJson("/api/profile", new JSONObject().put("name", "Walker").put("stepGoal", 7000)
                .put("lifetimeSteps", 5).put("onboarded", true)
                .put("stepHistory", new JSONObject().put("2020-01-01", 9000).put(day(0), 1200))
                .put("earnedBadges", new org.json.JSONArray().put("tenk")).toString(), token);
        p.pullFromServer();
        await(() -> p.earnedBadges.contains("tenk"));
        assertEquals(7000, p.stepGoal);
        // Lifetime stays 300: the server's lower 5 is not taken.
        assertEquals(300, p.lifetimeSteps);
        assertTrue(p.onboarded);
        assertEquals(9000, (int) p.stepHistory.get("2020-01-01"));
        // Today's entry takes the server's 1200 over the local 1000.
        assertEquals(1200, (int) p.stepHistory.get(day(0)));
        // Badges are joined: the server's tenk is added and the local loyal kept.
        assertTrue(p.earnedBadges.contains("loyal"));
    }
}
