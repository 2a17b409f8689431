/*
 * On process start, stores itself in a static field, then calls the init methods of CrashReporter,
 * DbManager, SharedPreferenceUtils, BleManager, QuavinorSync, UserProfile, Band and RawPacketProbe
 * in that order, passing itself to each.
 */
package com.zallelin.test2025;

import android.app.Application;

import com.zallelin.test2025.Util.SharedPreferenceUtils;
import com.zallelin.test2025.ble.BleManager;
import com.zallelin.test2025.daomananger.DbManager;
import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.CrashReporter;
import com.zallelin.test2025.quavinor.QuavinorSync;
import com.zallelin.test2025.quavinor.RawPacketProbe;
import com.zallelin.test2025.quavinor.UserProfile;

public class Myapp extends Application {
    private static Myapp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any init call, so code reached from those calls that uses getInstance
        // gets this object rather than null.
        instance = this;
        // Перехват крашей — первым делом.
        CrashReporter.install(this);
        // Инициализация локальной базы.
        DbManager.init(this);
        // Инициализация SharedPreference
        SharedPreferenceUtils.init(this);
        // 初始化蓝牙
        BleManager.init(this);
        // Quavinor: синхронизация с сервером.
        QuavinorSync.init(this);

        // Quavinor UserProfile (данные владельца).
        UserProfile.init(this);

        // Quavinor: браслет.
        Band.init(this);

        RawPacketProbe.init(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Myapp getInstance(){
        return instance;
    }
}
