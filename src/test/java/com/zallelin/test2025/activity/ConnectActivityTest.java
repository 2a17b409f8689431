/*
 * Drives ConnectActivity under Robolectric with a BandStub registered at MAC under the name
 * Q-Band. One test taps the found band and follows the whole link: one BLE connection, the MAC and
 * name saved in UserProfile, the foreground service started, a single sync job scheduled, and
 * HomeActivity opened as Connect finishes. The other two cover a switched-off adapter and the
 * runtime-permission flow, including the location permission requested below API 31.
 */
package com.zallelin.test2025.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.QuavinorForegroundService;
import com.zallelin.test2025.quavinor.QuavinorSyncJob;
import com.zallelin.test2025.quavinor.UserProfile;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import band.BandStub;

/** Job 4: ConnectActivity with the band stand-in. */
public class ConnectActivityTest extends UiBase {

    /**
     * The decor view is the root of the whole window, so find and tap search everything the
     * activity shows.
     */
    private static View screen(ConnectActivity a) { return a.getWindow().getDecorView(); }

    @Test
    public void tappingTheFoundBandConnectsSavesItStartsSyncAndOpensHome() {
        signIn("band@mail.ru", "tok-offline", "dk-band");
        grantBluetooth();
        // The returned handle counts connections; the scan lists the band under both its MAC and
        // its name.
        BandStub band = BandStub.install(app(), MAC, "Q-Band");
        ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertNotNull(find(screen(a), "Ищу браслеты рядом"));
        assertNotNull(find(screen(a), MAC));

        // tap climbs from the name's text view up to the row that holds the click listener.
        tap(screen(a), "Q-Band");
        // Connecting completes asynchronously, so Band is polled until it reports a BLE link
        // instead of being asserted at once.
        await(() -> Band.get().isBleConnected());
        // Exactly one connection means the tap did not connect twice.
        assertEquals(1, band.connections());
        assertEquals(MAC, UserProfile.get().savedBandMac);
        assertEquals("Q-Band", UserProfile.get().savedBandName);
        // getNextStartedService pops the oldest service start recorded by the shadow application.
        assertEquals(QuavinorForegroundService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        List<JobInfo> jobs = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Exactly one pending job, so linking does not stack duplicate sync jobs.
        assertEquals(1, jobs.size());
        assertEquals(QuavinorSyncJob.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(HomeActivity.class.getName(), startedName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bluetoothOffIsReported() {
        grantBluetooth();
        // The adapter is switched off after permissions are granted, so the Bluetooth-off message,
        // not the permission message, must be the one shown.
        shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertNotNull(find(screen(a), "Bluetooth выключен — включите его и вернитесь"));
        // Connect stays open so the user can come back to it after enabling Bluetooth.
        assertFalse(a.isFinishing());
    }

    @Test
    public void withoutPermissionsItAsksAndScansOnlyOnceGranted() {
        // No permissions are granted here, so creating the activity must issue a permission
        // request.
        BandStub.install(app(), MAC, "Q-Band");
        ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // The shadow records the last requestPermissions call with its request code, and that code
        // is reused below to reply.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                req.requestedPermissions);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Calling onRequestPermissionsResult directly plays the system's reply; with both
        // permissions denied no scan may start, so the MAC must not appear.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
        assertNotNull(find(screen(a), "Нет разрешения на поиск браслета"));
        assertNull(find(screen(a), MAC));

        // Granting in the shadow as well as in the reply keeps the two consistent in case the
        // activity checks the permissions itself.
        grantBluetooth();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
        assertNotNull(find(screen(a), "Ищу браслеты рядом"));
        assertNotNull(find(screen(a), MAC));

        // Below API 31 a BLE scan needs the location permission instead.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static final; ReflectionHelpers overwrites it with 30 so the activity takes
        // its pre-31 branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            ConnectActivity old = Robolectric.buildActivity(ConnectActivity.class).setup().get();
            assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    shadowOf(old).getLastRequestedPermission().requestedPermissions);
        } finally {
            // The value is restored in finally so that a failed assertion cannot leave later tests
            // running as API 30.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
