/*
 * Checks application start-up in one test. It confirms that Myapp.getInstance is the running
 * application object and that the database session, BLE manager, sync, profile and band singletons
 * already exist. It also confirms that a default uncaught-exception handler is installed and that
 * the package's launcher intent opens LoginActivity with only the login button visible.
 */
package com.zallelin.test2025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.zallelin.test2025.Util.SharedPreferenceUtils;
import com.zallelin.test2025.activity.LoginActivity;
import com.zallelin.test2025.ble.BleManager;
import com.zallelin.test2025.daomananger.DbManager;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.QuavinorSync;
import com.zallelin.test2025.quavinor.RawPacketProbe;
import com.zallelin.test2025.quavinor.UserProfile;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void myappSetsUpEveryPartAndTheLauncherIsLogin() throws Exception {
        assertSame(app(), Myapp.getInstance());
        assertNotNull(DbManager.getDaoSession().getEcgHistoryDataDao());
        assertNotNull(BleManager.getInstance().getBand());
        assertNotNull(QuavinorSync.get());
        assertNotNull(UserProfile.get());
        assertNotNull(Band.get());
        // Only the presence of a handler is checked, not which handler it is.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != null);
        // Opened by Myapp for this app: no context is needed any more.
        assertSame(app().getSharedPreferences("quavinor_session", 0), SharedPreferenceUtils.get(null));
        // appCtx is a private static field, so reflection reads it and get(null) needs no
        // instance; it must hold the very application object.
        Field probe = RawPacketProbe.class.getDeclaredField("appCtx");
        probe.setAccessible(true);
        assertSame(app(), probe.get(null));

        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the layout's views exist for the checks below.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.quavinor_login_button).getVisibility());
        // In LoginActivityTest the continue button is shown only after signIn; nobody signs in
        // here, so it must be gone.
        assertEquals(View.GONE, a.findViewById(R.id.quavinor_continue_button).getVisibility());
    }
}
