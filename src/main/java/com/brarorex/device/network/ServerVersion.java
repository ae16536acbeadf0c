package com.brarorex.device.network;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application Server version information relating to required version of support for features
 * and behaviour of Multifunction Solution.
 */
public class ServerVersion {

    private static final Logger logger = LoggerFactory.getLogger(ServerVersion.class);

    /**
     * These thresholds are compared through DeviceApiVersion.satisfies, not against the reported
     * string.
     */
    private static final SemanticVersion MF_19_1_0 = new SemanticVersion(1, 6, 0);
    private static final SemanticVersion MF_19_2_0 = new SemanticVersion(1, 7, 0);

    private static final SemanticVersion MIN_VERSION_FOR_REQUIRED_FUNCTIONS = MF_19_1_0;
    private static final SemanticVersion MIN_VERSION_FOR_ACCOUNT_LIST_WITH_DEFAULT = MF_19_2_0;
    /**
     * Caps the version that toString reports, so a newer server still reads as "1.7.0".
     */
    private static final SemanticVersion MAX_SUPPORTED_VERSION = new SemanticVersion(1, 7, 0);

    private final String version;
    private final boolean supportsRequiredFunctions;
    private final boolean supportsAccountListWithDefault;


    /**
     * A null version yields an empty string and no features. The debug lines below are then logged
     * too.
     */
    ServerVersion(@Nullable DeviceApiVersion deviceApiVersion) {
        if (deviceApiVersion == null) {
            this.version = "";
            this.supportsRequiredFunctions = false;
            this.supportsAccountListWithDefault = false;
        } else {
            this.version = getVersion(deviceApiVersion);
            this.supportsRequiredFunctions = deviceApiVersion.satisfies(MIN_VERSION_FOR_REQUIRED_FUNCTIONS);
            this.supportsAccountListWithDefault = deviceApiVersion.satisfies(MIN_VERSION_FOR_ACCOUNT_LIST_WITH_DEFAULT);
        }
        if (!supportsRequiredFunctions) {
            logger.debug("Required functionality not supported");
        }
        if (!supportsAccountListWithDefault) {
            logger.debug("Duplicate default shared account in account list not supported");
        }
    }

    /**
     * Get the version in Semantic Versioning format as a string.
     * @return String
     */
    @Override
    @Nonnull
    public String toString() {
        return version;
    }

    /**
     * Does the server support the required functions?
     *
     * @return boolean
     */
    boolean supportsRequiredFunctions() {
        return supportsRequiredFunctions;
    }

    /**
     * Does the server send a list of accessible shared accounts (including
     * default) instead of the default plus a list of additional shared accounts?
     *
     * @return boolean
     */
    boolean supportsAccountListWithDefault() {
        return supportsAccountListWithDefault;
    }

    /**
     * Reports MAX_SUPPORTED_VERSION whenever the server satisfies it, otherwise the server's own
     * version. A server below the cap therefore shows its real number.
     */
    private static String getVersion(DeviceApiVersion deviceApiVersion) {
        SemanticVersion version = MAX_SUPPORTED_VERSION;

        if (!deviceApiVersion.satisfies(version)) {
            version = deviceApiVersion.version();
        }

        return version.toString();
    }
}
