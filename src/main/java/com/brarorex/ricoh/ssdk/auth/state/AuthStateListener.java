/*
 * Callback through which a DeviceAuthStateReceiver pushes its current state to listeners.
 */
package com.brarorex.ricoh.ssdk.auth.state;

public interface AuthStateListener {

    void notifyState(DeviceAuthStateReceiver stateReceiver);
}
