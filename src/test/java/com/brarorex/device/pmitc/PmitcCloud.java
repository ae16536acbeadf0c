package com.brarorex.device.pmitc;

import java.nio.file.Path;
import java.nio.file.Paths;

import standin.cloud.CloudServer;

/**
 * Starts the cloud-service stand-in on a free port and points this JVM's name lookups and trust
 * store at it, before anything resolves a name or opens TLS.
 */
public final class PmitcCloud {

    public static final String LINKING_CODE = "K7Q2-9XWD";

    private PmitcCloud() {
    }

    public static CloudServer start() throws Exception {
        return start(Paths.get("stubs/cloud/cloud.json"));
    }

    public static CloudServer start(Path dataFile) throws Exception {
        System.setProperty("jdk.net.hosts.file", Paths.get("stubs/cloud/hosts").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStore", Paths.get("target/cloud/cloud.p12").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.PASSWORD);
        return new CloudServer(dataFile, Paths.get("target/cloud/cloud.p12"), 0);
    }
}
