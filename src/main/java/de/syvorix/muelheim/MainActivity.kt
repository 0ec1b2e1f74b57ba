/*
 * Hosts the navigation graph and hands the intent extras to it as the start destination's
 * arguments.
 */
package de.syvorix.muelheim

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment

/** The start: the playlist screen of the album given in the intent's extras as "album". */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on first creation: after a recreation the NavHostFragment restores its own graph
        // and back stack, and setting the graph again would reset them.
        if (savedInstanceState == null) {
            val navHost = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
            navHost.navController.setGraph(R.navigation.nav_main, intent.extras)
        }
    }
}
