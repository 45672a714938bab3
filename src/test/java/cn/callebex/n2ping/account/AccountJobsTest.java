/*
 * Walks the account jobs end to end. Each test starts at the launcher or at a screen, types and
 * clicks as a user would, and follows every screen it opens with next or awaitStarted. Accounts
 * are seeded on the test server or made through the screens. The asserts look at the extras of
 * started intents, BaseInfo's statics, and the server's or the local database's records. Private
 * helpers give the common paths to the phone login, e-mail login and registration screens, plus a
 * full e-mail login up to the home screen.
 */
package cn.callebex.n2ping.account;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.Database.DatabaseHelper;
import cn.callebex.n2ping.Database.User;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 2-7, 9 and 10 of JOBS.md, each from the launcher through the real screens. */
public class AccountJobsTest extends AccountTestBase {

    /** The launcher as a user with no saved login sees it (an earlier login in the same test saved one). */
    private LoginPNActivity phoneLoginScreen() {
        // commit writes at once, so the launcher created on the next line reads an empty autoLogin
        // file.
        RuntimeEnvironment.getApplication().getSharedPreferences("autoLogin", 0).edit().clear().commit();
        AppStartActivity launcher = start(AppStartActivity.class, new Intent());
        click(launcher, R.id.bt_start_login);
        // Returns the login screen the launcher's button opened.
        return next(launcher, LoginPNActivity.class);
    }

    private LoginEAActivity mailLoginScreen() {
        LoginPNActivity pn = phoneLoginScreen();
        // Goes through the phone login helper, so this path also starts with the saved login
        // cleared.
        click(pn, R.id.tv_PNlogin_useemail);
        return next(pn, LoginEAActivity.class);
    }

    /** A new e-mail account, logged in on the e-mail screen up to the home screen. */
    private void logInWithNewMail(String mail, String password) throws Exception {
        // The account exists on the server before the screen opens, and the helper returns only
        // once the home screen has been started.
        seedMail(mail, password);
        LoginEAActivity login = mailLoginScreen();
        type(login, R.id.ed_EAlogin_address, mail);
        type(login, R.id.ed_EAlogin_password, password);
        click(login, R.id.bt_EAlogin_confirm);
        awaitStarted(login, SpeedActivity.class);
    }

    /** Rows the login kept for this user in the local User table without a password (the table keeps none). */
    private static long savedWithoutPassword(android.content.Context ctx, String name) throws Exception {
        DatabaseHelper helper = new DatabaseHelper(ctx);
        // An ORMLite count of rows with this name and a null password. The helper is closed after
        // counting to release the database.
        long n = helper.getUserDao().queryBuilder().where().eq("name", name).and().isNull("password").countOf();
        helper.close();
        return n;
    }

    private RegisterPNActivity registerScreen() {
        // Unlike phoneLoginScreen, this leaves any saved login in place.
        AppStartActivity launcher = start(AppStartActivity.class, new Intent());
        click(launcher, R.id.bt_start_register);
        return next(launcher, RegisterPNActivity.class);
    }

    /** Job 2: a wrong password gets the answer's info on a red screen; the right one opens the home screen with the user. */
    @Test
    public void logInWithPhone() throws Exception {
        String phone = newPhone();
        seedPhone(phone, "abc123");
        LoginPNActivity login = phoneLoginScreen();
        // +86 shows before any country has been picked.
        assertEquals("+86", text(login, R.id.tv_country_code));
        type(login, R.id.ed_PNlogin_ph, phone);
        type(login, R.id.ed_PNlogin_password, "abc124");
        click(login, R.id.bt_PNlogin_confirm);
        // The first try uses the wrong password abc124, so the server's info comes back as the
        // message.
        assertEquals("Wrong user name or password", awaitSnack(login));
        // A refused login also sets the screen's background to R.color.wrong.
        assertEquals(login.getColor(R.color.wrong),
                ((ColorDrawable) login.findViewById(R.id.login_pn_background).getBackground()).getColor());

        type(login, R.id.ed_PNlogin_password, "abc123");
        click(login, R.id.bt_PNlogin_confirm);
        Intent home = awaitStarted(login, SpeedActivity.class);
        // The login screen finishes once the home screen starts.
        assertTrue(login.isFinishing());
        // user_id holds the name that was typed, here the phone number.
        assertEquals(phone, BaseInfo.user_id);
        assertEquals(phone, home.getStringExtra("USER_NAME"));
    }

