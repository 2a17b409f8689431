/*
 * Collects the user's profile on first run. The fields are prefilled from the shared UserProfile.
 * On Continue the name must not be empty, each number falls back to a default when it does not
 * parse and is then clamped to a range, and the profile is marked onboarded and saved before
 * ConnectActivity opens. Back clears the stored session and returns to LoginActivity.
 */
package com.zallelin.test2025.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallelin.test2025.R;
import com.zallelin.test2025.quavinor.UserProfile;

/**
 * Quavinor first-run onboarding — collect the user profile (name/gender/age/height/weight/birthday/
 * steps goal) and save it locally.
 */
public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.QuavinorTheme);
        setContentView(R.layout.activity_onboarding);

        UserProfile p = UserProfile.get();
        EditText name = findViewById(R.id.onb_name);
        RadioGroup gender = findViewById(R.id.onb_gender);
        EditText age = findViewById(R.id.onb_age);
        EditText height = findViewById(R.id.onb_height);
        EditText weight = findViewById(R.id.onb_weight);
        EditText bMonth = findViewById(R.id.onb_bmonth);
        EditText bDay = findViewById(R.id.onb_bday);
        EditText goal = findViewById(R.id.onb_goal);
        Button cont = findViewById(R.id.onb_continue);

        // The placeholder name "Me" is shown as an empty field so the user has to type a real
        // name.
        name.setText(p.name.equals("Me") ? "" : p.name);
        // Gender 0 is female and any other value shows as male. On save, female is stored as 0 and
        // everything else as 1.
        gender.check(p.gender == 0 ? R.id.onb_female : R.id.onb_male);
        age.setText(String.valueOf(p.age));
        height.setText(String.valueOf(p.height));
        weight.setText(fmtW(p.weight));
        weight.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        bMonth.setText(String.valueOf(p.birthdayMonth));
        bDay.setText(String.valueOf(p.birthdayDay));
        goal.setText(String.valueOf(p.stepGoal));

        TextView back = findViewById(R.id.onb_back);
        // Clearing the session first means LoginActivity finds no token and will not offer its
        // Continue button.
        back.setOnClickListener(v -> { com.zallelin.test2025.quavinor.QuavinorApi.clearSession(this); startActivity(new android.content.Intent(this, LoginActivity.class)); finish(); });

        cont.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) { name.setError("Введите имя"); return; }
            p.name = n;
            p.gender = (gender.getCheckedRadioButtonId() == R.id.onb_female) ? 0 : 1;
            // Bad input gets the default, then the clamp applies. An age of "abc" becomes 16, and
            // an age of "150" becomes 100.
            p.age = clamp(intOf(age, 16), 2, 100);
            p.height = clamp(intOf(height, 170), 80, 220);
            // "72,5" parses as 72.5, and 250 is clamped to 200.
            p.weight = clampD(doubleOf(weight, 60), 15, 200);
            p.birthdayMonth = clamp(intOf(bMonth, 1), 1, 12);
            // The day and month are clamped separately, so 31 is accepted for any month.
            p.birthdayDay = clamp(intOf(bDay, 1), 1, 31);
            p.stepGoal = clamp(intOf(goal, 8000), 1000, 30000);
            // Once this flag is saved, LoginActivity.route() sends this user straight to
            // ConnectActivity.
            p.onboarded = true;
            p.save();
            startActivity(new Intent(this, ConnectActivity.class));
            finish();
        });
    }

    private static int intOf(EditText e, int def) {
        // Surrounding spaces are trimmed. Empty text or non-digits throw NumberFormatException and
        // return the default.
        try { return Integer.parseInt(e.getText().toString().trim()); } catch (NumberFormatException ex) { return def; }
    }
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static double doubleOf(EditText e, double def) {
        // A decimal comma becomes a dot before parsing, so "72,5" and "72.5" both give 72.5.
        try { return Double.parseDouble(e.getText().toString().trim().replace(',', '.')); } catch (NumberFormatException ex) { return def; }
    }
    private static double clampD(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Whole weights print with no decimals, so 60.0 becomes "60". Others print with one decimal
     * using Locale.US, so there is always a dot and doubleOf can read the value back.
     */
    private static String fmtW(double w) { return (w == Math.rint(w)) ? String.valueOf((long) w) : String.format(java.util.Locale.US, "%.1f", w); }
}
