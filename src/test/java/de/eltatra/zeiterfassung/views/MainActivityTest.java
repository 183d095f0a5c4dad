/*
 * Drives MainActivity in landscape under Robolectric against the local webservice that AppTest
 * starts. It checks the start mask, card masks and booking buttons, error screens and dialogs, the
 * return to the start mask after the show time, the screensaver, the logo colour code that opens
 * settings while offline, the layout following orientation, sounds and the log file. Cards are
 * typed as digit key events ending in Enter. Server answers are awaited by polling the main
 * looper, and timed behaviour is checked by moving its clock. Most tests start through
 * launchStartMask, so no late start-mask answer replaces the mask they wait for.
 */
package de.eltatra.zeiterfassung.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.eltatra.zeiterfassung.AppTest;
import de.eltatra.zeiterfassung.R;
import de.eltatra.zeiterfassung.terminal.Terminal;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** The terminal stands in landscape. */
@Config(qualifiers = "land")
public class MainActivityTest extends AppTest {
    private MainActivity activity;
    /**
     * Records the data source of each sound in the order MediaPlayer.create receives them, for the
     * sound assertions.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();

    @Before
    public void playSounds() {
        // The host's part: media info for what MediaPlayer.create is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // A 100 ms duration with no preparation delay, so every created player can be prepared
            // and played.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume; the field is what row() and
        // the tests read.
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String row(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits until both texts appear. If the wait times out, the assertion in finally reports the
     * rows actually shown, in place of the plain timeout message.
     */
    private void awaitRows(String row1, String row2) throws InterruptedException {
        try {
            await(() -> row(R.id.row1).equals(row1) && row(R.id.row2).equals(row2));
        } finally {
            assertEquals(row1 + "/" + row2, row(R.id.row1) + "/" + row(R.id.row2));
        }
    }

    /**
     * Waits until each start at launch has shown its start mask and every start mask request is
     * answered, so that none replaces a later mask.
     */
    private MainActivity launchStartMask() throws InterruptedException {
        // The terminal must be set up before launch; otherwise the first start opens settings, as
        // the first test shows.
        setUpTerminal();
        launch();
        awaitRows("Willkommen", "Karte vorhalten");
        // The prefix "Start Maske wird in" also matches the "0s" lines. For example, two starts
        // with only one "0s" line logged compare 2 with 1, so the wait goes on.
        await(() -> logged("Terminal wird gestartet") == logged("Start Maske wird in 0s")
                && logged("showStartScreen aufgerufen") == logged("Start Maske wird in"));
        return activity;
    }

