/*
 * Robolectric tests of IntroduceActivity, the five-page guide, in its two modes. Started with
 * first_run true, it ends on a start button that clears the first-run flag and opens HomeActivity.
 * Opened from the home menu, it has an up arrow and no start button, and it leaves the flag alone.
 */
package com.dravanex.pinterestdownloader

import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.ActionBar
import com.dravanex.pinterestdownloader.TestHost.app
import com.dravanex.pinterestdownloader.activity.HomeActivity
import com.dravanex.pinterestdownloader.activity.IntroduceActivity
import com.dravanex.pinterestdownloader.util.SettingUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class GuideTest {

    /**
     * Checks the pager's current page and that only the dot for that page is white while the other
     * four are gray. dots holds nullable views, hence the !!.
     */
    private fun assertOnPage(guide: IntroduceActivity, page: Int) {
        assertEquals(page, guide.viewPager.currentItem)
        assertEquals((0 until 5).map { if (it == page) Color.WHITE else Color.GRAY }, guide.dots.map { it!!.currentTextColor })
    }

    @Test
    fun firstRunGoesThroughThePagesAndStartsHome() {
        val guide = Robolectric.buildActivity(IntroduceActivity::class.java,
            Intent(app, IntroduceActivity::class.java).putExtra("first_run", true)).setup().get()
        assertOnPage(guide, 0)
        assertEquals(View.INVISIBLE, guide.prevButton.visibility)
        repeat(4) { guide.nextButton.performClick() }
        assertOnPage(guide, 4)
        guide.prevButton.performClick()
        assertOnPage(guide, 3)
        guide.nextButton.performClick()
        // After going back and then forward again, the last page's next button reads start.
        assertEquals(app.getString(R.string.start), guide.nextButton.text)

        guide.nextButton.performClick()
        // Clicking start on the last page clears the flag, starts HomeActivity and finishes the
        // guide.
        assertFalse(SettingUtils.firstRun())
        assertEquals(HomeActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun openedFromTheMenuItHasAnUpArrowAndNoStart() {
        val home = TestHost.home()
        home.onOptionsItemSelected(RoboMenuItem(R.id.menu_guide))
        val intent = shadowOf(home).nextStartedActivity
        val guide = Robolectric.buildActivity(IntroduceActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, guide.toolbar.visibility)
        assertTrue(guide.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // Opened from the menu, the last page hides the next button instead of offering start.
        repeat(4) { guide.nextButton.performClick() }
        assertEquals(View.INVISIBLE, guide.nextButton.visibility)

        guide.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(guide.isFinishing)
        // Leaving through the up arrow only finishes the guide, and the first-run flag keeps its
        // value.
        assertTrue(SettingUtils.firstRun())
    }
}
