// Stand-in of the printer SDK: the device's AAA service, holding its providers in memory.
package com.ricoh.auth.provider;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AAAServiceManager {
    private static final Map<String, AAAProvider> providers = new ConcurrentHashMap<>();
    private static volatile AAAProvider selectedProvider;

    public AAAServiceManager(Context context) {
    }

    /** Connects to the service; the service is always there, so the listener hears of it at once. */
    public void add(ProviderServiceListener listener) {
        listener.serviceAvailable();
    }

    public void addProvider(AAAProvider provider) {
        if (provider.start()) {
            providers.put(provider.getName(), provider);
        }
    }

    public void selectProvider(String name) {
        AAAProvider provider = providers.get(name);
        if (provider == null) {
            throw new IllegalArgumentException("No provider " + name);
        }
        selectedProvider = provider;
    }

    public static AAAProvider getSelectedProvider() {
        return selectedProvider;
    }
}
