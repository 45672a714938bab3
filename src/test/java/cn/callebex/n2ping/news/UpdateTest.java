/*
 * Makes the API server require client version 99.0, logs in, and confirms the update prompt. Its
 * positive button must download the update into the external cache and start an install intent for
 * it through the file provider. The finally block restores the server's minimum version and the
 * static outdated flag, which would otherwise carry into later tests in the same process.
 */
package cn.callebex.n2ping.news;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.SpeedActivity;
import cn.callebex.n2ping.core.callebex.CallebexCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpdateTest extends NewsTestBase {

    @Test
    public void anOutdatedClientDownloadsTheUpdateAndAsksToInstallIt() throws Exception {
        // 99.0 is above the app's version, so the startup answer marks the client outdated.
        server.minClientVersion = "99.0";
        try {
            SpeedActivity home = loginToHome();
            assertTrue(CallebexCore.app_outdated);
            AlertDialog prompt = null;
            // Keeps the last AlertDialog that is still showing among those shown so far.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing()) prompt = (AlertDialog) d;
            assertEquals(home.getString(R.string.confirm), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Intent install = awaitStarted(home, "install intent", i -> Intent.ACTION_VIEW.equals(i.getAction()));
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://cn.callebex.n2ping.fileProvider/update/n2ping.apk", install.getDataString());
            File apk = new File(home.getExternalCacheDir(), "update/n2ping.apk");
            try (ZipFile z = new ZipFile(apk)) {      // whole (the zip's directory is at its end), and the stand-in's
                // The entry's text names 99.0, which ties the downloaded file to this test's
                // server setting.
                assertEquals("N2ping update, minimum client version 99.0",
                        new String(z.getInputStream(z.getEntry("update.txt")).readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            server.minClientVersion = "0";
            CallebexCore.app_outdated = false;   // as in a fresh process, for the tests after this one
        }
    }
}
