/*
 * Tests StatDetailActivity for each kind by feeding activity frames to the linked band. It then
 * reads the private bigValue, minV, avgV and maxV text views and the sparkline's series by
 * reflection. Three frames give heart rates 60, 70, 80, steps 100, 200, 300 and distances 0.5, 1
 * and 1.5 km; one battery frame gives 90.
 */
package com.zallelin.test2025.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.zallelin.test2025.quavinor.Band;
import com.zallelin.test2025.quavinor.ui.SparklineView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import band.BandStub;

/** Job 6: StatDetailActivity shows a kind's value, sparkline and min/avg/max from Band's history. */
public class StatDetailActivityTest extends UiBase {

    private static StatDetailActivity open(int kind) {
        return Robolectric.buildActivity(StatDetailActivity.class,
                new Intent(app(), StatDetailActivity.class).putExtra("kind", kind)).setup().get();
    }

    /**
     * Reads a field declared on the object's own class; getDeclaredField does not find inherited
     * fields.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The big value, then min / avg / max, as shown. */
    private static String shown(StatDetailActivity a) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String f : new String[] {"bigValue", "minV", "avgV", "maxV"})
            sb.append(sb.length() == 0 ? "" : " ").append(((TextView) field(a, f)).getText());
        return sb.toString();
    }

    @Test
    public void valuesSparklineAndMinAvgMaxFollowTheBand() throws Exception {
        BandStub band = linkedBand();
        StatDetailActivity hr = open(StatDetailActivity.HR);
        // With no data, all four views show a dash.
        assertEquals("— — — —", shown(hr));

        band.send(activity(100, 0, 50, 60));
        band.send(activity(200, 0, 100, 70));
        band.send(activity(300, 0, 150, 80));
        band.send(new byte[] {0x13, 90});
        idle();
        // The big value is the latest, 80; the minimum is 60, the maximum 80 and the mean
        // (60+70+80)/3 = 70.
        assertEquals("80 60 70 80", shown(hr));
        assertEquals(Arrays.asList(60.0, 70.0, 80.0), field(field(hr, "spark"), "series"));

        assertEquals("300 100 200 300", shown(open(StatDetailActivity.STEPS)));
        // The big distance keeps two decimals (1.50), while min, avg and max drop trailing zeros:
        // 0.5, 1 and 1.5.
        assertEquals("1.50 0.5 1 1.5", shown(open(StatDetailActivity.DIST)));
        assertEquals("90 90 90 90", shown(open(StatDetailActivity.BATTERY)));
        // No frame here carries HRV, so all four views stay dashes.
        assertEquals("— — — —", shown(open(StatDetailActivity.HRV)));
        StatDetailActivity cal = open(StatDetailActivity.CAL);
        // Calories come from Band's own total and history, so they are compared with Band rather
        // than with fixed numbers.
        assertEquals(String.valueOf(Band.get().calories), ((TextView) field(cal, "bigValue")).getText().toString());
        assertEquals(Band.get().history(Band.get().calHistory), field(field(cal, "spark"), "series"));
    }
}
