/*
 * Caches a custom logo image, received as bytes from the server, in a file under one key. It
 * notifies a single registered observer when the cached logo changes. loadFromServer picks the
 * case: an empty array removes any cached logo, and a non-empty one replaces the file contents.
 * getLogo reads the file again on each call and returns null when nothing is cached.
 */
package com.brarorex.device.init;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

public class CustomLogoConfig extends BaseConfig {

    private static final String CUSTOM_LOGO_KEY = "customLogo";
    private static CustomLogoConfig instance;
    /**
     * At most one observer; setObserver replaces any earlier one and clearObserver removes it only
     * when the same reference is passed.
     */
    private final AtomicReference<CustomLogoObserver> observer = new AtomicReference<CustomLogoObserver>();

    private CustomLogoConfig() {
        super("logo.config");
    }

    public static CustomLogoConfig getInstance() {
        if (instance == null)
            instance = new CustomLogoConfig();
        return instance;
    }

    public void setObserver(CustomLogoObserver observer) {
        logger.debug("Custom logo observer set to {}", observer);
        this.observer.set(observer);
    }

    public void clearObserver(CustomLogoObserver observer) {
        if (this.observer.compareAndSet(observer, null))
            logger.debug("Custom logo observer cleared");
        else
            logger.debug("Custom logo observer not cleared - unexpected observer {}", observer);
    }

    /**
     * No in-memory copy is kept; null results when the key, the file or a readable file is absent.
     */
    public synchronized byte[] getLogo() {
        Hashtable<String, Object> logoConfig = load();
        byte[] logo = null;
        if (logoConfig.containsKey(CUSTOM_LOGO_KEY)) {
            logger.debug("Custom logo loaded from cache");
            logo = (byte[]) logoConfig.get(CUSTOM_LOGO_KEY);
        }
        return logo;
    }

    /**
     * Saves and notifies only when a logo was stored, so repeated empty downloads do not fire
     * onLogoChanged.
     */
    private synchronized void removeLogo() {
        Hashtable<String, Object> logoConfig = load();
        if (logoConfig.containsKey(CUSTOM_LOGO_KEY)) {
            logoConfig.remove(CUSTOM_LOGO_KEY);
            save(logoConfig);
            updateObserver();
        }
    }

    private synchronized void setLogo(byte[] logoBytes) {
        // Starts from a fresh table instead of load(), so any other entries in the file are
        // dropped; the observer is notified even when the bytes equal the cached ones.
        Hashtable<String, Object> logoConfig = new Hashtable<String, Object>();
        logoConfig.put(CUSTOM_LOGO_KEY, logoBytes);
        save(logoConfig);
        updateObserver();
    }

    private void updateObserver() {
        CustomLogoObserver observer = this.observer.get();
        if (observer != null)
            observer.onLogoChanged();
    }

    public void loadFromServer(byte[] logoBytes) {
        // An empty array means no custom logo is set; a null argument throws NullPointerException
        // here.
        if (logoBytes.length == 0) {
            logger.debug("Custom logo not available, using default");
            removeLogo();
        } else {
            logger.debug("Updating custom logo");
            setLogo(logoBytes);
        }
    }

    /**
     * Called on the thread that ran loadFromServer while the instance lock is held, so calling
     * getLogo from here re-enters the lock without blocking.
     */
    public interface CustomLogoObserver {
        void onLogoChanged();
    }

}
