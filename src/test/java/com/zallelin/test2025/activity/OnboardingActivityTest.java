/*
 * Tests OnboardingActivity, signing in an account before each time it opens the screen. The form
 * stores a clamped profile and opens Connect, a blank name is refused with a field error, and back
 * signs out to Login while keeping the email.
 */
package com.zallelin.test2025.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zallelin.test2025.R;
import com.zallelin.test2025.quavinor.QuavinorApi;
import com.zallelin.test2025.quavinor.UserProfile;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 3: the onboarding form. */
public class OnboardingActivityTest extends UiBase {

    private static OnboardingActivity open() {
        signIn("new@mail.ru", "tok-offline", "dk-new");
        return Robolectric.buildActivity(OnboardingActivity.class).setup().get();
    }

    private static void type(OnboardingActivity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    @Test
    public void theFormSavesTheClampedProfileAndOpensConnect() {
        OnboardingActivity a = open();
        // The name field starts empty.
        assertEquals("", ((EditText) a.findViewById(R.id.onb_name)).getText().toString());   // "Me" is not offered
        type(a, R.id.onb_name, "  Анна ");
        a.findViewById(R.id.onb_female).performClick();
        type(a, R.id.onb_age, "150");
        type(a, R.id.onb_height, "50");
        type(a, R.id.onb_weight, "62,5");
        type(a, R.id.onb_bmonth, "13");
        type(a, R.id.onb_bday, "0");
        type(a, R.id.onb_goal, "abc");
        // Expected clamping, checked below: age 150 becomes 100, height 50 becomes 80, 62,5 with a
        // comma is read as 62.5, month 13 becomes 12, day 0 becomes 1, and the non-numeric goal
        // abc falls back to 8000.
        a.findViewById(R.id.onb_continue).performClick();

        assertTrue(a.isFinishing());
        assertEquals(ConnectActivity.class.getName(), startedName());
        UserProfile p = UserProfile.get();
        p.load();   // what was stored, read back
        // Surrounding spaces are trimmed from the name.
        assertEquals("Анна", p.name);
        // Tapping female stored gender 0.
        assertEquals(0, p.gender);
        assertEquals(100, p.age);
        assertEquals(80, p.height);
        assertEquals(62.5, p.weight, 1e-6);
        assertEquals(12, p.birthdayMonth);
        assertEquals(1, p.birthdayDay);
        assertEquals(8000, p.stepGoal);
        assertTrue(p.onboarded);
    }

    @Test
    public void anEmptyNameIsRefused() {
        OnboardingActivity a = open();
        // A name of only spaces counts as empty once trimmed.
        type(a, R.id.onb_name, "   ");
        a.findViewById(R.id.onb_continue).performClick();
        assertEquals("Введите имя", ((EditText) a.findViewById(R.id.onb_name)).getError().toString());
        assertFalse(a.isFinishing());
        assertNull(started());
        assertFalse(UserProfile.get().onboarded);
    }

    @Test
    public void backSignsOutToLogin() {
        OnboardingActivity a = open();
        a.findViewById(R.id.onb_back).performClick();
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), startedName());
        // Back clears the token but keeps the email, which Login then uses to prefill its field.
        assertEquals("", QuavinorApi.token(a));
        assertEquals("new@mail.ru", QuavinorApi.email(a));
    }
}
