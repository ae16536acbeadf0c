package com.brarorex.android.common;

import android.content.Context;

import com.brarorex.android.R;
import com.brarorex.device.init.MessageConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StringResolver
{
// ------------------------------ FIELDS ------------------------------

    private final static Map<Integer, String> androidToMessagesConfigMap = new HashMap<>();

    static
    {
        androidToMessagesConfigMap.put(R.string.noHeldPrintJobs, "release-no-jobs-message-1");
        androidToMessagesConfigMap.put(R.string.invalidCredentials, "invalid-access-code");
    }

// -------------------------- STATIC METHODS --------------------------

    public static String get(int id, Context context)
    {
        MessageConfig messageConfig = MessageConfig.getInstance();
        String key = androidToMessagesConfigMap.get(id);
        if (key != null && messageConfig.containsKey(key))
        {
            // A configured override is trimmed. A configured blank value gives "" and does not
            // fall back to the resource.
            return StringUtils.trimToEmpty(messageConfig.get(key));
        }

        return context.getResources().getString(id);
    }

    /**
     * Read and return the configured message for the given key.
     *
     * @param keyId message key to look up
     * @return the configured message associated with the key, or the key itself if none is configured
     */
    public static String get(String keyId)
    {
        MessageConfig messageConfig = MessageConfig.getInstance();

        if (messageConfig.containsKey(keyId))
        {
            return messageConfig.get(keyId);
        }
        else
        {
            // When no message is configured, the key itself is returned and shown as the text.
            return keyId;
        }
    }

// --------------------------- CONSTRUCTORS ---------------------------

    private StringResolver()
    {
    }
}
