/*
 * Wraps one shared OkHttpClient in a small fluent API for posting a string body. postString
 * returns a builder, and url, content and mediaType fill it. build turns it into a RequestCall,
 * and execute sends that asynchronously. The outcome reaches a JsonCallBack either as a parsed
 * JSONObject or as an error, always with id 0. The callback runs on OkHttp's worker thread, not
 * the main thread.
 */
package android.bookingcar.ctrip.driver.ohhttp;

import android.bookingcar.ctrip.driver.ohhttp.callback.JsonCallBack;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {

    /**
     * A single client serves every request, so all calls share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static class PostStringBuilder {

        private String url;
        private String content;
        private MediaType mediaType;

        public PostStringBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostStringBuilder content(String content) {
            this.content = content;
            return this;
        }

        public PostStringBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * url must be set before build, because Request.Builder rejects a null url. content and
         * mediaType go straight into RequestBody.create.
         */
        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url)
                    .post(RequestBody.create(mediaType, content)).build());
        }
    }

    public static class RequestCall {

        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public void execute(final JsonCallBack callBack) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callBack.onError(call, e, 0);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    JSONObject json;
                    try {
                        // A non-2xx status becomes an IOException so it takes the same onError
                        // path as an unparsable body; for example, a 500 reaches onError with the
                        // message "HTTP 500".
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        json = new JSONObject(response.body().string());
                    } catch (Exception e) {
                        callBack.onError(call, e, 0);
                        return;
                    } finally {
                        // Closing in finally releases the response on every path, including the
                        // early return after onError.
                        response.close();
                    }
                    // Placed after the try so that an exception thrown inside callBack.onResponse
                    // is not caught and reported again through onError.
                    callBack.onResponse(json, 0);
                }
            });
        }
    }
}
