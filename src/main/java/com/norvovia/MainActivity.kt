/*
 * The main screen, showing the shopping log.
 */
package com.norvovia

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.zensario.tool.fragment.ShoppingLogFragment

/**
 * Shows the shopping log by placing a ShoppingLogFragment as the activity's whole content.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh start. After recreation, the fragment manager restores the
        // existing fragment, and replacing it would discard that fragment's state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, ShoppingLogFragment.newInstance())
                .commit()
        }
    }
}
