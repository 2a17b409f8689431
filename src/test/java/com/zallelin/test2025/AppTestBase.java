package com.zallelin.test2025;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallelin.test2025.ble.BleManager;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.QuavinorApi;
import com.zallelin.test2025.quavinor.QuavinorSync;
import com.zallelin.test2025.quavinor.UserProfile;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.CloudStub;

/**
 * Runs Myapp under Robolectric with the cloud stand-in: the app's server setting points at it.
 * The app's process-wide singletons are dropped after each test, so the next test's Myapp starts
 * them afresh, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final CloudStub cloud = CloudStub.start(0);

    static {
        System.setProperty("quavinor.server", cloud.url());
    }

    protected static Myapp app() { return (Myapp) RuntimeEnvironment.getApplication(); }

    protected static void signIn(String email, String token, String deviceKey) {
        QuavinorApi.saveSession(app(), token, email, deviceKey);
        UserProfile.get().load();
    }

    /** Runs the main looper until the condition holds (work may be on other threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("condition not reached in time");
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @After
    public void dropSingletons() throws Exception {
        reset(UserProfile.class, "I");
        reset(QuavinorSync.class, "instance");
        reset(Band.class, "I");
        reset(BleManager.class, "instance");
    }

    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
