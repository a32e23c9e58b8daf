package com.api.client;

import com.api.bb.BookModelParser;
import com.api.exception.NetErrorException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.api.network.ConnectUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.milevia.ui.XApp;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the app's own API host. Its base URL is the system property "api.host"; ChangeSourceDialog asks
 * the same host for a chapter's other sources.
 */
public class APIUtil {
    public static final String HOST_PROPERTY = "api.host";
    private static final String DEFAULT_HOST = "http://localhost:8090";

    public static String getHost() {
        return System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
    }

    /**
     * Posts the batch as JSON, {"logs":[{"appid":"wm","content":...,"type":3,...}, ...]}. True only when the
     * host accepted it (HTTP 200).
     */
    public static boolean reportBookError(List<ClientUserData> logs) throws JSONException,
            UnsupportedEncodingException, UIException {
        JSONObject body = new JSONObject();
        body.put("logs", new JSONArray(new Gson().toJson(logs)));
        return new ConnectUtil(XApp.getInstance()).postJsonData(getHost() + "/reportBookError", body.toString()) != null;
    }

    /**
     * The host's parser rules, a JSON array in BookModelParser's own Gson form:
     * [{"srcType":4,"baseUrl":"...","divkey":"...","replaceKey":["..."]}, ...].
     */
    public static List<BookModelParser> getAllParser() throws NetErrorException {
        String json;
        try {
            json = NetWorkUtil.getNetString(getHost() + "/getAllParser");
        } catch (UIException e) {
            throw e instanceof NetErrorException ? (NetErrorException) e : new NetErrorException(e.getMessage());
        }
        try {
            return new Gson().fromJson(json, new TypeToken<List<BookModelParser>>() {
            }.getType());
        } catch (JsonParseException e) {
            throw new NetErrorException("bad parser rules: " + e.getMessage());
        }
    }
}