    private static long logged(String start) {
        // ShadowLog keeps every log line of the test, so these counts only grow.
        return ShadowLog.getLogsForTag("LOGGER").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    private void swipe(String card) {
        // The digit key codes are consecutive, so '7' maps to KEYCODE_7; only digit characters
        // give a digit key.
        for (char c : card.toCharArray())
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
        // Enter ends the card number.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private int port() {
        // Kept so that a restarted service can take the same port the terminal is set to.
        return URI.create(address()).getPort();
    }

    private void assertServerNotAvailable() {
        assertEquals(string(R.string.the_unierm_server), row(R.id.row1));
        assertEquals(string(R.string.is_not_available), row(R.id.row2));
        // The error screen also turns the rows' background to the error colour.
        assertEquals(context.getColor(R.color.error),
                ((ColorDrawable) activity.findViewById(R.id.rows).getBackground()).getColor());
    }

    @Test
    public void firstStartOpensSettingsWhoseResultStartsTheTerminal() throws Exception {
        launch();
        // Without a set-up terminal, the first launch starts settings for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // The terminal is stored before the result is delivered; even a cancelled result then
        // starts the terminal.
        setUpTerminal();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        awaitRows("Willkommen", "Karte vorhalten");
    }

    @Test
    public void unregisteredDeviceShowsDialogWithSettingsButton() throws Exception {
        Terminal terminal = setUpTerminal();
        terminal.setDeviceGuid("unknown");
        launch();
        await(() -> string(R.string.device_not_registered).equals(dialogMessage()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work the click posted, so the settings start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void unreachableServerIsShownAndTheStartRetried() throws Exception {
        int port = port();
        setUpTerminal();
        // Stopped before launch, so the very first start finds no server.
        service.stop();
        launch();
        await(() -> row(R.id.row1).equals(string(R.string.the_unierm_server)));
        assertServerNotAvailable();

        // The service comes back on the same port and the terminal is set up again; the start is
        // retried without any user action.
        service = startService(port);
        setUpTerminal();
        awaitRows("Willkommen", "Karte vorhalten");
    }

    @Test
    public void cardShowsItsMask() throws Exception {
        launchStartMask();
        swipe("1001");
        awaitRows("Anna Berger", "Abwesend");
        // Expected backgrounds of rows 3 to 5, in the same order as labels.
        int[] colours = {Color.argb(255, 46, 125, 50), Color.argb(255, 198, 40, 40), Color.argb(255, 117, 117, 117)};
        String[] labels = {"Start", "Stopp", "Abbrechen"};
        int[] buttons = {R.id.row3, R.id.row4, R.id.row5};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], row(buttons[i]));
            assertEquals(View.VISIBLE, activity.findViewById(buttons[i]).getVisibility());
            assertEquals(colours[i], ((ColorDrawable) activity.findViewById(buttons[i]).getBackground()).getColor());
        }
        // The mask for card 1001 is not an admin mask, so the settings button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.settings).getVisibility());
    }

    @Test
    public void longLabelsAreCutTo16Characters() throws Exception {
        launchStartMask();
        swipe("1003");
        // "Maximiliane Ober" is 11 + 1 + 4 = 16 characters, the most a row keeps.
        awaitRows("Maximiliane Ober", "Abwesend");
    }

    @Test
    public void maskButtonSendsItsActionWithTheCard() throws Exception {
        launchStartMask();
        swipe("1002");
        awaitRows("Bernd Vogel", "Abwesend");
        // row3 shows the first button of the mask.
        activity.findViewById(R.id.row3).performClick();
        awaitRows("Start gebucht", "Bernd Vogel");

        swipe("1002");
        // Only the prefix is checked, because the text after it varies.
        await(() -> row(R.id.row2).startsWith("Anwesend "));
        activity.findViewById(R.id.row4).performClick();
        awaitRows("Stopp gebucht", "Bernd Vogel");
    }

    private void assertStartMaskReturnsAfter(long millis) throws InterruptedException {
        long shown = SystemClock.uptimeMillis();
        // Each await round moves the looper clock 100 ms, so the elapsed uptime measures when the
        // start mask came back.
        await(() -> row(R.id.row1).equals("Willkommen"), Duration.ofMillis(100));
        assertTrue(SystemClock.uptimeMillis() - shown >= millis);
    }

    @Test
    public void startMaskReturnsAfterTheShowTime() throws Exception {
        launchStartMask();
        swipe("1001");
        awaitRows("Anna Berger", "Abwesend");
        // At least 15 s must pass before the start mask comes back.
        assertStartMaskReturnsAfter(15000);
        assertEquals(View.GONE, activity.findViewById(R.id.row3).getVisibility());
    }

    @Test
    public void showTimeOfZeroMeans30Seconds() throws Exception {
        launchStartMask();
        swipe("4711");
        awaitRows("Karte unbekannt", "4711");
        // This mask's show time of 0 is checked to last at least 30 s.
        assertStartMaskReturnsAfter(30000);
    }

    @Test
    public void unknownTerminalIdShowsTheInvalidDialog() throws Exception {
        // A terminal id the service does not know.
        setUpTerminal().setTerminalId(99);
        launch();
        await(() -> string(R.string.terminalid_invalid).equals(dialogMessage()));
    }

    @Test
    public void otherErrorsShowServerNotAvailableAndReconnectEvery30Seconds() throws Exception {
        int port = port();
        launchStartMask();
        service.stop();
        swipe("1001");
        await(() -> row(R.id.row1).equals(string(R.string.the_unierm_server)));
        // Thirty more seconds with the service still down must leave the error screen in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertServerNotAvailable();

        service = startService(port);
        setUpTerminal();
        long restarted = SystemClock.uptimeMillis();
        // One second per round; the 31000 ms bound allows the 30 s interval plus one step.
        await(() -> row(R.id.row1).equals("Willkommen"), Duration.ofSeconds(1));
        assertTrue(SystemClock.uptimeMillis() - restarted <= 31000);
    }

    @Test
    public void adminMaskShowsTheSettingsButton() throws Exception {
        launchStartMask();
        swipe("9000");
        await(() -> activity.findViewById(R.id.settings).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screensaverMovesTheRowsTextsUntilTouched() throws Exception {
        launchStartMask();
        View screensaver = activity.findViewById(R.id.screensaver);
        TextView text = activity.findViewById(R.id.screensaver1);
        // Five idle minutes without a touch start the screensaver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(View.VISIBLE, screensaver.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.row1).getVisibility());
        assertEquals("Willkommen", text.getText().toString());
        float y = text.getY();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        // After 40 ms the text must have moved down by 1.5.
        assertEquals(y + 1.5f, text.getY(), 0.01f);

        // Any touch ends the screensaver and shows the rows again.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, screensaver.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.row1).getVisibility());
    }

    /**
     * Indices of the logo's colour areas from left to right.
     */
    private static final int RED = 0, YELLOW = 1, GREEN = 2;

    /** Taps the landscape logo's colour areas, which stand side by side. */
    private void tapLogo(int... areas) {
        View logo = activity.findViewById(R.id.logo_landscape);
        for (int area : areas)
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    logo.getWidth() * (2 * area + 1) / 6f, logo.getHeight() / 2f, 0));
    }

    private void goOffline() throws InterruptedException {
        service.stop();
        swipe("1001");
        await(() -> row(R.id.row1).equals(string(R.string.the_unierm_server)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logoColourSequenceOpensSettingsOnlyWhileOffline() throws Exception {
        launchStartMask();
        tapLogo(RED, YELLOW, GREEN, RED, YELLOW, GREEN);
        // While online, the full sequence opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        goOffline();
        tapLogo(RED, YELLOW, GREEN, RED, YELLOW, GREEN);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlyTheLastSixColoursInOrderUnlock() throws Exception {
        launchStartMask();
        goOffline();
        // All three colours, but out of order, so nothing opens.
        tapLogo(RED, YELLOW, GREEN, RED, GREEN, YELLOW);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Seven taps whose last six are RED, YELLOW, GREEN, RED, YELLOW, GREEN; the taps before
        // them do not count.
        tapLogo(GREEN, RED, YELLOW, GREEN, RED, YELLOW, GREEN);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void layoutFollowsTheDeviceOrientation() throws Exception {
        setUpTerminal();
        SensorManager sensors = (SensorManager) context.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before launch so the activity can register for it.
        shadowOf(sensors).addSensor(accelerometer);
        launch();
        // The landscape configuration starts with the layout that has no R.id.logo.
        assertNull(activity.findViewById(R.id.logo));

        // gravity along x: 270 degrees, portrait
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setTimestamp(1).setValues(new float[]{9.8f, 0, 0}).build());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logo).getVisibility());
        assertNull(activity.findViewById(R.id.logo_landscape));

        // along y: 0 degrees, landscape
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setTimestamp(2).setValues(new float[]{0, 9.8f, 0}).build());
        assertNull(activity.findViewById(R.id.logo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logo_landscape).getVisibility());
    }

    @Test
    public void soundsPlayOnCardAndButtonOnlyWhenSoundIsOn() throws Exception {
        launchStartMask();
        swipe("1001");
        // The swipe plays its sound at once, before the mask answer arrives.
        assertEquals(List.of(sound(R.raw.klick)), played);
        awaitRows("Anna Berger", "Abwesend");
        activity.findViewById(R.id.row5).performClick();
        await(() -> played.size() == 2);
        // row5 is the third button; pressing it plays the second sound.
        assertEquals(sound(R.raw.klock), played.get(1));

        // A second Terminal on the same context turns sound off for the running activity.
        new Terminal(context).setSoundStatus(false);
        swipe("1001");
        activity.findViewById(R.id.row5).performClick();
        // Gives any playback time to reach the provider before counting.
        Thread.sleep(200);
        assertEquals(2, played.size());
    }

    private static DataSource sound(int id) {
        // The data source a sound resource id becomes, so it compares equal to what the provider
        // recorded.
        return DataSource.toDataSource("android.resource://de.eltatra.zeiterfassung/" + id);
    }

    @Test
    public void stepsAreLogged() throws Exception {
        launchStartMask();
        // The log file sits in the external storage directory that AppTest sets.
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "AZETerminal.log").toPath()));
        assertTrue(log.contains("Terminal wird gestartet"));
        assertTrue(log.contains("Maske empfangen"));
    }
}
