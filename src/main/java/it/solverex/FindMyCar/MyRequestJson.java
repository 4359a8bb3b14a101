/*
 * Runs one Volley string GET per call: a successful answer's body is passed unchanged to the
 * caller's VolleyCallback, while a failure is only logged, so on error the callback is not called
 * at all.
 */
package it.solverex.FindMyCar;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Sends a GET through Volley and hands the answer's text to the callback on the main thread.
 */
public class MyRequestJson {

    public interface VolleyCallback {
        void onSuccessResponse(String result);
    }

    /**
     * Holds whatever Context the caller passes; Volley uses it to create each request queue.
     */
    Context context;

    public MyRequestJson(Context context) {
        this.context = context;
    }

    public void requestJson(String url, final VolleyCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccessResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("MyRequestJson", "request failed: " + error);
                    }
                });
        // A new request queue is built from the stored context on every call instead of one being
        // shared between calls.
        Volley.newRequestQueue(context).add(request);
    }
}
