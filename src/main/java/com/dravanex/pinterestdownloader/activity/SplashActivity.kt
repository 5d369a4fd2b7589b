/*
 * Opens no layout of its own and only routes the launch. On the first run it starts
 * IntroduceActivity with "first_run" set to true, and otherwise HomeActivity. It finishes itself
 * in both cases, so Back does not return here.
 */
package com.dravanex.pinterestdownloader.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dravanex.pinterestdownloader.util.SettingUtils

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SettingUtils.firstRun()) {
            val intent = Intent(this, IntroduceActivity::class.java)
            intent.putExtra("first_run", true)
            startActivity(intent)
            finish()
        }else {
            val intent = Intent(this@SplashActivity, HomeActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
