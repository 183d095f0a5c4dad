/*
 * Holds the terminal's configuration and talks to the time-clock web service through the
 * NetworkManager base class. Settings persists the server address, web service path, terminal id,
 * sound flag, device key and GUID, and the constructor loads the device key into the encryption
 * helper. Each request joins the stored address and path, then sends the device GUID, the Base64
 * IV, the encrypted Android ID and, where needed, an encrypted JSON request. getMask also records
 * whether the last mask request succeeded and whether the returned mask signals an error.
 */
package de.eltatra.zeiterfassung.terminal;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings.Secure;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;

import de.eltatra.zeiterfassung.apiv2.EncryptionHelper;
import de.eltatra.zeiterfassung.apiv2.Mask;
import de.eltatra.zeiterfassung.apiv2.MaskRequest;
import de.eltatra.zeiterfassung.callable.Callable;
import de.eltatra.zeiterfassung.network.NetworkManager;
import de.eltatra.zeiterfassung.settings.Settings;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Terminal extends NetworkManager {
    private final Settings mSettings;
    private final Gson mGson;
    private final EncryptionHelper mEncryptionHelper;
    private final String TAG = "Terminal";
    private boolean isOnline = false, hasError = false;

    public Terminal(Context context) {
        super(context);

        mSettings = new Settings(this);

        mGson = new Gson();

        String key = getDeviceKey();

        // Any stored key whose length is not 32 characters, including an empty one, is replaced by
        // a fixed 32-character key before it reaches the helper.
        if (key == null || key.length() != 32 || key.isEmpty()) {
            key = "00000000000000000000000000000000";
        }
        mEncryptionHelper = EncryptionHelper.getInstance();

        mEncryptionHelper.setKey(key.getBytes());
    }

    public int getTerminalId() {
        // parseInt throws NumberFormatException on a non-numeric value; the Settings defaults
        // store "0", so a terminal without an assigned id reads as 0.
        int id = Integer.parseInt(mSettings.getKey("terminal_id"));
        Log.d(TAG, "Terminal ID: " + id);

        return id;
    }

    public void getNewTerminalId(final Callable<Integer> callable) {
        // The base URL is the server address and path concatenated without a separator, so the
        // stored address must end with a slash when the path does not start with one.
        super.newTerminalId(getServerAddress() + getWebserviceUrlPart(), new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                if (response.isSuccessful()) {
                    int val = response.body();
                    // The new id is persisted before the callback runs, so code inside
                    // callable.call that reads getTerminalId already sees it.
                    mSettings.setKey("terminal_id", String.valueOf(val));
                    callable.call(val);
                    Log.i(TAG, "Got new TerminalID: " + val);
                } else {
                    callable.error(new Exception("Request faild with code: " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                callable.error(new Exception(t));
            }
        });
    }

    public void isTerminalIdValid(final Callable<Boolean> callable) {
        // Builds a fixed probe request (action 1, mask 1, empty card number) for the stored
        // terminal id and sends it encrypted; the encryption helper is also passed to the base
        // class.
        MaskRequest maskRequest = new MaskRequest();
        maskRequest.setAktion(1);
        maskRequest.setMaske(1);
        maskRequest.setKartenNummer("");
        maskRequest.setTerminalId(getTerminalId());

        String json = mGson.toJson(maskRequest);

        String encTerminalRequest = encryptAndEncodeInBase64(json.getBytes());

        validateTerminalId(
                getServerAddress() + getWebserviceUrlPart(),
                getDeviceGuid(),
                getEncodedIv(),
                getEncryptedDeviceId(),
                encTerminalRequest,
                mEncryptionHelper,
                callable
        );
    }

    public String getWebserviceUrlPart() {
        return mSettings.getKey("webservice_url");
    }

    public void setWebserviceUrlPart(String webserviceUrlPart) {
        mSettings.setKey("webservice_url", webserviceUrlPart);
    }

    public String getServerAddress() {
        return mSettings.getKey("server_address");
    }

    public void setServerAddress(String serverAddress) {
        mSettings.setKey("server_address", serverAddress);
    }

    public boolean isFirstStart() {
        // Same test as the Settings constructor: a missing value counts as a first start, so this
        // stays true until setFirstStart(false).
        return mSettings.getKey("first_start").isEmpty() || Boolean.parseBoolean(mSettings.getKey("first_start"));
    }

    public void setFirstStart(boolean firstStart) {
        mSettings.setKey("first_start", String.valueOf(firstStart));
    }

    public boolean getSoundStatus() {
        return Boolean.parseBoolean(mSettings.getKey("sound"));
    }

    public void setSoundStatus(boolean sound) {
        mSettings.setKey("sound", String.valueOf(sound));
    }

    public void setTerminalId(int id) {
        mSettings.setKey("terminal_id", String.valueOf(id));
    }

    public boolean isOnline() {
        return isOnline;
    }
    public boolean hasError() { return this.hasError; }

    public void getMask(MaskRequest maskRequest, final Callable<Mask> callable) {
        // The stored terminal id replaces whatever id the caller set on the request, before it is
        // serialized and encrypted.
        maskRequest.setTerminalId(getTerminalId());

        String json = mGson.toJson(maskRequest);
        String encTerminalRequest = encryptAndEncodeInBase64(json.getBytes());

        Logger.getInstance().log(String.format(Locale.GERMANY, "Maske wird angefragt %nID: %d%nAktion: %d%nRFID: %s%n",
                maskRequest.getMaske(),
                maskRequest.getAktion(),
                maskRequest.getKartenNummer()
        ));
        super.getMask(
                getServerAddress() + getWebserviceUrlPart(),
                getDeviceGuid(),
                getEncodedIv(),
                getEncryptedDeviceId(),
                encTerminalRequest,
                mEncryptionHelper,
                new Callable<Mask>() {
                    @Override
                    public void call(Mask result) {
                        Logger.getInstance().log(String.format(Locale.GERMANY,
                                "Maske empfangen: %nID: %d%nTerminal ID: %d%n Anzeigedauer: %d",
                                result.getId(),
                                result.getTerminalId(),
                                result.getShowTime()
                        ));
                        // Both flags are updated only after the caller's callback returns, so code
                        // inside callable.call still sees the previous isOnline and hasError
                        // values.
                        callable.call(result);
                        isOnline = true;
                        // Reads the label at index 1, so the mask must carry at least two labels;
                        // hasError is true only when that label equals "Servicelog". The error
                        // path leaves hasError at its last value.
                        hasError = result.getLabels().get(1).getLabel().equals("Servicelog");
                    }

                    @Override
                    public void error(Exception ex) {
                        Logger.getInstance().log(String.format("Fehler bei der Mask anfrage %n%s", ex.getMessage()));
                        callable.error(ex);
                        isOnline = false;
                    }
                }
        );
    }

    public void setDeviceKey(String key) {
        mSettings.setKey("deviceKey", key);
        // Changing the key also generates a fresh IV, and later requests send that new IV through
        // getEncodedIv.
        mEncryptionHelper.setKey(key.getBytes());
        mEncryptionHelper.genIv();
    }

    private String getDeviceKey() {
        return mSettings.getKey("deviceKey");
    }

    public void setDeviceGuid(String guid) {
        mSettings.setKey("deviceGuid", guid);
    }

    private String getDeviceGuid() {
        return mSettings.getKey("deviceGuid");
    }

    /**
     * Starts the ZXing scan from the given activity; the scan result is delivered to that
     * activity's onActivityResult, not to this class.
     */
    public void startQrScanner(Activity callee) {
        IntentIntegrator integrator = new IntentIntegrator(callee);
        integrator.initiateScan();
    }

    private String encryptAndEncodeInBase64(byte[] src) {
        byte[] encryptedBytes = mEncryptionHelper.encryptBytes(src);
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

    private String getEncryptedDeviceId() {
        String androidId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        // The Android ID is encrypted and Base64-encoded the same way as request bodies, with the
        // helper's current key.
        return encryptAndEncodeInBase64(androidId.getBytes());
    }

    private String getEncodedIv() {
        return Base64.encodeToString(mEncryptionHelper.getIv(), Base64.DEFAULT);
    }

    public void registerDevice(String host, Callback<Boolean> callback) {
        // A null or empty host falls back to the stored address and path, so registration can
        // target a server that has not been saved yet.
        if (host == null || host.isEmpty()) host = getServerAddress() + getWebserviceUrlPart();
        super.registerDevice(host, getDeviceGuid(), getEncodedIv(), getEncryptedDeviceId(), callback);
    }

    public void isRegistered(Callable<Boolean> callable) {
        super.isRegistered(getServerAddress() + getWebserviceUrlPart(), getDeviceGuid(), getEncodedIv(), getEncryptedDeviceId(), callable);
    }

    @Override
    public void cancelAllRequests() {
        super.cancelAllRequests();
    }
}
