/*
 * Holds the pages of a tabbed ViewPager as two parallel lists that only add fills, so index i
 * gives page i and its tab text, and the order of add calls is the tab order.
 */
package com.dravanex.pinterestdownloader.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages added with add(fragment, title), in order. The titles are the tab texts.
 */
class ViewPagerAdapter(var context: Context, fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager) {
    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String>()

    fun add(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
        // Without this call the pager keeps its old count, and the new page and tab do not appear.
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }
}
