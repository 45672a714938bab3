// Stand-in for com.jude.rollviewpager.OnItemClickListener (RollViewPager, not served by Maven Central).
package com.jude.rollviewpager;

public interface OnItemClickListener {
    void onItemClick(int position);
}
