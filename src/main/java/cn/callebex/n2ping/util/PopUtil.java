/*
 * Builds and shows an AlertDialog from one JSON object in a single pass. Title and message come
 * from optional strings. Each of up to three button entries becomes a dialog button whose listener
 * keeps that entry's url. A JSON error stops the work before show(), so a malformed object shows
 * nothing and is only logged.
 */
package cn.callebex.n2ping.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.callebex.n2ping.Tools.LogTool;

/**
 * Shows a server pop-up that carries its own buttons: "pop_title", "pop_content" and
 * "buttons" [{"text", optional "url"}]. A button with a url opens it in a viewer; every button
 * closes the dialog.
 */
public class PopUtil {

    public static void pop_new(final Activity act, JSONObject obj) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(obj.optString("pop_title"));
            builder.setMessage(obj.optString("pop_content"));
            JSONArray buttons = obj.getJSONArray("buttons");
            // An AlertDialog has three button slots (positive, negative, neutral), so entries past
            // index 2 are skipped. An empty array gives a dialog with no buttons.
            for (int i = 0; i < buttons.length() && i < 3; i++) {
                JSONObject button = buttons.getJSONObject(i);
                // Each pass makes a new final local, so every listener keeps its own entry's link.
                // A missing url becomes "", and that button only dismisses.
                final String url = button.optString("url", "");
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!url.isEmpty()) {
                            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        dialog.dismiss();
                    }
                };
                // Unlike url, text is required. A button without it throws JSONException, so none
                // of the buttons is added and no dialog is shown.
                String text = button.getString("text");
                // The array index picks the slot: 0 is positive, 1 is negative and 2 is neutral.
                if (i == 0) {
                    builder.setPositiveButton(text, listener);
                } else if (i == 1) {
                    builder.setNegativeButton(text, listener);
                } else {
                    builder.setNeutralButton(text, listener);
                }
            }
            builder.create().show();
        } catch (JSONException e) {
            LogTool.logException("pop", e);
        }
    }
}
