/*
 * A Dialog rather than an Activity, showing dialog_loading. A touch outside does not close it, but
 * the back key still can.
 */
package cn.callebex.n2ping.UI.Activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.callebex.n2ping.R;

/** The loading spinner shown while a request runs. */
public class LoadingDialogActivity extends Dialog {

    public LoadingDialogActivity(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
    }
}
