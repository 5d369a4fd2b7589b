// Stand-in for the Spotlight library (com.takusemba.spotlight), which no registry here serves. Only
// the members HomeActivity.runSpotlight calls: an overlay over the activity dims everything but a
// circle around each target in turn and shows its description; a tap moves to the next target.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

class Spotlight private constructor(private val activity: Activity) {
    private var duration = 1000L
    private var animation: TimeInterpolator = DecelerateInterpolator(2f)
    private var targets = listOf<SimpleTarget>()
    private var startedListener: () -> Unit = {}
    private var endedListener: () -> Unit = {}

    fun setDuration(duration: Long) = apply { this.duration = duration }

    fun setAnimation(animation: TimeInterpolator) = apply { this.animation = animation }

    fun setTargets(vararg targets: SimpleTarget) = apply { this.targets = targets.toList() }

    fun setOnSpotlightStartedListener(listener: () -> Unit) = apply { startedListener = listener }

    fun setOnSpotlightEndedListener(listener: () -> Unit) = apply { endedListener = listener }

    fun start() {
        startedListener()
        val decor = activity.window.decorView as ViewGroup
        val overlay = Overlay()
        decor.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay.alpha = 0f
        // In this stub, the duration and the interpolator drive only this fade-in of the overlay,
        // and each target's circle appears at once; the Spotlight library also animates the circle
        // opening around each target.
        overlay.animate().alpha(1f).setDuration(duration).setInterpolator(animation).start()
        overlay.setOnClickListener {
            if (overlay.index < targets.size - 1) {
                overlay.show(overlay.index + 1)
            } else {
                decor.removeView(overlay)
                endedListener()
            }
        }
        overlay.show(0)
    }

    @SuppressLint("ViewConstructor")
    private inner class Overlay : FrameLayout(activity) {
        var index = 0
        private val description = TextView(activity)
        private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        private val location = IntArray(2)
        private val origin = IntArray(2)

        init {
            setWillNotDraw(false)
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            description.setTextColor(Color.WHITE)
            description.textSize = 18f
            addView(description, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

        fun show(index: Int) {
            this.index = index
            description.text = targets[index].description
            invalidate()
        }

        // The target is measured when drawn, so a view laid out after start() is still found.
        override fun onDraw(canvas: Canvas) {
            val target = targets[index]
            target.point.getLocationInWindow(location)
            getLocationInWindow(origin)
            canvas.drawColor(DIM)
            canvas.drawCircle(
                (location[0] - origin[0] + target.point.width / 2).toFloat(),
                (location[1] - origin[1] + target.point.height / 2).toFloat(),
                target.radius, clear)
        }
    }

    companion object {
        private const val DIM = 0xCC000000.toInt()

        fun with(activity: Activity) = Spotlight(activity)
    }
}
