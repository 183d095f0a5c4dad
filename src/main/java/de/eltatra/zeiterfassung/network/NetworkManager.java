/*
 * Sends the terminal's requests to the time-tracking webservice through Retrofit and delivers
 * every answer on the main thread. Each public call builds a Webservice for the given url and
 * enqueues the matching call. It either hands the caller's Retrofit Callback straight through, or
 * wraps a Callable in an Answer. That Answer checks the status, optionally Base64-decodes and
 * decrypts the body, parses it with the shared Gson and reports every failure as an Exception with
 * a message. All Retrofit instances share one OkHttp client, so cancelAllRequests reaches calls
 * made through any of them.
 */
package de.eltatra.zeiterfassung.network;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;

import de.eltatra.zeiterfassung.apiv2.EncryptionHelper;
import de.eltatra.zeiterfassung.apiv2.Mask;
import de.eltatra.zeiterfassung.callable.Callable;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Client of the time-tracking webservice. Every url is the server address plus the webservice
 * path; the calls are its methods below that path. Answers arrive on the main thread.
 */
public class NetworkManager extends ContextWrapper {
    /**
     * One client for every Retrofit built in webservice(), so its dispatcher holds all queued and
     * running calls.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    private final Gson mGson = new Gson();
    /**
     * Retrofit runs callbacks through this executor; posting them to the main looper lets
     * callables update views directly.
     */
    private final Executor mMainThread = new Executor() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    };

    /**
     * Paths are relative to the base url, which ends in a slash, so "GetMask" resolves below the
     * webservice path and "." resolves to the base url itself.
     */
    interface Webservice {
        @GET(".")
        Call<ResponseBody> ping();

        @POST("NewTerminalId")
        Call<Integer> newTerminalId();

        /**
         * FormUrlEncoded sends each Field as a name=value pair in the form body of the POST.
         */
        @FormUrlEncoded
        @POST("RegisterDevice")
        Call<Boolean> registerDevice(@Field("guid") String guid, @Field("iv") String iv, @Field("deviceId") String deviceId);

        @FormUrlEncoded
        @POST("IsRegistered")
        Call<ResponseBody> isRegistered(@Field("guid") String guid, @Field("iv") String iv, @Field("deviceId") String deviceId);

        @FormUrlEncoded
        @POST("ValidateTerminalId")
        Call<ResponseBody> validateTerminalId(@Field("guid") String guid, @Field("iv") String iv, @Field("deviceId") String deviceId, @Field("request") String request);

        @FormUrlEncoded
        @POST("GetMask")
        Call<ResponseBody> getMask(@Field("guid") String guid, @Field("iv") String iv, @Field("deviceId") String deviceId, @Field("request") String request);
    }

    public NetworkManager(Context context) {
        super(context);
    }

    /**
     * Builds a fresh Retrofit for every request, so any url passed in is used as given.
     */
    private Webservice webservice(String url) {
        return new Retrofit.Builder()
                .baseUrl(url.replaceAll("/*$", "/"))
                .client(mClient)
                .callbackExecutor(mMainThread)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build()
                .create(Webservice.class);
    }

    /**
     * The plain Retrofit Callback gets every HTTP status in onResponse, and it is also told about
     * cancelled calls, so the caller checks both itself.
     */
    public void newTerminalId(String url, Callback<Integer> callback) {
        webservice(url).newTerminalId().enqueue(callback);
    }

    public void registerDevice(String url, String guid, String iv, String encryptedDeviceId, Callback<Boolean> callback) {
        webservice(url).registerDevice(guid, iv, encryptedDeviceId).enqueue(callback);
    }

    public void isRegistered(String url, String guid, String iv, String encryptedDeviceId, Callable<Boolean> callable) {
        // No helper is passed, so this answer is parsed as plain JSON without decryption.
        enqueue(webservice(url).isRegistered(guid, iv, encryptedDeviceId), null, Boolean.class, callable);
    }

    public void validateTerminalId(String url, String guid, String iv, String encryptedDeviceId, String encryptedRequest,
                                   EncryptionHelper encryptionHelper, Callable<Boolean> callable) {
        // The answer is Base64 ciphertext, decrypted with the helper's current key and IV before
        // parsing.
        enqueue(webservice(url).validateTerminalId(guid, iv, encryptedDeviceId, encryptedRequest), encryptionHelper, Boolean.class, callable);
    }

    public void getMask(String url, String guid, String iv, String encryptedDeviceId, String encryptedRequest,
                        EncryptionHelper encryptionHelper, Callable<Mask> callable) {
        enqueue(webservice(url).getMask(guid, iv, encryptedDeviceId, encryptedRequest), encryptionHelper, Mask.class, callable);
    }

    /**
     * call(true) when the webservice answers, call(false) when the server answers with an error.
     */
    public void isServerOnline(String url, final Callable<Boolean> callable) {
        // Only onResponse is given here; connection failures go through Answer.onFailure to
        // callable.error.
        webservice(url).ping().enqueue(new Answer<ResponseBody>(callable) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                callable.call(response.isSuccessful());
            }
        });
    }

    /**
     * Cancelled requests answer nothing.
     */
    public void cancelAllRequests() {
        // Cancelled calls finish in onFailure, where Answer drops them because the call reports
        // itself cancelled.
        mClient.dispatcher().cancelAll();
    }

    /**
     * Reads the answer as JSON, after decrypting it when an encryption helper is given. An error
     * status reaches the callable with the server's text as the message.
     */
    private <T> void enqueue(Call<ResponseBody> request, final EncryptionHelper encryptionHelper, final Class<T> type,
                             final Callable<T> callable) {
        request.enqueue(new Answer<ResponseBody>(callable) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                T result;
                try {
                    // On an error status, the error body's text becomes the message; when that
                    // text is empty, a 404 gives "Request failed with code: 404".
                    if (!response.isSuccessful()) {
                        String text = response.errorBody().string();
                        throw new IOException(text.isEmpty() ? "Request failed with code: " + response.code() : text);
                    }
                    String json = response.body().string();
                    if (encryptionHelper != null)
                        json = new String(encryptionHelper.decryptBytes(Base64.decode(json, Base64.DEFAULT)));
                    // Gson returns null for an empty body, which then reaches callable.call as
                    // null rather than as an error.
                    result = mGson.fromJson(json, type);
                } catch (Exception ex) {
                    // Read, decrypt and parse failures all end here, and the return keeps call
                    // from also running.
                    callable.error(withMessage(ex));
                    return;
                }
                // Kept outside the try, so an exception thrown by the callable itself is not
                // reported back to it as an error.
                callable.call(result);
            }
        });
    }

    /**
     * Makes sure the callable always gets an Exception with a message. A non-Exception Throwable,
     * or one whose message is null, is wrapped with its toString as the message. For example, a
     * SocketTimeoutException with no message becomes Exception("java.net.SocketTimeoutException").
     */
    private static Exception withMessage(Throwable t) {
        if (t instanceof Exception && t.getMessage() != null)
            return (Exception) t;
        return new Exception(t.toString(), t);
    }

    /**
     * Shared failure handling for the Callable-based requests; each subclass supplies onResponse.
     */
    private abstract static class Answer<T> implements Callback<T> {
        private final Callable<?> mCallable;

        Answer(Callable<?> callable) {
            mCallable = callable;
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Cancellation also arrives as a failure; skipping it keeps cancelAllRequests silent
            // toward callables.
            if (!call.isCanceled())
                mCallable.error(withMessage(t));
        }
    }
}
