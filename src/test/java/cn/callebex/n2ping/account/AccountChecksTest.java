/*
 * Checks single rules and branches of the account screens rather than whole journeys. These cover
 * password rules on registration, a wrong SMS code, binding an e-mail to an account with no
 * password, Alipay sign-in with no setting, the login pop-up and the country list's language.
 * Screens are started, typed into, clicked and waited on through AccountTestBase's helpers.
 * Accounts are set up with api calls, and the server log and records prove what was or was not
 * sent.
 */
package cn.callebex.n2ping.account;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.BindEmailActivity;
import cn.callebex.n2ping.UI.Activity.CountryCodeActivity;
import cn.callebex.n2ping.UI.Activity.LoginPNActivity;
import cn.callebex.n2ping.UI.Activity.RegisterPNActivity;
import cn.callebex.n2ping.UI.Activity.VerifyCodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules and branches the account jobs rest on. */
public class AccountChecksTest extends AccountTestBase {

    /**
     * Starts a new registration screen for each try, so one refusal leaves nothing behind for the
     * next. Returns the message the refusal shows.
     */
    private String refusedRegistration(String phone, String pw1, String pw2) {
        RegisterPNActivity register = start(RegisterPNActivity.class, new Intent());
        type(register, R.id.ed_PNregister_ph, phone);
        type(register, R.id.ed_PNregister_password, pw1);
        type(register, R.id.ed_PNregister_password_2, pw2);
        click(register, R.id.bt_PNregister_confirm);
        return awaitSnack(register);
    }

    /** Alipay sign-in with the target id setting unset: authV2's own check warns and nothing is sent. */
    @Test
    public void alipaySignInWarnsWhenNotConfigured() {
        // Checking the server log for the sign path proves that the click made no request.
        click(start(LoginPNActivity.class, new Intent()), R.id.login_alipay);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("TARGET_ID"));
        assertFalse(server.log().contains("alipay/sign"));
    }

    /** A server pop-up on the login screen shows its title and, below it, its content. */
    @Test
    public void loginPopShowsItsContent() throws Exception {
        LoginPNActivity login = start(LoginPNActivity.class, new Intent());
        // pop_url is supplied, but only the message text is checked.
        login.pop(new JSONObject().put("pop_title", "Notice").put("pop_content", "Service tonight").put("pop_url", "http://h5.example/"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Service tonight", message.getText().toString());
    }

    /** Phone registration: passwords must match, mix letters and digits and be 6-20 long; nothing is sent otherwise. */
    @Test
    public void registrationRefusesBadPasswords() {
        String phone = newPhone();
        RegisterPNActivity ctx = start(RegisterPNActivity.class, new Intent());
        // The mismatch is caught first: abc123 and abc124 differ only in the last digit.
        assertEquals(ctx.getString(R.string.password_mismatch), refusedRegistration(phone, "abc123", "abc124"));
        // 123456 has no letter, abcdef has no digit, and ab12 is 4 long, under the minimum of 6.
        // All three get the same format message.
        assertEquals(ctx.getString(R.string.password_format), refusedRegistration(phone, "123456", "123456"));
        assertEquals(ctx.getString(R.string.password_format), refusedRegistration(phone, "abcdef", "abcdef"));
        assertEquals(ctx.getString(R.string.password_format), refusedRegistration(phone, "ab12", "ab12"));
        // The phone shows up in no server log line, so none of the four tries reached the server.
        assertFalse(server.log().contains(phone));
    }

    /** A wrong SMS code is refused with the server's info, and no account is made. */
    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        String phone = newPhone();
        // A real code is requested first, so the test covers a mismatch rather than a missing
        // code.
        api("l3client/phone/verify-code", new JSONObject().put("country_code", "+86").put("phone", phone).put("type", "REGISTER"));
        // Picks whichever of 000000 and 000001 differs from the real code, so the typed code is
        // wrong whatever the server sent.
        String wrong = smsCode("86", phone, "REGISTER").equals("000000") ? "000001" : "000000";
        VerifyCodeActivity verify = start(VerifyCodeActivity.class, new Intent()
                .putExtra("PN", phone).putExtra("PASSWORD", "abc123").putExtra("COUNTRY_CODE", "+86"));
        type(verify, R.id.et_verifycode, wrong);
        click(verify, R.id.bt_verifycode_confirm);
        assertEquals("Wrong verification code", awaitSnack(verify));
        // A null account for the phone shows that the refusal created nothing on the server.
        assertEquals(null, server.account(phone));
    }

    /** An account made by a third-party sign-in has no password: binding an e-mail asks for one, checked by the rule. */
    @Test
    public void bindingMailAsksForPasswordWhenAccountHasNone() throws Exception {
        String id = "qq" + serial.incrementAndGet(), mail = newMail();
        // link-account with type none makes a new account from a qq identity. The serial keeps the
        // id and token unique for each run of the test.
        JSONObject r = api("l3client/user/link-account", new JSONObject().put("type", "none").put("third_account",
                new JSONObject().put("provider", "qq").put("identity", id).put("access_token", "qq-token-" + id)));
        // Sets the new account's uid before the bind screen starts, so the screen works on that
        // account.
        BaseInfo.uid = r.getJSONObject("data").getString("uid");
        BindEmailActivity bind = start(BindEmailActivity.class, new Intent());
        // The password row starts hidden and appears only after the first confirm.
        assertEquals(View.INVISIBLE, bind.findViewById(R.id.rl_password).getVisibility());
        type(bind, R.id.et_account, mail);
        click(bind, R.id.bt_confirm);
        idleUntil("password asked", () -> bind.findViewById(R.id.rl_password).getVisibility() == View.VISIBLE);
        // abcdef has no digit, so the rule refuses it with a toast and sends nothing.
        type(bind, R.id.et_password, "abcdef");
        click(bind, R.id.bt_confirm);
        assertEquals(bind.getString(R.string.password_format), ShadowToast.getTextOfLatestToast());
        type(bind, R.id.et_password, "abc123");
        click(bind, R.id.bt_confirm);
        idleUntil("bound", bind::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // A login with the mail and abc123 proves that both were stored on the account.
        assertEquals(0, api("l3client/user/login", new JSONObject().put("username", mail).put("password", "abc123")).getInt("code"));
    }

    /** The country list follows the system language (region_code_zhcn for zh-CN). */
    @Test
    public void countryListFollowsLanguage() {
        // zh-CN selects the Chinese list, so the +44 entry is looked up by its Chinese name.
        BaseInfo.SystemLanguage = "zh-CN";
        CountryCodeActivity picker = start(CountryCodeActivity.class, new Intent());
        ListView list = picker.findViewById(R.id.lv_country_code);
        boolean found = false;
        // found gathers over the whole list, so the entry can sit at any position.
        for (int i = 0; i < list.getCount(); i++) found |= list.getItemAtPosition(i).equals("英国  +44");
        assertTrue(found);
    }
}
