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
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import band.BandStub;
import cloud.CloudStub;

/**
 * Runs Myapp under Robolectric with the cloud stand-in: the app's server setting points at it.
 * The app's process-wide singletons are dropped after each test, so the next test's Myapp starts
 * them afresh, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final CloudStub cloud = CloudStub.start(0);
    protected static final String MAC = "AA:BB:CC:DD:EE:01";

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

    /** Runs the main looper as if this much time went by. */
    protected static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The band stand-in in range and connected through Band, as ConnectActivity leaves it. */
    protected static BandStub connectBand() {
        BandStub stub = BandStub.install(app(), MAC, "Q-Band");
        Band.get().connect(stub.address, stub.name);
        await(() -> Band.get().isBleConnected());
        return stub;
    }

    /** 0x09 realtime activity: steps, calories and distance in hundredths, heart rate, 36.6 °C, SpO2 98. */
    protected static byte[] activity(int steps, int cal100, int dist100, int hr) {
        byte[] b = new byte[25];
        b[0] = 0x09;
        for (int i = 0; i < 4; i++) {
            b[1 + i] = (byte) (steps >> (8 * i));
            b[5 + i] = (byte) (cal100 >> (8 * i));
            b[9 + i] = (byte) (dist100 >> (8 * i));
        }
        b[21] = (byte) hr;
        b[22] = 0x6E; b[23] = 0x01;
        b[24] = 98;
        return b;
    }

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
