/*
 * Keeps the app's link and authentication state in one process-wide instance. Part of that state
 * is persisted as a JSON map in the platform's sensitive-data storage under the name pmitc.
 * loadCache fills the fields from that map, saveCache writes them back, and clear blanks them and
 * then saves. Fields are volatile, so a value set on one thread is seen by others. Region getters
 * fall back to DefaultPmitcConfiguration only when a value is null.
 */
package com.brarorex.device.pmitc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarorex.device.Platform;
import com.brarorex.device.controller.Controller;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PmitcAuth {
    private final static Logger logger = LoggerFactory.getLogger(PmitcAuth.class);
    private final static String CACHE_FILENAME = "pmitc";
    private final static String ORG_ID_CACHE_KEY = "orgId";
    private final static String AUTH_TOKEN_CACHE_KEY = "authToken";
    private final static String IS_LINKED_CACHE_KEY = "isLinked";
    private final static String REGION_COMPAT_URL_CACHE_KEY = "regionCompatibilityURL";
    private final static String REGION_COMPAT_PORT_CACHE_KEY = "regionCompatibilityPort";
    private final static String REGION_GW_URL_CACHE_KEY = "regionPrinterAppGWURL";
    private final static String REGION_GW_PORT_CACHE_KEY = "regionPrinterAppGWPort";

    /**
     * orgName and userToken are held only in memory: saveCache does not write them and loadCache
     * does not read them.
     */
    private volatile String orgId;
    private volatile String orgName;
    private volatile String authToken;
    private volatile String userToken;
    private volatile boolean isLinked = false;
    private volatile String regionCompatibilityURL;
    private volatile String regionCompatibilityPort;
    private volatile String regionPrinterAppGWURL;
    private volatile String regionPrinterAppGWPort;

    private static PmitcAuth instance;

    /**
     * Lazily creates the single instance; synchronized so that two first callers cannot each
     * create one.
     */
    public static synchronized PmitcAuth getInstance() {
        if (instance == null) {
            instance = new PmitcAuth();
        }
        return instance;
    }

    public String getOrgId() {
        return orgId;
    }
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
    public String getOrgName() {
        return orgName;
    }
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
    public String getAuthToken() {
        return authToken;
    }

    /**
     * False for both null and "", so a token left by clear() reads as absent.
     */
    public boolean hasAuthToken() {
        return StringUtils.isNotEmpty(authToken);
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @SuppressWarnings("unchecked")
    public void loadCache() {
        Platform platform = Controller.getInstance().getPlatform();

        try {
            String json = platform.readSensitiveData(CACHE_FILENAME);
            if (json != null) {
                Gson gson = new Gson();
                // Gson decodes the object into a map that returns strings as String and booleans
                // as Boolean, matching the casts below; a missing key gives null.
                Map<String, Object> map = gson.fromJson(json, Map.class);
                orgId = (String) map.get(ORG_ID_CACHE_KEY);
                authToken = (String) map.get(AUTH_TOKEN_CACHE_KEY);
                // A cache written without isLinked derives it from the token: a token of "abc"
                // gives true, while "" or null gives false.
                if (map.containsKey(IS_LINKED_CACHE_KEY)){
                    isLinked = (Boolean) map.get(IS_LINKED_CACHE_KEY);
                } else {
                    isLinked = StringUtils.isNotBlank(authToken);
                }
                regionCompatibilityURL = (String) map.get(REGION_COMPAT_URL_CACHE_KEY);
                regionCompatibilityPort = (String) map.get(REGION_COMPAT_PORT_CACHE_KEY);
                regionPrinterAppGWURL = (String) map.get(REGION_GW_URL_CACHE_KEY);
                regionPrinterAppGWPort = (String) map.get(REGION_GW_PORT_CACHE_KEY);
            }
        } catch (Exception ex) {
            logger.error("Error retrieving cache", ex);
        }
    }

    /**
     * Writes orgId, authToken, isLinked and the four region values under the same keys that
     * loadCache reads.
     */
    public void saveCache() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put(ORG_ID_CACHE_KEY, orgId);
            map.put(AUTH_TOKEN_CACHE_KEY, authToken);
            map.put(IS_LINKED_CACHE_KEY, isLinked);
            map.put(REGION_COMPAT_URL_CACHE_KEY, regionCompatibilityURL);
            map.put(REGION_COMPAT_PORT_CACHE_KEY, regionCompatibilityPort);
            map.put(REGION_GW_URL_CACHE_KEY, regionPrinterAppGWURL);
            map.put(REGION_GW_PORT_CACHE_KEY, regionPrinterAppGWPort);
            Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
            String json = gson.toJson(map, Map.class);
            Platform platform = Controller.getInstance().getPlatform();
            platform.writeSensitiveData(json, CACHE_FILENAME);
        } catch (Exception ex) {
            // Storage and serialization errors are logged, not thrown, so callers such as clear()
            // cannot tell whether the write happened.
            logger.error("Error saving cache.", ex);
        }
    }

    public boolean isLinked() {
        return isLinked;
    }

    /**
     * True when any one of the four region fields is non-null and non-empty; after clear() all
     * four are "", so it returns false.
     */
    public boolean isRegionSelected() {
        return StringUtils.isNotEmpty(regionCompatibilityURL) || StringUtils.isNotEmpty(regionCompatibilityPort)
            || StringUtils.isNotEmpty(regionPrinterAppGWURL) || StringUtils.isNotEmpty(regionPrinterAppGWPort);
    }

    // Region getters fall back to the default configuration when the cached value is null.
    public String getRegionCompatibilityURL() {
        // Only null triggers the default: a value of "", as left by clear(), is returned as ""
        // rather than the default hostname.
        return getValueOrDefault(regionCompatibilityURL, DefaultPmitcConfiguration.DEFAULT_COMPATIBILITY_HOSTNAME);
    }

    public String getRegionCompatibilityPort() {
        return getValueOrDefault(regionCompatibilityPort, String.valueOf(DefaultPmitcConfiguration.DEFAULT_COMPATIBILITY_PORT));
    }

    public String getRegionPrinterAppGWURL() {
        return getValueOrDefault(regionPrinterAppGWURL, DefaultPmitcConfiguration.DEFAULT_PRINTER_APP_GW_HOSTNAME);
    }

    public String getRegionPrinterAppGWPort(){
        return getValueOrDefault(regionPrinterAppGWPort, String.valueOf(DefaultPmitcConfiguration.DEFAULT_PRINTER_APP_GW_PORT));
    }

    public void setLinked(boolean isLinked) {
        this.isLinked = isLinked;
    }

    public void setRegionCompatibilityURL(String regionCompatibilityURL) {
        this.regionCompatibilityURL = regionCompatibilityURL;
    }

    public void setRegionCompatibilityPort(String regionCompatibilityPort) {
        this.regionCompatibilityPort = regionCompatibilityPort;
    }

    public void setRegionPrinterAppGWPort(String regionPrinterAppGWPort){
        this.regionPrinterAppGWPort = regionPrinterAppGWPort;
    }

    public void setRegionPrinterAppGWURL(String regionPrinterAppGWURL){
        this.regionPrinterAppGWURL = regionPrinterAppGWURL;
    }

    /**
     * Does nothing, not even a save, unless at least one of authToken, orgId, orgName or userToken
     * is non-blank; link and region fields alone do not trigger it.
     */
    public void clear() {
        if (StringUtils.isNotBlank(authToken) || StringUtils.isNotBlank(orgId) || StringUtils.isNotBlank(orgName) || StringUtils.isNotBlank(userToken)) {
            logger.debug("Clearing auth");
            setAuthToken("");
            setOrgId("");
            setOrgName("");
            setUserToken("");
            setLinked(false);
            setRegionCompatibilityURL("");
            setRegionCompatibilityPort("");
            setRegionPrinterAppGWURL("");
            setRegionPrinterAppGWPort("");

            // Persists the blanked values, so a later loadCache() does not restore the old token.
            saveCache();
        }
    }

    /**
     * Package-private; PmitcConnectionClient reads it to send the user token header. It is null
     * until setUserToken is called.
     */
    @Nullable
    String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * getValueOrDefault(null, "443") gives "443", while getValueOrDefault("", "443") gives "".
     */
    public static <T> T getValueOrDefault(T value, T nullOrDefault) {
        return value == null ? nullOrDefault : value;
    }
}
