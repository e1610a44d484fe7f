/*
 * Registers the Pelacak plug-in before Capacitor's bridge starts, so web calls reach it.
 */
package io.evroza.poton.sprinter

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(PelacakPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
