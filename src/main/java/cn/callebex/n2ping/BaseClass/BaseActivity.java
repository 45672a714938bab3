/*
 * Each activity built on this registers itself with AppManager once it is created and leaves that
 * list just before it is destroyed.
 */
package cn.callebex.n2ping.BaseClass;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.callebex.n2ping.util.AppManager;

public class BaseActivity extends AppCompatActivity {

    public static BaseActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.removeActivity(this);
        super.onDestroy();
    }
}
