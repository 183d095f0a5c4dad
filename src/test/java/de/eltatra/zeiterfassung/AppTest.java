package de.eltatra.zeiterfassung;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.widget.TextView;

import com.google.gson.Gson;

import de.eltatra.zeiterfassung.callable.Callable;
import de.eltatra.zeiterfassung.terminal.Terminal;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import webservice.TimeClockService;

/** Runs the webservice stand-in on a free port of this machine for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected TimeClockService service;

    @Before
    public void startService() throws Exception {
        service = startService(0);
        // The host's part: a device id and one external storage for the whole run
        Secure.putString(context.getContentResolver(), Secure.ANDROID_ID, "5f3a9c0d2e7b41aa");
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target/external-storage")));
    }

    protected static TimeClockService startService(int port) throws Exception {
        return new TimeClockService(port, "127.0.0.1", TimeClockService.DEFAULT_PATH, "stubs/cards.csv");
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs what falls due on the main looper, where the server's answers arrive, until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, Duration.ZERO);
    }

    /** The same, moving the main looper's clock on by a step each round. */
    protected static void await(BooleanSupplier condition, Duration step) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected String string(int id) {
        return context.getString(id);
    }

    /** The stand-in's webservice URL, as its QR payload gives it. */
    protected String address() {
        return new Gson().fromJson(service.qrPayload(), String[].class)[2];
    }

    /** The server address part of it, as the settings screen stores it. */
    protected String serverAddress() {
        return address().replace(TimeClockService.DEFAULT_PATH, "");
    }

    /** What the settings screen stores from a scanned QR code and a saved terminal id 0. */
    protected Terminal setUpTerminal() throws InterruptedException {
        String[] qr = new Gson().fromJson(service.qrPayload(), String[].class);
        Terminal terminal = new Terminal(context);
        terminal.setDeviceGuid(qr[0]);
        terminal.setDeviceKey(qr[1]);
        terminal.setServerAddress(serverAddress());
        terminal.setWebserviceUrlPart(TimeClockService.DEFAULT_PATH);
        final boolean[] done = new boolean[2];
        terminal.registerDevice("", new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                done[0] = response.body();
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
            }
        });
        terminal.getNewTerminalId(new Callable<Integer>() {
            @Override
            public void call(Integer id) {
                done[1] = true;
            }

            @Override
            public void error(Exception ex) {
            }
        });
        await(() -> done[0] && done[1]);
        terminal.setFirstStart(false);
        return terminal;
    }
}
