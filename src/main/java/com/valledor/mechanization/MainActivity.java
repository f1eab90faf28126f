/*
 * Starts the Capacitor bridge activity that hosts the web app and its plugins.
 */
package com.valledor.mechanization;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
