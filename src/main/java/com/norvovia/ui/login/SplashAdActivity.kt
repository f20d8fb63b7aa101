/*
 * The ad shown when the app comes back from the background: a placeholder ad with a skip button
 * that closes it.
 */
package com.norvovia.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.norvovia.R

class SplashAdActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_ad)
        findViewById<android.view.View>(R.id.btn_skip).setOnClickListener { finish() }
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, SplashAdActivity::class.java)
    }
}
