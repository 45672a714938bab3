package cn.callebex.n2ping.Tools;

import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import cn.callebex.n2ping.R;

public class SnackBarTool {
    /**
     * Shows a short Snackbar with a white background. Its text is colored from R.color.wrong.
     * snackbar_text is the design library's id for the message view.
     */
    public static void showSnack(View view, String msg) {
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_SHORT);
        View mView = snackbar.getView();
        mView.setBackgroundColor(0xFFFFFFFF);
        TextView tv = (TextView) mView.findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.wrong));
        snackbar.show();
    }
}
