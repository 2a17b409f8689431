/*
 * Runs the sign-in screen: it checks the email and password fields, posts them to a login or
 * register endpoint on a background thread, stores the returned token, device key and band MAC,
 * and merges any server profile into the local UserProfile. route() then opens ConnectActivity or
 * OnboardingActivity and finishes this screen. The isSignup flag is set by the tabs and read by
 * submit(). A second dialog path (check again, resend, enter) only opens when EMAIL_VERIFICATION
 * is on. Forgot password posts the typed email to a reset endpoint.
 */
package com.zallelin.test2025.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallelin.test2025.R;
import com.zallelin.test2025.quavinor.QuavinorApi;
import com.zallelin.test2025.quavinor.UserProfile;

import org.json.JSONObject;

/**
 * Quavinor login screen. Continue if already signed in; otherwise Sign in / Create account, forgot
 * password, or Google. Transitions to onboarding or Connect.
 */
public class LoginActivity extends AppCompatActivity {

    /** Email verification gate; false = sign in immediately. */
    private static final boolean EMAIL_VERIFICATION = false;

    private EditText editEmail, editPassword;
    private Button tabLogin, tabSignup, buttonLogin, buttonContinue, buttonGoogle;
    private TextView textStatus, textCaption, textForgot;
    /**
     * Set by setMode(); it picks the register endpoint and the stricter checks in submit().
     */
    private boolean isSignup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.QuavinorTheme);
        setContentView(R.layout.activity_quavinor_login);

        editEmail = findViewById(R.id.quavinor_email);
        editPassword = findViewById(R.id.quavinor_password);
        tabLogin = findViewById(R.id.tab_login);
        tabSignup = findViewById(R.id.tab_signup);
        buttonLogin = findViewById(R.id.quavinor_login_button);
        buttonContinue = findViewById(R.id.quavinor_continue_button);
        textStatus = findViewById(R.id.quavinor_status);
        textCaption = findViewById(R.id.quavinor_caption);
        textForgot = findViewById(R.id.quavinor_forgot);
        buttonGoogle = findViewById(R.id.quavinor_google);

        // Prefill remembered email; show Continue if a session already exists.
        editEmail.setText(QuavinorApi.email(this));
        // A saved token means a session is still stored, so the user can skip sign-in; the button
        // label repeats the remembered email.
        if (!TextUtils.isEmpty(QuavinorApi.token(this))) {
            buttonContinue.setVisibility(View.VISIBLE);
            buttonContinue.setText("Продолжить как " + QuavinorApi.email(this));
            buttonContinue.setOnClickListener(v -> route());
        }

        tabLogin.setOnClickListener(v -> setMode(false));
        tabSignup.setOnClickListener(v -> setMode(true));
        buttonLogin.setOnClickListener(v -> submit());
        textForgot.setOnClickListener(v -> forgotPassword());
        buttonGoogle.setOnClickListener(v -> googleSignIn());
    }

    /**
     * Gives the chosen tab the filled d_button background and dark text, makes the other tab
     * transparent and muted, and clears any old status message.
     */
    private void setMode(boolean signup) {
        isSignup = signup;
        textStatus.setText("");
        tabLogin.setBackgroundResource(signup ? android.R.color.transparent : R.drawable.d_button);
        tabLogin.setTextColor(signup ? getResources().getColor(R.color.d_muted) : Color.parseColor("#04130D"));
        tabSignup.setBackgroundResource(signup ? R.drawable.d_button : android.R.color.transparent);
        tabSignup.setTextColor(signup ? Color.parseColor("#04130D") : getResources().getColor(R.color.d_muted));
        buttonLogin.setText(signup ? "Создать аккаунт" : "Войти");
        textCaption.setText(signup ? "Создание нового семейного аккаунта" : "Вход в существующий аккаунт");
    }

    private void submit() {
        String email = editEmail.getText().toString().trim();
        String password = editPassword.getText().toString();
        // Sign-in only needs both fields filled. Sign-up also needs an '@' and at least 8 password
        // characters. The '@' check also guarantees that authRequest can cut a display name from
        // the email.
        if (email.isEmpty() || password.isEmpty()) { textStatus.setText("Введите email и пароль"); return; }
        if (isSignup && !email.contains("@")) { textStatus.setText("Для регистрации нужен email"); return; }
        if (isSignup && password.length() < 8) { textStatus.setText("Пароль — не короче 8 символов"); return; }
        // Disabling the button stops a second request while this one runs. Only the error path
        // turns it back on, because a success calls route(), which finishes the activity.
        buttonLogin.setEnabled(false);
        textStatus.setTextColor(getResources().getColor(R.color.d_muted));
        textStatus.setText(isSignup ? "Создание аккаунта…" : "Вход…");
        // The network call runs off the main thread. Every view change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject resp = authRequest(isSignup, email, password);
                // Accepts the token under "token" or "access_token". If neither key is present,
                // the empty string sends control to the error branch.
                String token = resp.optString("token", resp.optString("access_token", ""));
                // The error text comes from "error", then "detail", then a fixed message, and is
                // shown in red by the catch block.
                if (token.isEmpty()) throw new Exception(resp.optString("error", resp.optString("detail", "не удалось войти")));
                if (EMAIL_VERIFICATION && !resp.optBoolean("email_verified", false)) { runOnUiThread(() -> showVerifyAfterEnable(email, password)); return; }
                String dk = resp.optString("device_key", "");
                // Also handles a JSON null, which optString returns as the text "null". In both
                // cases the device key that QuavinorApi supplies locally is used instead.
                if (dk.isEmpty() || "null".equals(dk)) dk = QuavinorApi.deviceKey(LoginActivity.this);
                QuavinorApi.saveSession(LoginActivity.this, token, email, dk);
                // The stored profile is loaded first, so the band MAC and server profile below are
                // written over it and then saved.
                UserProfile.get().load();
                String bm = resp.optString("band_mac", "");
                if (!bm.isEmpty() && !"null".equals(bm)) { UserProfile.get().savedBandMac = bm; UserProfile.get().save(); }
                applyServerProfile(resp.optJSONObject("profile"));
                // Inside this lambda, this::route refers to the activity's route(), which starts
                // the next screen on the UI thread.
                runOnUiThread(this::route);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    buttonLogin.setEnabled(true);
                    textStatus.setTextColor(getResources().getColor(R.color.d_red));
                    textStatus.setText("Ошибка: " + e.getMessage());
                });
            }
        }).start();
    }

    /** Re-enables the login button and shows the email verification prompt. */
    private void showVerifyAfterEnable(String email, String password) {
        buttonLogin.setEnabled(true);
        showVerifyPending(email, password);
    }

    /** POST email+password to /api/login or /auth/register; returns the parsed JSON object. */
    private static JSONObject authRequest(boolean signup, String email, String password) throws Exception {
        org.json.JSONObject body = new org.json.JSONObject();
        body.put("email", email);
        body.put("password", password);
        // The display name is the part of the email before the first '@'. For "a.b@host" it is
        // "a.b". Only sign-up reaches this line, and submit() has already checked that an '@' is
        // present.
        if (signup) body.put("display_name", email.substring(0, email.indexOf('@')));
        // The null third argument goes to QuavinorApi.postJson unchanged. The response body is
        // parsed as a JSON object, so a body that is not an object throws, and submit() shows that
        // as an error.
        QuavinorApi.Response r = QuavinorApi.postJson(signup ? "/auth/register" : "/api/login", body.toString(), null);
        return new JSONObject(r.body);
    }

    /** Email-verification prompt: re-check or resend. */
    private void showVerifyPending(String email, String password) {
        // The dialog cannot be cancelled, so the user must pick one of three paths. Both recheck
        // and resend open it again when they finish.
        new AlertDialog.Builder(this)
            .setTitle("Подтвердите email")
            .setMessage("Мы отправили письмо на " + email + ".\nОткройте ссылку из письма, затем нажмите «Я подтвердил».")
            .setCancelable(false)
            .setPositiveButton("Я подтвердил", (d, w) -> recheckVerified(email, password))
            .setNeutralButton("Отправить снова", (d, w) -> resendVerify(email, password))
            .setNegativeButton("Войти", (d, w) -> route())
            .show();
    }

    /** "I confirmed": re-login; route in only when the server marks the email verified. */
    private void recheckVerified(String email, String password) {
        textStatus.setTextColor(getResources().getColor(R.color.d_muted));
        textStatus.setText("Проверяем подтверждение…");
        new Thread(() -> {
            try {
                // Checks again by signing in with the same credentials (signup false) and reading
                // "email_verified" from that response.
                JSONObject resp = authRequest(false, email, password);
                if (resp.optBoolean("email_verified", false)) {
                    // Unlike submit(), this branch reads the token only from "token".
                    String token = resp.optString("token", "");
                    String dk = resp.optString("device_key", "");
                    if (dk.isEmpty() || "null".equals(dk)) dk = QuavinorApi.deviceKey(LoginActivity.this);
                    QuavinorApi.saveSession(LoginActivity.this, token, email, dk);
                    UserProfile.get().load();
                    applyServerProfile(resp.optJSONObject("profile"));
                    runOnUiThread(this::route);
                } else runOnUiThread(() -> { textStatus.setText("Email ещё не подтверждён — откройте ссылку из письма"); showVerifyPending(email, password); });
            } catch (Exception e) { runOnUiThread(() -> { textStatus.setText("Не удалось проверить: " + e.getMessage()); showVerifyPending(email, password); }); }
        }).start();
    }

    /** Ask the server to re-send the verification email. */
    private void resendVerify(String email, String password) {
        textStatus.setText("Отправляем письмо…");
        new Thread(() -> {
            // Any error is ignored, so the "sent" message below appears whether or not the request
            // succeeded.
            try { QuavinorApi.postJson("/auth/resend", new JSONObject().put("email", email).toString(), null); } catch (Exception ignored) {}
            runOnUiThread(() -> { textStatus.setText("Письмо отправлено на " + email); showVerifyPending(email, password); });
        }).start();
    }

    /** Forgot password: ask for an email and request a reset link. */
    private void forgotPassword() {
        EditText input = new EditText(this);
        input.setHint("Email");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setText(editEmail.getText().toString().trim());
        // Turns 16 dp into pixels. At density 2.0 the padding is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(this)
            .setTitle("Восстановление пароля")
            .setMessage("Введите email — пришлём ссылку для сброса пароля.")
            .setView(input)
            .setPositiveButton("Отправить", (dlg, w) -> {
                String email = input.getText().toString().trim();
                // A blank value or one without '@' stops here with a red status. The dialog has
                // already closed, so the user must open it again.
                if (email.isEmpty() || !email.contains("@")) { textStatus.setTextColor(getResources().getColor(R.color.d_red)); textStatus.setText("Введите корректный email"); return; }
                new Thread(() -> {
                    try { org.json.JSONObject body = new org.json.JSONObject(); body.put("email", email);
                        QuavinorApi.postJson("/auth/forgot", body.toString(), null);
                    } catch (Exception ignored) {}
                    // The same neutral message is shown whether or not the request succeeded, and
                    // it does not say whether the email is registered.
                    runOnUiThread(() -> { textStatus.setTextColor(getResources().getColor(R.color.d_muted)); textStatus.setText("Если email зарегистрирован — письмо со ссылкой отправлено. Проверьте почту."); });
                }).start();
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /** Google Sign-In: no client id is configured, so only a notice is shown. */
    private void googleSignIn() {
        if ("".isEmpty()) {
            textStatus.setTextColor(getResources().getColor(R.color.d_muted));
            textStatus.setText("Вход через Google появится позже.");
            return;
        }
        textStatus.setTextColor(getResources().getColor(R.color.d_muted));
        textStatus.setText("Запуск входа через Google…");
    }

    /** Apply a server-side profile snapshot to the local profile and save it. */
    private void applyServerProfile(JSONObject p) {
        // A missing or empty profile object leaves the local profile unchanged. Each optX call
        // below also keeps the local value when its key is absent.
        if (p == null || p.length() == 0) return;
        UserProfile up = UserProfile.get();
        up.name = p.optString("name", up.name);
        up.gender = p.optInt("gender", up.gender);
        up.age = p.optInt("age", up.age);
        up.height = p.optInt("height", up.height);
        up.weight = p.optDouble("weight", up.weight);
        // A step goal of zero or less, or a missing one, keeps the local goal.
        if (p.optInt("stepGoal", 0) > 0) up.stepGoal = p.optInt("stepGoal");
        // A positive height and weight count as onboarded even without the flag. For example,
        // height 170 and weight 60 mark the profile onboarded. Nothing here sets the flag back to
        // false.
        if (p.optBoolean("onboarded", false) || (up.height > 0 && up.weight > 0)) up.onboarded = true;
        up.save();
    }

    private void route() {
        // A returning user who has completed onboarding goes straight to Connect; new ones onboard.
        UserProfile p = UserProfile.get();
        // A null profile is handled the same as one not yet onboarded.
        startActivity(new Intent(this, (p != null && p.onboarded) ? ConnectActivity.class : OnboardingActivity.class));
        finish();
    }
}
