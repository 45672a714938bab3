/*
 * Shows the activity_login_error layout and adds no behaviour of its own beyond what BaseActivity
 * provides.
 */
package cn.callebex.n2ping.UI.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.R;

public class LoginErrorActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_error);
    }
}
