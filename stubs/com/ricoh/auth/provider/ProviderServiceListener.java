// Stand-in of the printer SDK: told when the device's AAA service comes and goes.
package com.ricoh.auth.provider;

public interface ProviderServiceListener {
    void serviceAvailable();

    void serviceUnavailable();
}
