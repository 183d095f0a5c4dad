package de.eltatra.zeiterfassung.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.eltatra.zeiterfassung.AppTest;
import de.eltatra.zeiterfassung.R;
import de.eltatra.zeiterfassung.terminal.Terminal;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import webservice.TimeClockService;

public class SettingsActivityTest extends AppTest {
    private SettingsActivity activity;

    private SettingsActivity open() {
        return activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void awaitDialog(int message) throws InterruptedException {
        await(() -> string(message).equals(dialogMessage()));
    }

    /** Read without a Terminal, which would restore the defaults before the first save */
    private String stored(String key) {
        return context.getSharedPreferences(string(R.string.preference_file_key), 0).getString(key, "");
    }

    @Test
    public void showsTheStoredSettings() throws Exception {
        Terminal terminal = setUpTerminal();
        terminal.setSoundStatus(false);
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        open();
        assertEquals(serverAddress(), text(R.id.webservice_url));
        assertFalse(((Switch) activity.findViewById(R.id.sound)).isChecked());
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.volume)).getProgress());
        assertEquals("1", text(R.id.terminal_id));
        assertEquals("1.0", text(R.id.version));
    }

    @Test
    public void savingIdZeroGetsANewIdAndStoresTheAddressWithoutTrailingSlash() throws Exception {
        open();
        ((Switch) activity.findViewById(R.id.advanced_switch)).setChecked(true);
        type(R.id.webservice_url, address() + "/");
        click(R.id.save);
        awaitDialog(R.string.save_successful);
        assertEquals("1", text(R.id.terminal_id));

        Terminal terminal = new Terminal(context);
        assertEquals(serverAddress(), terminal.getServerAddress());
        assertEquals(TimeClockService.DEFAULT_PATH, terminal.getWebserviceUrlPart());
        assertFalse(terminal.isFirstStart());
    }

    @Test
    public void savingAnyOtherIdChecksItWithTheServer() throws Exception {
        setUpTerminal();
        open();
        type(R.id.terminal_id, "");
        click(R.id.save);
        awaitDialog(R.string.terminalid_invalid);

        // an address without scheme and closing slash
        type(R.id.webservice_url, serverAddress().replace("http://", "").replace("/", ""));
        type(R.id.terminal_id, "1");
        click(R.id.save);
        awaitDialog(R.string.save_successful);
        assertEquals(serverAddress(), new Terminal(context).getServerAddress());

        type(R.id.terminal_id, "99");
        click(R.id.save);
        awaitDialog(R.string.terminalid_invalid);
    }

    @Test
    public void failedIdRequestIsShown() throws Exception {
        setUpTerminal().setTerminalId(0);
        service.stop();
        open();
        click(R.id.save);
        awaitDialog(R.string.request_id_error);
        assertEquals(0, new Terminal(context).getTerminalId());

        // a server that has no id to give answers 0
        ShadowDialog.getLatestDialog().dismiss();
        HttpServer noIds = HttpServer.create(new InetSocketAddress(0), 0);
        noIds.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('0');
            exchange.close();
        });
        noIds.start();
        type(R.id.webservice_url, "http://127.0.0.1:" + noIds.getAddress().getPort() + "/");
        click(R.id.save);
        awaitDialog(R.string.request_id_error);
        noIds.stop(0);
    }

    /** The colour the address field's background is drawn in. */
    private int tint() {
        View field = activity.findViewById(R.id.webservice_url);
        Bitmap bitmap = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
        field.getBackground().setBounds(0, 0, field.getWidth(), field.getHeight());
        field.getBackground().draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.alpha(bitmap.getPixel(x, y)) == 255)
                    return bitmap.getPixel(x, y);
        return 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void connectionTestTintsTheAddressField() throws Exception {
        setUpTerminal();
        open();
        click(R.id.test_webservice);
        await(() -> tint() == context.getColor(R.color.online));
        assertNull(((EditText) activity.findViewById(R.id.webservice_url)).getError());

        ((Switch) activity.findViewById(R.id.advanced_switch)).setChecked(true);
        type(R.id.webservice_url, serverAddress() + "falscher/pfad.asmx");
        click(R.id.test_webservice);
        await(() -> tint() == context.getColor(R.color.colorAccent));
        assertEquals(string(R.string.server_is_not_online), ((EditText) activity.findViewById(R.id.webservice_url)).getError().toString());

        service.stop();
        click(R.id.test_webservice);
        awaitDialog(R.string.test_connection);
    }

    @Test
    public void advancedSwitchShowsIdAndFullUrlAndKeepsThePath() throws Exception {
        setUpTerminal();
        open();
        Switch advanced = activity.findViewById(R.id.advanced_switch);
        assertEquals(View.GONE, activity.findViewById(R.id.terminal_id).getVisibility());

        advanced.setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.terminal_id).getVisibility());
        assertEquals(string(R.string.webservice_url), text(R.id.textView));
        assertEquals(address(), text(R.id.webservice_url));

        advanced.setChecked(false);
        assertEquals(serverAddress(), text(R.id.webservice_url));
        assertEquals(string(R.string.server_address), text(R.id.textView));
        advanced.setChecked(true);
        assertEquals(address(), text(R.id.webservice_url));

        // switching alone leaves nothing unsaved
        click(R.id.back);
        assertTrue(activity.isFinishing());
    }

    private void scan(String payload) {
        click(R.id.scan_qr);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", payload));
    }

    @Test
    public void scannedQrCodeStoresTheDeviceAndRegistersIt() throws Exception {
        // The host's part: a barcode scanner app
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        open();

        scan(service.qrPayload());
        awaitDialog(R.string.device_registration_successful);
        assertEquals(serverAddress(), stored("server_address"));
        assertEquals(TimeClockService.DEFAULT_PATH, stored("webservice_url"));

        scan(service.qrPayload());
        awaitDialog(R.string.device_already_registered);

        scan(service.qrPayload().replaceFirst("\"[^\"]*\"", "\"unbekannt\""));
        awaitDialog(R.string.device_registration_failed);

        scan("[\"nur zwei\",\"Teile\"]");
        awaitDialog(R.string.qr_code_invalid);
    }

    @Test
    public void wifiButtonOpensWifiSettings() {
        open();
        click(R.id.wlan_settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void hideKeyboardButtonHidesTheKeyboard() {
        open();
        InputMethodManager keyboard = context.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(activity.findViewById(R.id.webservice_url), 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        click(R.id.hide_keyboard);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void backAsksFirstWhenEditsAreUnsaved() {
        open();
        type(R.id.webservice_url, "http://anderer.server/");
        click(R.id.back);
        assertEquals(string(R.string.unsaved_changes), dialogMessage());
        assertFalse(activity.isFinishing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeSliderSetsTheMusicVolume() {
        open();
        ((SeekBar) activity.findViewById(R.id.volume)).setProgress(5);
        assertEquals(5, context.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
