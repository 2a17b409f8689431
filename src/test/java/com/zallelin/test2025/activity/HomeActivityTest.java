/*
 * Tests HomeActivity, which is started with a tab extra and shows one fragment per tab. It also
 * covers the bottom bar, the Today fragment's band card and tiles, and the badge-celebration
 * dialogs. home and shown are package-static so ProfileFragmentTest can reuse them to open tab 4.
 * A bar tap does not swap the fragment in place: it starts HomeActivity with CLEAR_TOP and
 * SINGLE_TOP, and the test feeds that intent back through newIntent to see the fragment change.
 */
package com.zallelin.test2025.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.zallelin.test2025.quavinor.BadgeEngine;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.UserProfile;
import com.zallelin.test2025.quavinor.fragments.CosmosFragment;
import com.zallelin.test2025.quavinor.fragments.HeartFragment;
import com.zallelin.test2025.quavinor.fragments.NutritionFragment;
import com.zallelin.test2025.quavinor.fragments.ProfileFragment;
import com.zallelin.test2025.quavinor.fragments.TodayFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import band.BandStub;

/** Job 5: Home, its five tabs, the bottom bar, the Today screen and badge celebrations. */
public class HomeActivityTest extends UiBase {

    /**
     * Puts the tab index in the tab extra and runs the activity through setup to the resumed
     * state.
     */
    static ActivityController<HomeActivity> home(int tab) {
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(app(), HomeActivity.class).putExtra("tab", tab)).setup();
    }

    static Fragment shown(HomeActivity a) {
        List<Fragment> f = a.getSupportFragmentManager().getFragments();
        // Exactly one fragment must be attached; a tab switch that added a fragment without
        // replacing the old one would fail here.
        assertEquals(1, f.size());
        return f.get(0);
    }

    /** The bottom bar's tab i on a screen wrapped by BottomNav. */
    private static View barTab(android.app.Activity a, int i) {
        // Relies on the content root's first child holding the screen at index 0 and the bar at
        // index 1, with one bar child per tab in tab order.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) root.getChildAt(1)).getChildAt(i);
    }

    @Test
    public void eachTabShowsItsFragment() {
        signIn("home@mail.ru", "tok-offline", "dk-home");
        Class<?>[] expected = {TodayFragment.class, HeartFragment.class, NutritionFragment.class,
                CosmosFragment.class, ProfileFragment.class};
        // Tabs 0 to 4 map in order to Today, Heart, Nutrition, Cosmos and Profile.
        for (int tab = 0; tab < 5; tab++) assertSame(expected[tab], shown(home(tab).get()).getClass());
    }

    @Test
    public void theBarSwitchesTabsInHomeAndClosesOtherScreens() {
        ActivityController<HomeActivity> c = home(0);
        barTab(c.get(), 1).performClick();
        Intent it = started();
        assertEquals(HomeActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(1, it.getIntExtra("tab", -1));
        // Both flags are masked out of the intent's flags, so any other flags on it do not break
        // the comparison.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, it.getFlags() & flags);
        // Home itself stays alive, unlike the other screens, which finish.
        assertFalse(c.get().isFinishing());
        // Robolectric does not deliver the started intent itself; newIntent hands it to the
        // running instance, and idle lets the fragment transaction run.
        c.newIntent(it);
        idle();
        assertSame(HeartFragment.class, shown(c.get()).getClass());

        // From another screen that has the bar, a bar tap starts Home on that tab and finishes the
        // screen.
        StatDetailActivity d = Robolectric.buildActivity(StatDetailActivity.class).setup().get();
        barTab(d, 4).performClick();
        it = started();
        assertEquals(HomeActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(4, it.getIntExtra("tab", -1));
        assertTrue(d.isFinishing());
    }

    @Test
    public void todayShowsTheLinkAndTheBandsValuesAndOpensDetails() {
        View v = shown(home(0).get()).getView();
        // Before a band is linked, the status line joins Band's status text with the not-connected
        // marker.
        assertNotNull(find(v, Band.get().statusText + "  ·  ⚪ не подключён"));
        tap(v, "⌚ БРАСЛЕТ");
        assertEquals(ConnectActivity.class.getName(), startedName());

        // linkedBand grants Bluetooth and connects; idle lets the card redraw with the band's
        // name.
        BandStub band = linkedBand();
        idle();
        assertNotNull(find(v, "Подключено: Q-Band  ·  🟢 на связи"));
        tap(v, "⌚ БРАСЛЕТ");
        // started() pops the next recorded start, so null means this tap started nothing.
        assertNull(started());   // linked and on the air: nothing to connect

        // Worked numbers from the tiles below: 1234 shows as the step count, 123 as 1.23 km and 72
        // as the heart rate.
        band.send(activity(1234, 5678, 123, 72));
        // The second byte, 85, is the value the 85 % tile must show.
        band.send(new byte[] {0x13, 85});
        idle();
        // Calories are the profile's day total (BMR share + active kcal), so the tile shows Band's value.
        String kcal = Band.get().calories + " ккал";
        // Each string doubles as the assertion message, so a failure names the missing tile.
        for (String s : new String[] {"72 уд/м", kcal, "1234", "85 %", "1.23 км"}) assertNotNull(s, find(v, s));
        tap(v, "🚶 Шаги");
        Intent it = started();
        assertEquals(StatDetailActivity.class.getName(), it.getComponent().getClassName());
        // The Steps tile opens the detail screen with the kind extra set to STEPS.
        assertEquals(StatDetailActivity.STEPS, it.getIntExtra("kind", -1));
    }

    @Test
    public void aBadgeEarnedWhileHomeIsInFrontIsCelebrated() {
        // Home on the Profile tab is resumed, so it is the celebration listener when the badge is
        // awarded.
        ActivityController<HomeActivity> c = home(4);
        BadgeEngine.get().awardHRLogged(UserProfile.get());
        idle();
        // getLatestDialog returns the most recently shown dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(find(d.getWindow().getDecorView(), "❤️ Heartbeat Hero"));
        assertNotNull(find(d.getWindow().getDecorView(), "Logged your heart rate"));

        // Once Home is paused, no new dialog may appear: the 600 kcal award still adds cal500 to
        // the profile, but the latest dialog stays the same.
        c.pause();
        BadgeEngine.get().awardCalories(UserProfile.get(), 600);
        idle();
        assertSame(d, ShadowDialog.getLatestDialog());
        assertTrue(UserProfile.get().earnedBadges.contains("cal500"));
    }
}
