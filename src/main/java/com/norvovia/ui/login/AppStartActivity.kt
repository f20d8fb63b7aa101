/*
 * The start page (launcher): opens the main screen and closes.
 */
package com.norvovia.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.norvovia.MainActivity

class AppStartActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
