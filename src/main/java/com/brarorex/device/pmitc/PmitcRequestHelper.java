/*
 * Prefixes every relative endpoint path with "/printer-app/", turns the payload into a Gson JSON
 * tree and passes a JSON GET or POST request to the given ConnectionClient. The typed overloads
 * delegate to the JsonElement overloads, cast the result to JsonObject and bind it to the
 * requested class with a fresh Gson instance. Only the plain jsonPostRequest variant and
 * jsonPostRequestWithoutRespLogging differ, by the logResponse flag passed to JsonPostRequest.
 */
package com.brarorex.device.pmitc;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brarorex.device.network.ConnectionClient;
import com.brarorex.device.network.request.json.JsonGetRequest;
import com.brarorex.device.network.request.json.JsonPostRequest;

public class PmitcRequestHelper {

    public static <T> T jsonPostRequest(String path, Object payload,
                                        Class<T> classOfT, ConnectionClient connectionClient) {
        // The response must be a JSON object; any other JsonElement kind makes this cast throw
        // ClassCastException.
        JsonObject result = (JsonObject) jsonPostRequest(path, payload,
                connectionClient, true);
        return new Gson().fromJson(result, classOfT);
    }

    public static <T> T jsonPostRequestWithoutRespLogging(String path, Object payload,
                                                          Class<T> classOfT, ConnectionClient connectionClient) {
        JsonObject result = (JsonObject) jsonPostRequest(path, payload,
                connectionClient, false);
        return new Gson().fromJson(result, classOfT);
    }

    public static <T> T jsonGetRequest(String path,
                                       Class<T> classOfT, ConnectionClient connectionClient) {
        JsonObject result = (JsonObject) jsonGetRequest(path, connectionClient);
        return new Gson().fromJson(result, classOfT);
    }

    public static JsonElement jsonPostRequest(String path, Object payload,
                                              ConnectionClient connectionClient, boolean logResponse) {
        JsonElement obj = new Gson().toJsonTree(payload);
        // For example "public/linking/new-handle/v1" is sent as
        // "/printer-app/public/linking/new-handle/v1"; callers pass paths without a leading slash.
        path = "/printer-app/" + path;
        return (JsonElement) connectionClient.dispatchRequest(new JsonPostRequest(path, obj, logResponse));
    }

    public static JsonElement jsonGetRequest(String path, ConnectionClient connectionClient) {
        path = "/printer-app/" + path;
        return (JsonElement) connectionClient.dispatchRequest(new JsonGetRequest(path));
    }
}
