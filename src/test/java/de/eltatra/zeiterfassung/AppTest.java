package de.eltatra.zeiterfassung;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings.Secure;

import com.google.gson.Gson;

import de.eltatra.zeiterfassung.callable.Callable;
import de.eltatra.zeiterfassung.terminal.Terminal;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        service = new TimeClockService(0, "127.0.0.1", TimeClockService.DEFAULT_PATH, "stubs/cards.csv");
        // The host's part: a device id
        Secure.putString(context.getContentResolver(), Secure.ANDROID_ID, "5f3a9c0d2e7b41aa");
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs what falls due on the main looper, where the server's answers arrive, until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** What the settings screen stores from a scanned QR code and a saved terminal id 0. */
    protected Terminal setUpTerminal() throws InterruptedException {
        String[] qr = new Gson().fromJson(service.qrPayload(), String[].class);
        Terminal terminal = new Terminal(context);
        terminal.setDeviceGuid(qr[0]);
        terminal.setDeviceKey(qr[1]);
        terminal.setServerAddress(qr[2].substring(0, qr[2].indexOf(TimeClockService.DEFAULT_PATH)));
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
