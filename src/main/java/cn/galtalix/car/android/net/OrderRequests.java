/*
 * Builds a GET URL from server_url, a path and name/value pairs, then reads and parses the whole
 * JSON body on a background thread. A reply is accepted only when its code is 0, and JSON arrays
 * in data are turned into Lists before delivery. Network, read and parse failures take the same
 * refusal path as a server refusal, with the exception text as the message. Callers return at
 * once, so every result arrives later, through the main looper.
 */
package cn.galtalix.car.android.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import cn.chuangyou.car.chuxing.R;

/**
 * Requests to server_url, each on its own thread. The reply reaches the listener on the main thread
 * under the request's type, or as REFUSED with the server's message, also shown.
 */
public class OrderRequests {

    /**
     * Listeners compare the boxed type against this value, so it has to stay apart from the
     * request types 1, 5, 7, 8 and 9.
     */
    public static final int REFUSED = -1;

    /**
     * 当前订单：类型 1，JSONObject（RLID、EVCID）
     */
    public static void getCurrentOrder(Context context, OnDataUpdateListener listener) {
        request(context, "order/current", 1, listener);
    }

    /**
     * 还车类型：类型 5，String
     */
    public static void returnCarRequest(Context context, String rlId, String evcId, String code, OnDataUpdateListener listener) {
        request(context, "order/returnType", 5, listener, "rlid", rlId, "evcid", evcId, "code", code);
    }

    /**
     * 可还车点：类型 7，List
     */
    public static void getReturnPoints(Context context, String rlId, String evcId, OnDataUpdateListener listener) {
        request(context, "order/returnPoints", 7, listener, "rlid", rlId, "evcid", evcId);
    }

    public static void request(final Context context, String path, final int type, final OnDataUpdateListener listener, String... params) {
        final StringBuilder url = new StringBuilder(context.getString(R.string.server_url)).append(path);
        // params alternate name and value, and an odd count throws ArrayIndexOutOfBoundsException
        // here on the caller's thread. Example: path order/current with ("rlid", "R 1") gives
        // server_url + order/current?rlid=R%201.
        for (int i = 0; i < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(Uri.encode(params[i + 1]));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object data;
                String message;
                try (Scanner in = new Scanner(new URL(url.toString()).openStream(), "UTF-8")) {
                    // The \A delimiter makes next() return the whole body as one token. An empty
                    // body throws NoSuchElementException, which the catch turns into a refusal.
                    JSONObject reply = new JSONObject(in.useDelimiter("\\A").next());
                    data = reply.opt("data");
                    // A missing code defaults to REFUSED, so only an explicit 0 is accepted. A
                    // refusal without a message field carries an empty string, not null, and still
                    // counts as a refusal.
                    message = reply.optInt("code", REFUSED) == 0 ? null : reply.optString("message");
                    // Elements are copied one by one, so listeners receive a java.util.List
                    // instead of a JSONArray.
                    if (data instanceof JSONArray) {
                        List<Object> list = new ArrayList<>();
                        for (int i = 0; i < ((JSONArray) data).length(); i++) {
                            list.add(((JSONArray) data).opt(i));
                        }
                        data = list;
                    }
                } catch (Exception e) {
                    data = null;
                    message = e.toString();
                }
                // Copied into finals because the posted Runnable may capture only effectively
                // final locals.
                final Object result = data;
                final String refusal = message;
                // Both the toast and the listener run on the main looper, so listeners may touch
                // views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (refusal == null) {
                            listener.onDataUpdate(type, result);
                        } else {
                            Toast.makeText(context, refusal, Toast.LENGTH_SHORT).show();
                            listener.onDataUpdate(REFUSED, refusal);
                        }
                    }
                });
            }
        }).start();
    }
}
