// Stand-in for the Spotlight library's SimpleTarget (com.takusemba.spotlight), which no registry
// here serves: the view to circle, the circle's radius and the text shown beside it.
package com.takusemba.spotlight

import android.app.Activity
import android.view.View

class SimpleTarget private constructor(val point: View, val radius: Float, val description: String) {

    class Builder(private val activity: Activity) {
        private var point: View = activity.window.decorView
        private var radius = 100f
        private var description = ""

        fun setPoint(view: View) = apply { point = view }

        fun setRadius(radius: Float) = apply { this.radius = radius }

        fun setDescription(description: String) = apply { this.description = description }

        fun build() = SimpleTarget(point, radius, description)
    }
}
