/*
 * Declares an empty support-library Fragment subclass that adds no behaviour.
 */
package cn.callebex.n2ping.BaseClass;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
