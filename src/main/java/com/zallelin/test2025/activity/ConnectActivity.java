/*
 * Lets the user pick the band to link. onCreate builds the list in code and shows the saved band
 * first. onResume starts a BLE scan whose callback adds a row for each new address, and onPause
 * and onDestroy stop that scan. Scanning waits for runtime permissions, which are requested once
 * and answered in onRequestPermissionsResult; a missing adapter, Bluetooth switched off or a
 * refused permission is shown in the status line. Tapping a row stops the scan, connects to and
 * saves that band through Band, starts the foreground service and the sync job, and opens Home.
 */
package com.zallelin.test2025.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallelin.test2025.R;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.QuavinorForegroundService;
import com.zallelin.test2025.quavinor.QuavinorSyncJob;
import com.zallelin.test2025.quavinor.UserProfile;

import java.util.HashSet;
import java.util.Set;

/** Choosing the band: the saved one first, then every band a BLE scan finds nearby. */
public class ConnectActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results for any other code only reach
     * the superclass.
     */
    private static final int REQ_BT = 31;
    private static final String NO_PERM = "Нет разрешения на поиск браслета";

    /** A BLE scan needs scan/connect from API 31, and the location permission below it. */
    private static String[] perms() {
        return Build.VERSION.SDK_INT >= 31
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private TextView status;
    private LinearLayout list;
    /**
     * Addresses already listed; the saved band's MAC is added in onCreate so a scan result for it
     * does not make a second row.
     */
    private final Set<String> seen = new HashSet<>();
    /** Non-null only while a scan runs. */
    private BluetoothLeScanner scanner;
    /** Permissions are requested once; a later resume without them just shows NO_PERM. */
    private boolean asked;

    /**
     * Kept in one field so stopScan passes the same callback object that startScan registered,
     * which is how the scan is identified.
     */
    private final ScanCallback cb = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult r) {
            // One row per address, however often the band advertises.
            if (r.getDevice() == null || !seen.add(r.getDevice().getAddress())) return;
            addRow(r.getDevice().getName(), r.getDevice().getAddress());
        }
    };

    /**
     * Converts dp to pixels by screen density, truncating; e.g. 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTheme(R.style.QuavinorTheme);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getResources().getColor(R.color.d_bg));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(16));
        scroll.addView(root);
        setContentView(scroll);

        root.addView(text("⌚ Подключение браслета", 24, getResources().getColor(R.color.d_text), true));
        status = text("Ищу браслеты рядом…", 14, getResources().getColor(R.color.d_muted), false);
        status.setPadding(0, dp(8), 0, dp(6));
        root.addView(status);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        UserProfile p = UserProfile.get();
        // The saved band is listed before any scan result and counted as seen, so it shows even
        // when it is not advertising.
        if (!p.savedBandMac.isEmpty()) { seen.add(p.savedBandMac); addRow(p.savedBandName, p.savedBandMac); }

        // Lets a user without a band reach Home.
        TextView skip = text("Пропустить", 14, getResources().getColor(R.color.d_blue), false);
        skip.setPadding(0, dp(18), 0, dp(8));
        // finish removes this screen, so Back from Home does not come back here.
        skip.setOnClickListener(v -> { startActivity(new Intent(this, HomeActivity.class)); finish(); });
        root.addView(skip);
    }

    private void addRow(String name, String address) {
        // A band without a name is shown, and saved, as "Браслет".
        final String label = name == null || name.isEmpty() ? "Браслет" : name;
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.d_card);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the card is full width and as tall as its
        // two texts.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(8);
        row.setLayoutParams(lp);
        row.addView(text(label, 16, getResources().getColor(R.color.d_text), true));
        row.addView(text(address, 12, getResources().getColor(R.color.d_muted), false));
        row.setOnClickListener(v -> {
            // Stops scanning before Band.connect, which saves the band to the profile and replaces
            // any current link; the foreground service and sync job are started after that.
            stopScan();
            Band.get().connect(address, label);
            QuavinorForegroundService.start(this);
            QuavinorSyncJob.schedule(this);
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        });
        list.addView(row);
    }

    /**
     * Scanning runs only while the screen is visible: each resume calls scan and each pause stops
     * it.
     */
    @Override protected void onResume() { super.onResume(); scan(); }
    @Override protected void onPause() { super.onPause(); stopScan(); }
    @Override protected void onDestroy() { super.onDestroy(); stopScan(); }

    private boolean granted() {
        for (String p : perms())
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    private void scan() {
        // A running scan is left alone, so the same callback is never registered twice.
        if (scanner != null) return;
        if (!granted()) {
            if (asked) status.setText(NO_PERM);
            else { asked = true; ActivityCompat.requestPermissions(this, perms(), REQ_BT); }
            return;
        }
        BluetoothManager m = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter a = m == null ? null : m.getAdapter();
        if (a == null) { status.setText("Bluetooth недоступен на этом устройстве"); return; }
        // Getting the scanner and starting it can throw SecurityException when a permission is
        // missing; that case shows NO_PERM.
        try {
            // The scanner is null while Bluetooth is off, too.
            BluetoothLeScanner s = a.isEnabled() ? a.getBluetoothLeScanner() : null;
            if (s == null) { status.setText("Bluetooth выключен — включите его и вернитесь"); return; }
            s.startScan(cb);
            // Set only after startScan returns, so a failed start leaves scanner null and the next
            // resume tries again.
            scanner = s;
            status.setText("Ищу браслеты рядом…");
        } catch (SecurityException e) {
            status.setText(NO_PERM);
        }
    }

    private void stopScan() {
        if (scanner == null) return;
        // stopScan throws when Bluetooth was turned off meanwhile; the scan is gone then anyway.
        try { scanner.stopScan(cb); } catch (Exception ignored) {}
        // Cleared even when stopScan threw, so the next scan() is not blocked by a stale scanner.
        scanner = null;
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != REQ_BT) return;
        // An empty result array counts as refused; otherwise every requested permission must be
        // granted.
        boolean ok = res.length > 0;
        for (int r : res) if (r != PackageManager.PERMISSION_GRANTED) ok = false;
        if (ok) scan(); else status.setText(NO_PERM);
    }
}
