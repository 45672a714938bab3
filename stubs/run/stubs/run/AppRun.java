package stubs.run;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.callebex.n2ping.R;

import cn.callebex.n2ping.UI.Activity.AppStartActivity;
import stubs.server.ApiServer;
import stubs.server.Gateway;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start command (see README): starts the stand-in servers from stubs/ on this machine, then the app's
 * launcher under Robolectric, and follows the screens it opens, leaving a PNG of each under target/screens/.
 * Not a test: surefire skips it unless asked for with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppRun {

    static ApiServer api;
    static Gateway gateway;

    @BeforeClass
    public static void startServers() throws Exception {
        api = ApiServer.start(0);
        gateway = Gateway.start(0);
        api.entrancePorts = java.util.Collections.singletonList(gateway.ports.get(0));
        System.setProperty("n2ping.pre", api.url());
        System.setProperty("n2ping.pre_h5", api.url());
        System.setProperty("n2ping.qq_graph", api.url());
        System.setProperty("n2ping.weibo_api", api.url());
        System.setProperty("n2ping.alipay_target_id", "n2ping-run");
    }

    /** A new user: the launcher, registering by phone with the SMS code from the stand-in's log, the home screen. */
    @Test
    public void run() throws Exception {
        // Frames only when the clock moves: the home screen's banner animation loops forever.
        ShadowChoreographer.setPaused(true);
        Activity launcher = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        shot(launcher, "1-launcher");
        launcher.findViewById(R.id.bt_start_register).performClick();
        Activity register = next(launcher);
        ((EditText) register.findViewById(R.id.ed_PNregister_ph)).setText(PHONE);
        ((EditText) register.findViewById(R.id.ed_PNregister_password)).setText("abc12345");
        ((EditText) register.findViewById(R.id.ed_PNregister_password_2)).setText("abc12345");
        shot(register, "2-register");
        register.findViewById(R.id.bt_PNregister_confirm).performClick();
        Activity verify = next(register);
        Matcher code = Pattern.compile("SMS \\+86 " + PHONE + " REGISTER: (\\d+)").matcher(api.log());
        code.find();
        ((EditText) verify.findViewById(R.id.et_verifycode)).setText(code.group(1));
        shot(verify, "3-verify-code");
        verify.findViewById(R.id.bt_verifycode_confirm).performClick();
        Activity home = next(verify);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        shot(home, "4-home");
    }

    static final String PHONE = "13800138000";

    /** Waits for the screen the activity starts, the way the system would bring it up. */
    static Activity next(Activity from) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen opened from " + from + "\n" + api.log());
    }

    static void shot(Activity activity, String name) throws Exception {
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name + ".png");
    }
}
