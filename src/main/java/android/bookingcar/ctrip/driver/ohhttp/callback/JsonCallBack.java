package android.bookingcar.ctrip.driver.ohhttp.callback;

import org.json.JSONObject;

import okhttp3.Call;

/**
 * 回调在 OkHttp 的线程上执行：请求失败、HTTP 错误码或返回体不是 JSON 对象时走 onError
 */
public abstract class JsonCallBack {

    /**
     * RequestCall always passes 0 as id.
     */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(JSONObject response, int id);
}
