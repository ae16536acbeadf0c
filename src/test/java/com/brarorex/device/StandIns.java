package com.brarorex.device;

import static org.junit.Assert.assertTrue;

import com.brarorex.device.init.DeviceSpecificConfig;
import com.brarorex.device.network.NetworkConnectionState;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import standin.cloud.CloudServer;

/**
 * The tests' copies of the stand-ins' data files, the cloud-service stand-in, and a proxy
 * Platform for the device layer on its own.
 */
public final class StandIns {

    public static final String LINKING_CODE = "K7Q2-9XWD";

    private StandIns() {
    }

    public interface Handler {
        Object handle(String name, Object[] args);
    }

    /**
     * Writes the server stand-in's data file into the folder, with its store there, edited by the
     * pairs of (text, replacement); gives the file.
     */
    public static Path serverData(Path home, String... edits) throws Exception {
        String text = Files.readString(Paths.get("stubs/appserver/data.json"))
                .replace("\"storeDir\": \"store\"", "\"storeDir\": \"" + home.resolve("store") + "\"")
                .replace("\"artifactsDir\": \"artifacts\"", "\"artifactsDir\": \"" + Paths.get("stubs/appserver/artifacts").toAbsolutePath() + "\"");
        Path data = home.resolve("data.json");
        Files.writeString(data, edited(text, edits));
        return data;
    }

    /**
     * Starts the cloud-service stand-in on a free port over copies of its data files in the folder
     * (the cloud's edited by the pairs), and points this JVM's name lookups and trust store at it,
     * before anything resolves a name or opens TLS.
     */
    public static CloudServer cloud(Path home, String... edits) throws Exception {
        String text = Files.readString(Paths.get("stubs/cloud/cloud.json"))
                .replace("../appserver/data.json", serverData(home).toString());
        Files.writeString(home.resolve("cloud.json"), edited(text, edits));
        System.setProperty("jdk.net.hosts.file", Paths.get("stubs/cloud/hosts").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStore", Paths.get("target/cloud/cloud.p12").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.PASSWORD);
        return new CloudServer(home.resolve("cloud.json"), Paths.get("target/cloud/cloud.p12"), 0);
    }

    /** The text with each pair of (text, replacement) applied; each text must be there. */
    private static String edited(String text, String... edits) {
        for (int i = 0; i < edits.length; i += 2) {
            assertTrue(edits[i], text.contains(edits[i]));
            text = text.replace(edits[i], edits[i + 1]);
        }
        return text;
    }

    /**
     * A Platform with its home in the folder, on a connected network, with no device functions;
     * the handler's answers come first.
     */
    public static Platform platform(Path home, Handler first) {
        PlatformFunctions functions = proxy(PlatformFunctions.class, (name, args) -> false);
        NetworkConnectionState network = proxy(NetworkConnectionState.class, (name, args) ->
                name.equals("isConnected") ? (Object) true : name.equals("getIpAddresses") ? List.of("10.0.4.30") : "10.0.4.30");
        DeviceSpecificConfig deviceConfig = new DeviceSpecificConfig("test.", functions) {
            @Override
            protected String getDefaultLargePaperSize(String languageTag) {
                return "A3";
            }

            @Override
            protected String getDefaultSmallPaperSize(String languageTag) {
                return "A4";
            }
        };
        return proxy(Platform.class, (name, args) -> {
            Object answer = first.handle(name, args);
            if (answer != null) {
                return answer;
            }
            switch (name) {
                case "getHomeDirectory":
                    return home.toString();
                case "getNetworkConnectionState":
                    return network;
                case "getFunctions":
                    return functions;
                case "createDeviceSpecificConfig":
                    return deviceConfig;
                case "getCapabilities":
                    return new HashMap<String, Object>();
                case "getDeviceType":
                    return "RICOH_SMARTSDK";
                case "getCustomLogoPath":
                    return "/custom/logo.png";
                case "getIncompleteJob":
                case "getScanner":
                    return null;
                default:
                    return name.startsWith("get") ? name.substring(3) : null;
            }
        });
    }

    /** Answers the interface's calls with the handler; a boolean it leaves unanswered is false. */
    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (method.getName().equals("hashCode")) {
                return System.identityHashCode(p);
            } else if (method.getName().equals("equals")) {
                return p == args[0];
            }
            Object result = handler.handle(method.getName(), args);
            return result == null && method.getReturnType() == boolean.class ? Boolean.FALSE : result;
        });
    }
}
