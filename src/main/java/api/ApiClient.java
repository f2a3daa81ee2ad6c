/*
 * Keeps one shared OkHttp client behind a lazily created singleton, with a 6-second connect
 * timeout and a 15-second read timeout. Callers get it through getInstance, then either block with
 * execute or fetchString, or hand a request off with enqueue or enqueueQuietly.
 */
package api;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ApiClient {

	private static ApiClient instance;
	private OkHttpClient client = new OkHttpClient();

	public static ApiClient getInstance() {
		// The check and the creation both run under the class lock, so two threads can never each
		// build a client.
		synchronized (ApiClient.class) {
			if (instance == null)
				instance = new ApiClient();
		}
		return instance;
	}

	/**
	 * 私有的构造方法，保证外界无法直接实例化
	 */
	private ApiClient() {
		client.setConnectTimeout(6L, TimeUnit.SECONDS);
		client.setReadTimeout(15L, TimeUnit.SECONDS);
	}

	public Response execute(Request req) throws IOException {
		return client.newCall(req).execute();
	}

	public void enqueue(Request req, Callback callback) {
		client.newCall(req).enqueue(callback);
    }

	/**
	 * 异步请求，忽略返回值和失败
	 */
	public void enqueueQuietly(Request req) {
		client.newCall(req).enqueue(new Callback() {
			@Override
			public void onResponse(Response response) throws IOException {
				// Closing the body releases the connection even though the response is ignored.
				response.body().close();
			}

			@Override
			public void onFailure(Request request, IOException e) {

			}
		});
	}

	/**
	 * 请求返回字符串 如执行失败 抛出异常
	 */
    public String fetchString(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = execute(request);
        if (response.isSuccessful()) {
			return response.body().string();
        } else {
            // The body is closed before throwing, so the connection is not held when the caller
            // only sees the exception; on success, string() reads the body and closes it.
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
    }


	
}