    /** Job 3. */
    @Test
    public void logInWithMail() throws Exception {
        String mail = newMail();
        seedMail(mail, "pass99");
        LoginEAActivity login = mailLoginScreen();
        type(login, R.id.ed_EAlogin_address, mail);
        type(login, R.id.ed_EAlogin_password, "pass98");
        click(login, R.id.bt_EAlogin_confirm);
        // pass98 is one digit off from the seeded pass99, so it is refused.
        assertEquals("Wrong user name or password", awaitSnack(login));

        type(login, R.id.ed_EAlogin_password, "pass99");
        click(login, R.id.bt_EAlogin_confirm);
        Intent home = awaitStarted(login, SpeedActivity.class);
        assertEquals(mail, home.getStringExtra("USER_NAME"));
        assertEquals(mail, BaseInfo.user_id);
        // Exactly one row for this address is kept, and it has no password.
        assertEquals(1, savedWithoutPassword(login, mail));
    }

    /** Job 4: the picked code shows on the calling screen and is what the code request sends. */
    @Test
    public void pickCountryCode() throws Exception {
        RegisterPNActivity register = registerScreen();
        click(register, R.id.tv_r_country_code);
        CountryCodeActivity picker = next(register, CountryCodeActivity.class);
        ListView list = picker.findViewById(R.id.lv_country_code);
        // -1 marks not found. The loop keeps the last match.
        int uk = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals("United Kingdom  +44")) uk = i;
        }
        assertTrue(uk >= 0);
        // With no view, performItemClick still runs the list's item listener as a tap would.
        list.performItemClick(null, uk, uk);
        // The picked code reaches the register screen later, so the test idles until the field
        // reads +44.
        idleUntil("broadcast", () -> text(register, R.id.tv_r_country_code).equals("+44"));
        assertTrue(picker.isFinishing());

        // The number changes with the serial: serial 1234 gives 7700900234.
        String phone = "7700900" + (serial.incrementAndGet() % 1000);
        type(register, R.id.ed_PNregister_ph, phone);
        type(register, R.id.ed_PNregister_password, "abc123");
        type(register, R.id.ed_PNregister_password_2, "abc123");
        click(register, R.id.bt_PNregister_confirm);
        // The +44 choice travels in the intent extra, and the server logged a code under 44, so
        // the request used it.
        assertEquals("+44", awaitStarted(register, VerifyCodeActivity.class).getStringExtra("COUNTRY_CODE"));
        assertNotNull(smsCode("44", phone, "REGISTER"));
    }

    /** Job 5, then job 9's logout and logging in again with the new account. */
    @Test
    public void registerWithPhoneLogOutAndLogInAgain() throws Exception {
        String phone = newPhone();
        RegisterPNActivity register = registerScreen();
        type(register, R.id.ed_PNregister_ph, phone);
        type(register, R.id.ed_PNregister_password, "abc123");
        type(register, R.id.ed_PNregister_password_2, "abc123");
        click(register, R.id.bt_PNregister_confirm);
        VerifyCodeActivity verify = next(register, VerifyCodeActivity.class);
        // Types the code the server logged for this phone's registration.
        type(verify, R.id.et_verifycode, smsCode("86", phone, "REGISTER"));
        click(verify, R.id.bt_verifycode_confirm);
        Intent home = awaitStarted(verify, SpeedActivity.class);
        assertEquals(phone, home.getStringExtra("USER_NAME"));
        // FIRST_LOGIN marks an account just made, and no password is passed on to the home screen.
        assertTrue(home.getBooleanExtra("FIRST_LOGIN", false));
        assertFalse(home.hasExtra("USER_PASSWORD"));
        assertEquals(1, savedWithoutPassword(verify, phone));

        UserActivity user = start(UserActivity.class, new Intent());
        // The user screen is not driven until the profile shows the Free type.
        idleUntil("profile", () -> text(user, R.id.tv_user_type).equals("Free"));
        click(user, R.id.bt_user_logout);
        Intent again = awaitStarted(user, LoginPNActivity.class);
        // Logging out ends the server session for this uid.
        assertFalse(server.sessions.containsKey(Integer.parseInt(BaseInfo.uid)));
        // Opening the login screen with the logout's intent shows that the phone and +86 are
        // carried over.
        LoginPNActivity login = start(LoginPNActivity.class, again);
        assertEquals("+86", text(login, R.id.tv_country_code));
        assertEquals(phone, text(login, R.id.ed_PNlogin_ph));
        type(login, R.id.ed_PNlogin_password, "abc123");
        click(login, R.id.bt_PNlogin_confirm);
        assertEquals(phone, awaitStarted(login, SpeedActivity.class).getStringExtra("USER_NAME"));
    }

    /** Job 6: an empty address gets the screen's own message; registered, the user logs in. */
    @Test
    public void registerWithMail() throws Exception {
        String mail = newMail();
        RegisterPNActivity pn = registerScreen();
        click(pn, R.id.tv_useemail);
        RegisterEAActivity ea = next(pn, RegisterEAActivity.class);
        click(ea, R.id.BT_EAregister_confirm);
        // An empty address is refused on the screen itself with the enteremail text.
        assertEquals(ea.getString(R.string.enteremail), awaitSnack(ea));
        type(ea, R.id.ET_EAregister_ea, mail);
        click(ea, R.id.BT_EAregister_confirm);
        RegisterEAActivity2 ea2 = next(ea, RegisterEAActivity2.class);
        type(ea2, R.id.ET_EAregister_ea2, "mail123");
        click(ea2, R.id.BT_EAregister_confirm2);
        LoginEAActivity login = next(ea2, LoginEAActivity.class);
        // Reaching the login screen also finishes the first e-mail registration screen.
        assertTrue(ea.isFinishing());
        type(login, R.id.ed_EAlogin_address, mail);
        type(login, R.id.ed_EAlogin_password, "mail123");
        click(login, R.id.bt_EAlogin_confirm);
        assertEquals(mail, awaitStarted(login, SpeedActivity.class).getStringExtra("USER_NAME"));
    }

    /** Job 7: reset by SMS code, logged in with the new password, which the server now takes. */
    @Test
    public void resetPasswordBySms() throws Exception {
        String phone = newPhone();
        seedPhone(phone, "old123");
        LoginPNActivity login = phoneLoginScreen();
        click(login, R.id.tv_PNlogin_forgetPassword);
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
        click(reset, R.id.bt_reset_confirm);
        // An empty phone gets the screen's input_pn message.
        assertEquals(reset.getString(R.string.input_pn), awaitSnack(reset));
        type(reset, R.id.ed_reset_ph, phone);
        click(reset, R.id.bt_reset_confirm);
        ResetPNActivity resetPn = next(reset, ResetPNActivity.class);
        // The code for a reset is logged under RESET_PASSWORD.
        type(resetPn, R.id.et_tv_verifycode, smsCode("86", phone, "RESET_PASSWORD"));
        type(resetPn, R.id.ed_reset_password, "new123");
        type(resetPn, R.id.ed_reset_password2, "new123");
        click(resetPn, R.id.bt_verifycode_reset_confirm);
        assertEquals(phone, awaitStarted(resetPn, SpeedActivity.class).getStringExtra("USER_NAME"));
        // The old password now gets code 1, which shows the server stored new123.
        assertEquals(1, api("l3client/user/login", new JSONObject().put("username", phone)
                .put("password", "old123").put("country_code", 86)).getInt("code"));
    }

    /** Job 9: the profile fills the user centre; logout clears the saved login and the local user. */
    @Test
    public void profileAndLogOut() throws Exception {
        String mail = newMail();
        logInWithNewMail(mail, "pass77");

        UserActivity user = start(UserActivity.class, new Intent());
        // The cached login values show first; the profile answer brings the state label.
        idleUntil("profile", () -> !text(user, R.id.tv_user_state).isEmpty());
        // A newly registered e-mail account is unpaid, so its type shows Free and its state shows
        // the expired label.
        assertEquals("Free", text(user, R.id.tv_user_type));
        assertEquals(mail, text(user, R.id.tv_userMsg));
        assertEquals("已过期", text(user, R.id.tv_user_state));
        // No end date is shown for this expired account.
        assertEquals(View.GONE, user.findViewById(R.id.tv_user_date).getVisibility());
        Object queue = BaseInfo.app_requestQueue;
        start(UserActivity.class, new Intent());
        assertSame(queue, BaseInfo.app_requestQueue);   // opened again, the screen keeps the one request queue

        // Logs out from the first user screen, after a second one was opened above.
        click(user, R.id.bt_user_logout);
        LoginEAActivity again = next(user, LoginEAActivity.class);
        assertEquals(mail, text(again, R.id.ed_EAlogin_address));
        // Logout sets the saved username to "" rather than removing the key.
        assertEquals("", user.getSharedPreferences("autoLogin", 0).getString("username", null));
        DatabaseHelper helper = new DatabaseHelper(user);
        // Rows with state 1 are logged-in users, and none may remain.
        List<User> loggedIn = helper.getUserDao().queryBuilder().where().eq("state", 1).query();
        helper.close();
        assertTrue(loggedIn.isEmpty());
    }

    /** Job 9 after a restart: BaseInfo has no uid, the local database's logged-in user is asked for. */
    @Test
    public void profileAfterRestart() throws Exception {
        String mail = newMail();
        logInWithNewMail(mail, "pass44");
        String uid = BaseInfo.uid;
        // Clearing uid makes the profile look as it would after a restart.
        BaseInfo.uid = null;
        UserActivity user = start(UserActivity.class, new Intent());
        idleUntil("profile", () -> text(user, R.id.tv_user_state).equals("已过期"));
        // The screen filled in the same uid from the local database's logged-in user.
        assertEquals(uid, BaseInfo.uid);
    }

    /** Job 10: an e-mail account binds a phone by SMS code, a phone account binds an e-mail. */
    @Test
    public void bindPhoneAndMail() throws Exception {
        String mail = newMail(), phone = newPhone();
        logInWithNewMail(mail, "pass55");
        UserActivity user = start(UserActivity.class, new Intent());
        click(user, R.id.bt_bind_account);
        BindAccountActivity accounts = next(user, BindAccountActivity.class);
        click(accounts, R.id.bt_phone);
        BindPhoneActivity bindPhone = next(accounts, BindPhoneActivity.class);
        type(bindPhone, R.id.et_account, phone);
        click(bindPhone, R.id.tv_request_code);
        // The code is read only after the server has logged sending it, because the request is
        // asynchronous.
        idleUntil("code sent", () -> server.log().contains(phone + " BIND_PHONE"));
        type(bindPhone, R.id.et_verify_code, smsCode("86", phone, "BIND_PHONE"));
        click(bindPhone, R.id.bt_confirm);
        idleUntil("bound", bindPhone::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // The server record of the e-mail account now holds the phone.
        assertEquals(phone, server.account(mail).phone);

        String phone2 = newPhone(), mail2 = newMail();
        // A second account, made with a phone and a password, for the e-mail binding.
        seedPhone(phone2, "pass66");
        LoginPNActivity pn = phoneLoginScreen();
        type(pn, R.id.ed_PNlogin_ph, phone2);
        type(pn, R.id.ed_PNlogin_password, "pass66");
        click(pn, R.id.bt_PNlogin_confirm);
        awaitStarted(pn, SpeedActivity.class);
        UserActivity user2 = start(UserActivity.class, new Intent());
        click(user2, R.id.bt_bind_account);
        BindAccountActivity accounts2 = next(user2, BindAccountActivity.class);
        click(accounts2, R.id.bt_email);
        BindEmailActivity bindMail = next(accounts2, BindEmailActivity.class);
        type(bindMail, R.id.et_account, mail2);
        // This account has a password, so binding goes through with no password step.
        click(bindMail, R.id.bt_confirm);
        idleUntil("bound", bindMail::isFinishing);
        // The server record of the phone account now holds the bound e-mail.
        assertEquals(mail2, server.account(phone2).mail);
    }
}
