package com.brarorex.device;

/**
 * The variant the app runs as: MF talks to an application server on the local network,
 * PMITC to the cloud service. The name is shown beside the version.
 */
public enum AppMode {
    MF("MF"),
    PMITC("PMITC");

    private final String name;

    AppMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
