/*
 * Tests the Profile tab, opened on Home tab 4 through HomeActivityTest's helpers. One test saves
 * clamped fields and sends band commands, counting the frames the band received by command byte.
 * The other signs out and checks that the token is cleared, the foreground service is stopped, no
 * sync job is pending, and Login opens with the task cleared.
 */
package com.zallelin.test2025.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quavinor.sdk.protocol.Command;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.QuavinorApi;
import com.zallelin.test2025.quavinor.QuavinorForegroundService;
import com.zallelin.test2025.quavinor.QuavinorSyncJob;
import com.zallelin.test2025.quavinor.UserProfile;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import band.BandStub;

/** Job 14: the Profile tab (Home tab 4). */
public class ProfileFragmentTest extends UiBase {

    /**
     * Filters the band's received frames by their first byte, the command code.
     */
    private static List<byte[]> framesOf(BandStub band, int cmd) {
        return band.received().stream().filter(f -> f[0] == cmd).collect(Collectors.toList());
    }

    /**
     * Profile's inputs are found by hint, which find matches exactly.
     */
    private static void type(View v, String hint, String s) { find(v, hint).setText(s); }

    @Test
    public void saveClampsAndStoresTheFieldsAndBandActionsReachTheBand() {
        signIn("prof@mail.ru", "tok-offline", "dk-prof");
        BandStub band = linkedBand();
        View v = HomeActivityTest.shown(HomeActivityTest.home(4).get()).getView();
        type(v, "Имя", "Олег");
        type(v, "Возраст", "1");
        type(v, "Рост, см", "250");
        type(v, "Вес, кг", "72,5");
        type(v, "Месяц (1-12)", "0");
        type(v, "День (1-31)", "40");
        type(v, "Шагов в день", "50000");
        tap(v, "Сохранить");
        assertEquals("Сохранено ✓", ShadowToast.getTextOfLatestToast());
        UserProfile p = UserProfile.get();
        p.load();   // what was stored, read back
        assertEquals("Олег", p.name);
        // Clamped values: age 1 becomes 2, height 250 becomes 220, month 0 becomes 1, day 40
        // becomes 31, goal 50000 becomes 30000, and 72,5 is read as 72.5.
        assertEquals(2, p.age);
        assertEquals(220, p.height);
        assertEquals(72.5, p.weight, 1e-6);
        assertEquals(1, p.birthdayMonth);
        assertEquals(31, p.birthdayDay);
        assertEquals(30000, p.stepGoal);

        // Counting before the tap makes the check exactly one more SET_TIME frame, whatever
        // linking sent earlier.
        int times = framesOf(band, Command.SET_TIME).size();
        tap(v, "Синхронизировать время браслета");
        await(() -> framesOf(band, Command.SET_TIME).size() == times + 1);

        tap(v, "Записать данные тела в браслет");
        await(() -> framesOf(band, Command.SET_USER_INFO).size() == 1);
        // The frame must equal the SDK's own encoding with age 2, height 220 and weight 72.5
        // rounded to 73.
        assertArrayEquals(Command.INSTANCE.setPersonalInfo(1, 2, 220, 73, 0), framesOf(band, Command.SET_USER_INFO).get(0));

        // Unlinking clears both saved fields and drops the BLE link at once, with no wait.
        tap(v, "Отвязать браслет");
        assertEquals("", p.savedBandMac);
        assertEquals("", p.savedBandName);
        assertFalse(Band.get().isBleConnected());
    }

    @Test
    public void signOutClearsTheSessionStopsBackgroundWorkAndOpensLogin() {
        signIn("out@mail.ru", "tok-offline", "dk-out");
        QuavinorForegroundService.start(app());
        QuavinorSyncJob.schedule(app());
        View v = HomeActivityTest.shown(HomeActivityTest.home(4).get()).getView();
        // With no saved band the unlink row is hidden, so find returns null.
        assertNull(find(v, "Отвязать браслет"));   // no band saved
        tap(v, "Выйти из аккаунта");

        assertEquals("", QuavinorApi.token(app()));
        assertEquals(QuavinorForegroundService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        Intent it = started();
        assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
        // CLEAR_TASK removes Home and the rest of the stack behind Login.
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
