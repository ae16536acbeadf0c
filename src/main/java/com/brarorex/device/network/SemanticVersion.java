package com.brarorex.device.network;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Semantic Versioning comparable version
 *
 */
class SemanticVersion {

    private static final Logger logger = LoggerFactory.getLogger(SemanticVersion.class);

    private final int major;
    private final int minor;
    private final int patch;

    SemanticVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /** Error-free parsing of <i>version</i> string. If part of the version cannot be parsed to a number,
     * then a partial result will be returned. Pre-release or build tags are ignored.
     *
     * @param version dot-separated numbers, optionally followed by a '-' or '+' tag
     * @return a SemanticVersion parsed from <i>version</i>
     */
    static SemanticVersion fromString(String version) {
        int major = 0, minor = 0, patch = 0;
        if (!StringUtils.isBlank(version)) {
            try {
                // Discard everything after '-' or '+' separator
                String baseVersion = StringUtils.split(version, "+-")[0];
                String[] numbers = StringUtils.split(baseVersion, ".");
                // Parts parsed before a failure are kept. For example, "2.x.1" gives 2.0.0 and "3"
                // gives 3.0.0.
                major = Integer.parseInt(numbers[0]);
                if (numbers.length > 1) {
                    minor = Integer.parseInt(numbers[1]);
                    if (numbers.length > 2) {
                        patch = Integer.parseInt(numbers[2]);
                    }
                }
            } catch (Exception e) {
                logger.debug("Failed parsing version '{}'", version);
            }
        }
        return new SemanticVersion(major, minor, patch);
    }

    /**
     * True when this version is at least minVersion, comparing major, then minor, then patch. For
     * example, 1.7.0 satisfies 1.6.5. The && binds tighter than ||, so the grouping is correct as
     * written.
     */
    boolean satisfies(SemanticVersion minVersion) {
        return (major > minVersion.major) || (major == minVersion.major)
                && (minor > minVersion.minor || (minor == minVersion.minor && patch >= minVersion.patch));
    }

    /** Return full semantic version string. E.g. "2.8.0"
     *
     * @return String
     */
    @Override
    @Nonnull
    public String toString() {
        // A fixed locale keeps the digits ASCII whatever the default locale is.
        return String.format(Locale.US, "%d.%d.%d", major, minor, patch);
    }
}
