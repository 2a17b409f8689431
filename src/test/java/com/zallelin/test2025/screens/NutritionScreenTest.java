/*
 * Robolectric tests of the Nutrition tab of HomeActivity, opened on tab 2. They cover glucose from
 * the latest document, a manual meal form and a free-text entry whose POSTs are read back from the
 * cloud stub's log, and what the form keeps when the 30 s refresh redraws the tab. The second test
 * switches to the Cosmos tab while a refresh answer is pending and checks that Cosmos stays on
 * screen.
 */
package com.zallelin.test2025.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallelin.test2025.activity.HomeActivity;
import com.zallelin.test2025.quavinor.fragments.CosmosFragment;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the Nutrition tab. */
public class NutritionScreenTest extends ScreenTestBase {

    @Test
    public void glucoseMealsAndFreeTextReachTheServerAndTheLog() {
        signIn("food@example.com", "tok", "food key");
        cloud.put("/v1/models/" + dev() + "/latest", "{\"latest\":{\"glucose_mgdl\":152,\"glucose_mmol\":8.4,"
                + "\"glucose_trend\":\"FortyFiveUp\",\"glucose_age_min\":5}}");
        View r = root(Robolectric.buildActivity(HomeActivity.class,
                new Intent(app(), HomeActivity.class).putExtra("tab", 2)).setup().get());
        awaitTexts(r, "152 mg/dL  ·  8.4 ммоль  ↗", "5 мин назад", "0 ккал", "Пока ничего не записано");
        // Glucose 152 mg/dL is drawn in #FFD166, and FortyFiveUp shows as ↗.
        assertEquals(Color.parseColor("#FFD166"), find(r, "152 mg/dL").getCurrentTextColor());

        // An empty item is refused on the spot.
        click(r, "Добавить");
        assertEquals("Введите, что съели", ShadowToast.getTextOfLatestToast());
        // The trailing space in the prefix keeps nutrition_text requests out of this count.
        assertEquals(0, posts("/v1/models/nutrition ").size());

        EditText item = field(r, "Что съели"), amount = field(r, "Кол-во"), kcal = field(r, "Ккал");
        item.setText("Гречка");
        amount.setText("150 г");
        kcal.setText("200");
        click(r, "Добавить");
        // Right after the reply, before the refresh redraws it, the form on screen is empty again.
        await(() -> "Добавлено ✓".equals(ShadowToast.getTextOfLatestToast()));
        for (String f : new String[] {"Что съели", "Кол-во", "Ккал"}) assertEquals("", field(r, f).getText().toString());
        awaitTexts(r, "  Гречка · 150 г", "200 ккал");
        // The body sends amount and kcal as the strings typed.
        assertEquals(List.of("POST /v1/models/nutrition {\"device_key\":\"food key\",\"item\":\"Гречка\","
                + "\"amount\":\"150 г\",\"kcal\":\"200\"}"), posts("/v1/models/nutrition "));
        TextView total = find(r, "200 ккал");
        // The daily total of 200 kcal is drawn in #00E5A0.
        assertEquals(Color.parseColor("#00E5A0"), total.getCurrentTextColor());

        field(r, "Напр.: 2 яйца").setText("2 яйца, 100 г творога");
        click(r, "Отправить текстом");
        awaitTexts(r, "  яйца · 2", "  творога · 100 г", "  Гречка · 150 г");
        // Exactly one free-text POST with this body; both entries of the text join the log next to
        // the earlier one.
        assertEquals(1, posts("/v1/models/nutrition_text {\"device_key\":\"food key\",\"text\":\"2 яйца, 100 г творога\"}").size());
        // The total still shows 200 kcal after the text entries.
        assertTrue(has(r, "200 ккал"));

        // Text typed but not sent stays when the 30 s refresh redraws the tab.
        field(r, "Что съели").setText("Сыр");
        cloud.put("/v1/models/" + dev() + "/latest", "{\"latest\":{\"glucose_mgdl\":101}}");
        // Advancing 30 s fires the tab's refresh, which picks up the new glucose.
        later(30_000);
        awaitTexts(r, "101 mg/dL");
        assertEquals("Сыр", field(r, "Что съели").getText().toString());
    }

    @Test
    public void switchingTabsWhileNutritionLoadsShowsTheNewTab() throws Exception {
        signIn("switch@example.com", "tok", "switch-key");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app(), HomeActivity.class).putExtra("tab", 2)).setup();
        later(30_000);                                  // the 30 s refresh loads again
        // A load's answer is posted to the main thread, not yet run, when «Космос» is tapped.
        long end = System.currentTimeMillis() + 8000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
        c.newIntent(new Intent(app(), HomeActivity.class).putExtra("tab", 3));
        // The transaction is run first and the looper after it, so the pending Nutrition answer
        // runs after the switch and the first fragment must still be Cosmos.
        c.get().getSupportFragmentManager().executePendingTransactions();
        idle();
        assertSame(CosmosFragment.class, c.get().getSupportFragmentManager().getFragments().get(0).getClass());
        awaitTexts(root(c.get()), "🌙 ЦИРКАДНЫЙ");
    }

    private static EditText field(View r, String hint) {
        for (TextView t : texts(r))
            if (t instanceof EditText && String.valueOf(t.getHint()).startsWith(hint)) return (EditText) t;
        throw new AssertionError("no field " + hint);
    }

    private static List<String> posts(String prefix) {
        // Only POSTs that contain this test's device key are counted.
        return cloud.log().stream().filter(l -> l.startsWith("POST " + prefix) && l.contains("food key"))
                .collect(Collectors.toList());
    }
}
