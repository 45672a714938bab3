/*
 * An activity whose creation only passes the saved state to BaseActivity; it sets no layout of its
 * own and binds none of its drawer, pager or tab fields to views.
 */
package cn.callebex.n2ping.UI.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;

import cn.callebex.n2ping.BaseClass.BaseActivity;

public class StartSpeedActivity extends BaseActivity {

    //抽屉式导航
    private DrawerLayout mDrawerLayout;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
