/*
 * Exercises LoginActivity against the cloud object, whose request log and received bodies the
 * tests read. Helpers fill in the email and password fields and press the login button. Replies
 * arrive off the main thread, so the tests poll until the button is enabled again or the activity
 * finishes. Covered cases include sign-up and the duplicate-email error, client-side checks that
 * send nothing, and sign-in routing to Onboarding or Connect according to the server profile. The
 * rest are a band MAC restored from synced data, password reset, the Google notice, continuing a
 * stored session, and the email-verify dialog; register calls QuavinorApi directly to prepare
 * server accounts.
 */
package com.zallelin.test2025.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zallelin.test2025.R;
import com.zallelin.test2025.quavinor.QuavinorApi;
import com.zallelin.test2025.quavinor.QuavinorSync;
import com.zallelin.test2025.quavinor.UserProfile;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: LoginActivity against the cloud stand-in. */
public class LoginActivityTest extends UiBase {

    /**
     * Eight random characters keep each account new, so the server never treats it as already
     * registered.
     */
    private static String newEmail() { return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.ru"; }

    private static LoginActivity open() { return Robolectric.buildActivity(LoginActivity.class).setup().get(); }

    private static void submit(LoginActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.quavinor_email)).setText(email);
        ((EditText) a.findViewById(R.id.quavinor_password)).setText(password);
        a.findViewById(R.id.quavinor_login_button).performClick();
    }

    private static TextView status(LoginActivity a) { return a.findViewById(R.id.quavinor_status); }

    /** Submits and waits for the red «Ошибка: …» line. */
    private static void assertServerError(LoginActivity a, String email, String password, String error) {
        submit(a, email, password);
        // The button is disabled while a request is in flight, so its re-enabling marks the reply
        // as handled.
        await(() -> a.findViewById(R.id.quavinor_login_button).isEnabled());
        assertEquals("Ошибка: " + error, status(a).getText().toString());
        // Errors are shown in red; the forgot-password confirmation uses the muted colour instead.
        assertEquals(a.getResources().getColor(R.color.d_red), status(a).getCurrentTextColor());
        assertFalse(a.isFinishing());
    }

    /** The new account's session: token and device key. */
    private static JSONObject register(String email) throws Exception {
        // Posts with a null token and parses the reply body, which carries token and device_key.
        QuavinorApi.Response r = QuavinorApi.postJson("/auth/register",
                new JSONObject().put("email", email).put("password", "password1").toString(), null);
        return new JSONObject(r.body);
    }

    @Test
    public void createAccountReachesTheServerAndOpensOnboarding() {
        String email = newEmail();
        LoginActivity a = open();
        // The sign-up tab relabels the main button to Create account.
        a.findViewById(R.id.tab_signup).performClick();
        assertEquals("Создать аккаунт", ((TextView) a.findViewById(R.id.quavinor_login_button)).getText().toString());
        submit(a, email, "password1");
        // Success finishes Login after starting Onboarding.
        await(a::isFinishing);
        assertEquals(OnboardingActivity.class.getName(), startedName());
        // Each log line holds the method, path and body, so the email in it proves the request
        // reached the server.
        assertTrue(cloud.log().stream().anyMatch(l -> l.startsWith("POST /auth/register") && l.contains(email)));
        assertFalse(QuavinorApi.token(a).isEmpty());
        assertEquals(email, QuavinorApi.email(a));
        // The dk- prefix shows that the device key came from the server's reply.
        assertTrue(QuavinorApi.deviceKey(a).startsWith("dk-"));   // the server's key, not a local one

        // The same email again is refused by the server, and the error is shown.
        LoginActivity again = open();
        again.findViewById(R.id.tab_signup).performClick();
        // A second sign-up with the same email must show the server's already-registered error.
        assertServerError(again, email, "password1", "Этот email уже зарегистрирован");
    }

    @Test
    public void signUpValidationsSendNothing() {
        LoginActivity a = open();
        // Empty fields are refused before any mode-specific check.
        submit(a, "", "");
        assertEquals("Введите email и пароль", status(a).getText().toString());
        a.findViewById(R.id.tab_signup).performClick();
        // In sign-up mode a value without an email form is refused, and a 7-character password
        // falls one short of the 8-character minimum.
        submit(a, "nobody", "password1");
        assertEquals("Для регистрации нужен email", status(a).getText().toString());
        submit(a, "short@mail.ru", "1234567");
        assertEquals("Пароль — не короче 8 символов", status(a).getText().toString());
        assertTrue(a.findViewById(R.id.quavinor_login_button).isEnabled());
        // Neither refused value may reach the server; the quoted \"nobody\" matches it as a JSON
        // string.
        assertFalse(cloud.log().stream().anyMatch(l -> l.contains("short@mail.ru") || l.contains("\"nobody\"")));
    }

    @Test
    public void signInRoutesByTheServerProfileAndShowsServerErrors() throws Exception {
        // A new profile on the server: onboarding.
        String fresh = newEmail();
        register(fresh);
        LoginActivity a = open();
        // A wrong password shows the server error and keeps Login open; the right password then
        // signs in.
        assertServerError(a, fresh, "wrong-pass", "Неверный email или пароль");
        submit(a, fresh, "password1");
        await(a::isFinishing);
        // A fresh server profile routes to Onboarding.
        assertEquals(OnboardingActivity.class.getName(), startedName());

        // A profile kept on the server: Connect, with its values taken over.
        String sized = newEmail();
        // Stores height, weight and step goal under the new account's token, so sign-in finds a
        // filled profile.
        QuavinorApi.postJson("/api/profile", new JSONObject().put("height", 181).put("weight", 77.5)
                .put("stepGoal", 12000).toString(), register(sized).getString("token"));
        LoginActivity c = open();
        submit(c, sized, "password1");
        await(c::isFinishing);
        // A filled server profile skips Onboarding, and its values overwrite the local
        // UserProfile.
        assertEquals(ConnectActivity.class.getName(), startedName());
        assertEquals(181, UserProfile.get().height);
        assertEquals(77.5, UserProfile.get().weight, 1e-9);
        assertEquals(12000, UserProfile.get().stepGoal);

        // A band the account's device synced comes back at sign-in on a fresh install.
        String banded = newEmail();
        JSONObject session = register(banded);
        // The session holds this account's real token and device key, so the sync below is sent as
        // that device.
        signIn(banded, session.getString("token"), session.getString("device_key"));
        UserProfile.get().savedBandMac = MAC;
        // A battery record of dataType 9 pushed into QuavinorSync makes it post to /api/sync.
        QuavinorSync.get().onBleData(Map.of("dataType", "9", "dicData", Map.of("batteryLevel", "80")));
        // Polls the received sync bodies until one pairs this MAC with this device key.
        await(() -> cloud.received("/api/sync").stream().anyMatch(j -> MAC.equals(j.optString("bandMac"))
                && session.optString("device_key").equals(j.optString("deviceKey"))));
        // Clearing and saving the MAC and dropping the session leaves only the server able to
        // supply the MAC back.
        UserProfile.get().savedBandMac = "";
        UserProfile.get().save();
        QuavinorApi.clearSession(app());
        LoginActivity b = open();
        submit(b, banded, "password1");
        await(b::isFinishing);
        // Sign-in restored the MAC from the server's record of this device's sync.
        assertEquals(MAC, UserProfile.get().savedBandMac);
    }

    @Test
    public void forgotPasswordAndGoogle() {
        LoginActivity a = open();
        ((EditText) a.findViewById(R.id.quavinor_email)).setText("not-an-email");
        // Forgot reads the email field; the dialog's positive button confirms the request.
        a.findViewById(R.id.quavinor_forgot).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A malformed address is rejected locally in red, before any request is sent.
        assertEquals("Введите корректный email", status(a).getText().toString());
        assertEquals(a.getResources().getColor(R.color.d_red), status(a).getCurrentTextColor());

        ((EditText) a.findViewById(R.id.quavinor_email)).setText("lost@mail.ru");
        a.findViewById(R.id.quavinor_forgot).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A valid address gets a reply in the muted colour, and the logged request body is exactly
        // the email.
        await(() -> status(a).getText().toString().startsWith("Если email зарегистрирован"));
        assertEquals(a.getResources().getColor(R.color.d_muted), status(a).getCurrentTextColor());
        assertTrue(cloud.log().contains("POST /auth/forgot {\"email\":\"lost@mail.ru\"}"));

        a.findViewById(R.id.quavinor_google).performClick();
        // Google sign-in only shows a notice and starts no activity.
        assertEquals("Вход через Google появится позже.", status(a).getText().toString());
        assertNull(started());
    }

    @Test
    public void continueAsTheSignedInUser() {
        signIn("kept@mail.ru", "tok-kept", "dk-kept");
        LoginActivity a = open();
        TextView cont = a.findViewById(R.id.quavinor_continue_button);
        // A stored session makes Login show Continue and prefill the email field.
        assertTrue(cont.isShown());
        assertEquals("Продолжить как kept@mail.ru", cont.getText().toString());
        assertEquals("kept@mail.ru", ((EditText) a.findViewById(R.id.quavinor_email)).getText().toString());
        cont.performClick();
        assertTrue(a.isFinishing());
        assertEquals(OnboardingActivity.class.getName(), startedName());
    }

    @Test
    public void verifyPromptResendsAndRechecks() throws Exception {
        String email = newEmail();
        register(email);
        LoginActivity a = open();
        // showVerifyPending is private, so reflection calls it to open the verify dialog directly.
        Method show = LoginActivity.class.getDeclaredMethod("showVerifyPending", String.class, String.class);
        show.setAccessible(true);
        show.invoke(a, email, "password1");
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> status(a).getText().toString().equals("Письмо отправлено на " + email));
        assertTrue(cloud.log().contains("POST /auth/resend {\"email\":\"" + email + "\"}"));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != first && again.isShowing());

        ((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
        assertEquals(OnboardingActivity.class.getName(), startedName());
        assertFalse(QuavinorApi.token(a).isEmpty());
        assertEquals(email, QuavinorApi.email(a));
    }
}
