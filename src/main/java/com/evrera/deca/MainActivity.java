/*
 * Starts the app's bridge activity with DecaPdfPlugin registered.
 */
package com.evrera.deca;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there includes it.
        registerPlugin(DecaPdfPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
