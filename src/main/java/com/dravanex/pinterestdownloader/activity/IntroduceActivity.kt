/*
 * Runs a five-page guide in a ViewPager with a row of dot indicators and previous/next buttons.
 * onCreate restores the current page and reads the "first_run" flag, then initViews builds the
 * dots and pages and wires the listeners. Page changes from a swipe or a button both go through
 * currentPage and updateDots, which moves the pager and recolours the dots. On a first run the
 * toolbar is hidden. Leaving the last page, by the start button or by swiping past it, then calls
 * goHome, which records that the guide was seen and opens HomeActivity.
 */
package com.dravanex.pinterestdownloader.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.adapter.ViewPagerAdapter
import com.dravanex.pinterestdownloader.fragment.IntroduceFragment
import com.dravanex.pinterestdownloader.util.SettingUtils

class IntroduceActivity : AppCompatActivity() {
  lateinit var viewPager: ViewPager
  lateinit var layoutDots: LinearLayout
  lateinit var nextButton: Button
  lateinit var prevButton: Button
  lateinit var toolbar: Toolbar
  /**
   * Placeholder until initViews replaces it with the guide_description string array, which must
   * hold at least five entries because addBottomDots reads indices 0 to 4.
   */
  var descriptionArr = arrayOfNulls<String>(5)
  var counterPageScroll = 0
  /**
   * Its fixed size of five sets how many dots appear and which index (4) counts as the last page
   * in the scroll and button logic.
   */
  var dots = arrayOfNulls<TextView>(5)
  var currentPage = 0
  var isFirstRun = false
  var isLastPageSwiped = false
  lateinit var adapter: ViewPagerAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_introduce)
    if (savedInstanceState != null) currentPage = savedInstanceState.getInt(CURRENT_PAGE)
    if (intent != null) isFirstRun = intent.getBooleanExtra("first_run", false)
    initViews()
  }

  fun initViews() {
    toolbar = findViewById(R.id.toolbar)
    prevButton = findViewById(R.id.previous)
    nextButton = findViewById(R.id.next)
    viewPager = findViewById(R.id.viewPager)
    layoutDots = findViewById(R.id.layoutDots)
    if (isFirstRun) {
      toolbar.visibility = View.GONE
    } else {
      setSupportActionBar(toolbar)
      supportActionBar!!.setDisplayShowHomeEnabled(true)
      supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
    adapter = ViewPagerAdapter(this@IntroduceActivity, supportFragmentManager)
    descriptionArr = resources.getStringArray(R.array.guide_description)
    // Must run after the adapter and descriptions exist and before the adapter is attached to the
    // pager, since it fills both the dot row and the adapter's page list.
    addBottomDots()
    viewPager.adapter = adapter
    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // A repeated settled scroll on the last page counts as swiping past it
        if (position == dots.size - 1 && positionOffset == 0f && !isLastPageSwiped) {
          // The first settled callback on page 4 only raises the counter from 0 to 1, so merely
          // arriving on the last page triggers nothing; a second one in a row sets
          // isLastPageSwiped, which also keeps goHome from firing twice.
          if (counterPageScroll != 0) {
            isLastPageSwiped = true
            if (isFirstRun) {
              goHome()
            }
          }
          counterPageScroll++
        } else {
          counterPageScroll = 0
        }
      }

      override fun onPageSelected(position: Int) {
        currentPage = position
        updateDots()
      }

      override fun onPageScrollStateChanged(state: Int) {}
    })
    prevButton.setOnClickListener {
      if (currentPage > 0) {
        currentPage--
        updateDots()
      }
    }
    nextButton.setOnClickListener {
      // On the last page the button shows "start" and only acts on a first run; otherwise
      // updateDots hides it there.
      if (currentPage < descriptionArr.size - 1) {
        currentPage++
        updateDots()
      } else if (isFirstRun && currentPage == descriptionArr.size - 1) {
        goHome()
      }
    }
    // Syncs the pager, dots and buttons with a page restored from saved state.
    updateDots()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt(CURRENT_PAGE, currentPage)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      finish()
    }
    return super.onOptionsItemSelected(item)
  }

  private fun addBottomDots() {
    for (i in dots.indices) {
      dots[i] = TextView(this)
      val dot = dots[i]
      dot!!.text = Html.fromHtml("&#8226;")
      dot.textSize = 35f
      dot.setTextColor(Color.GRAY)
      layoutDots.addView(dot)
    }
    adapter.add(IntroduceFragment.newInstance(0, descriptionArr[0].toString()), "")
    adapter.add(IntroduceFragment.newInstance(1, descriptionArr[1].toString()), "")
    adapter.add(IntroduceFragment.newInstance(2, descriptionArr[2].toString()), "")
    adapter.add(IntroduceFragment.newInstance(3, descriptionArr[3].toString()), "")
    adapter.add(IntroduceFragment.newInstance(4, descriptionArr[4].toString()), "")
  }

  fun updateDots() {
    // Setting the pager item also fires onPageSelected, which writes the same page back, so button
    // and swipe changes settle on one value.
    viewPager.currentItem = currentPage
    if (dots.size > 0) {
      for (i in dots.indices) {
        if (i == currentPage) {
          val dot = dots[currentPage]
          dot!!.setTextColor(Color.WHITE)
        } else {
          val dot = dots[i]
          dot!!.setTextColor(Color.GRAY)
        }
      }
      // Reset first so the label reads "next" again after moving back from the last page.
      nextButton.setText(R.string.next)
      if (currentPage == dots.size - 1) {
        if (isFirstRun) {
          nextButton.visibility = View.VISIBLE
          nextButton.setText(R.string.start)
        } else {
          nextButton.visibility = View.INVISIBLE
        }
        prevButton.visibility = View.VISIBLE
      } else if (currentPage == 0) {
        prevButton.visibility = View.INVISIBLE
        nextButton.visibility = View.VISIBLE
      } else {
        prevButton.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE
      }
    }
  }

  fun goHome() {
    // Marks the guide as seen before leaving, and finishing afterwards keeps the back button from
    // returning here.
    SettingUtils.setFirstRun()
    startActivity(Intent(this@IntroduceActivity, HomeActivity::class.java))
    finish()
  }

  companion object {
    const val CURRENT_PAGE = "current"
  }
}
