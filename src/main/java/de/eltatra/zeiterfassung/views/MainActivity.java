/*
 * Runs a time-recording screen. A card code arrives as key presses ending with Enter, or a mask
 * button is tapped; either way the code, the current mask id and an action go to the terminal. The
 * returned mask is posted to a main-looper handler, which fills two text rows and up to three
 * buttons and then asks for the start mask again after the mask's show time. Errors show a
 * server-unavailable text and retry after 30 seconds. Five idle minutes start a screensaver that
 * moves the row texts, and touches restart that timer. Every layout load runs onContentChanged,
 * which re-finds views, rebinds listeners and restarts the terminal.
 */
package de.eltatra.zeiterfassung.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.eltatra.zeiterfassung.R;
import de.eltatra.zeiterfassung.apiv2.Label;
import de.eltatra.zeiterfassung.apiv2.Mask;
import de.eltatra.zeiterfassung.apiv2.MaskRequest;
import de.eltatra.zeiterfassung.callable.Callable;
import de.eltatra.zeiterfassung.terminal.Logger;
import de.eltatra.zeiterfassung.terminal.Terminal;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private final String TAG = "Main";

    /**
     * Request code for the settings screen; onActivityResult restarts the terminal when a result
     * with this code comes back.
     */
    private final int SETTINGSACTIVITY_REQUEST_CODE = 1337;
    /**
     * Pixel values the logo touch listener compares tapped colours against; each one is the upper
     * end of a matching range in registerListeners.
     */
    private final int RED = -3000000;
    private final int GREEN = -4600000;
    private final int YELLOW = -1800000;
    // Farbfolge, die beim Tippen auf das Logo die Einstellungen freischaltet
    private final int[] SECRET = new int[]{RED , YELLOW, GREEN, RED, YELLOW, GREEN};
    /**
     * Index 0 marks the portrait layout as loaded and index 1 the landscape one; checkOrientation
     * sets one and clears the other, so a layout is set only once per switch.
     */
    private final boolean[] layoutLoaded = new boolean[]{false,false};

    /**
     * Id of the mask on screen, sent with every card or button request; updateScreen turns values
     * of 0 or below into 1.
     */
    private int currentMask = 1;

    // Handlers
    private Handler uiUpdateHandler;
    /**
     * Any message to this handler calls showStartScreen(0); showStartScreen uses it as a 30 second
     * retry timer.
     */
    private Handler mReconnectHandler;
    private Handler mScreensaverHandler;

    // Other
    private Terminal terminal;
    /**
     * Neither dialog can be cancelled, and its only button opens settings with the request code,
     * so closing settings restarts the terminal.
     */
    private AlertDialog notRegisteredInUniERMDialog,terminalIdIsInvalidDialog;
    private Intent mSettingsActivity;

    private MediaPlayer mediaPlayer;

    //UI Elements
    private TextView[] rows;
    private Button[] btns;
    private Button mSettingsBtn;
    /**
     * Holds one entry for each visible button of the current mask; the click listener searches it
     * for the pressed view. The update handler clears it on every new mask.
     */
    private List<ButtonAction> buttonActionList;
    private TextView mScreenSaverTextView1, mScreenSaverTextView2;
    private RelativeLayout rowsLayout;
    private ImageView logo, logo_landscape, poweredByUniERM;
    private ProgressBar loadingSpinner;
    private View mScreensaver;
    /**
     * The last six classified logo taps, oldest first, which are compared against SECRET.
     */
    private int[] secretWord;
    private int mediaCounter = 0;
    /**
     * Collects the characters of key events until Enter ends the card code.
     */
    private String tmpRfidCode = "";
    /**
     * Card code of the last request, sent again when a mask button is pressed.
     */
    private String rfidCode = "";
    private Runnable mScreensaverRunnable;
    /**
     * Time of the last screensaver reset caused by a touch; it limits those resets to one every 3
     * seconds.
     */
    private long screenSaverResetTimeout = 0;
    /**
     * Set once the screensaver text has been pinned to the right edge, so the next wrap sends it
     * back to the left.
     */
    private boolean screensaverHitEnd = false;
    private OrientationEventListener orientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the content fires onContentChanged, which already runs initUI and, unless this
        // is the first start, startTerminal; initUI's checkOrientation may set a layout once more,
        // and layoutLoaded ends that re-entry.
        setContentView(R.layout.activity_main_landscape);
        initUI();

        // The listener reports angles in degrees; checkOrientation only reacts in narrow windows,
        // so small tilts keep the current layout.
        orientationListener = new OrientationEventListener(MainActivity.this) {

            @Override
            public void onOrientationChanged(int orientation) {
                checkOrientation(orientation);
            }
        };
        orientationListener.enable();

        hideSystembars();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs on the main looper, so masks delivered from network callbacks update views on the
        // UI thread; each message carries a "task" string and, for "updateView", a parcelable
        // mask.
        uiUpdateHandler = new Handler(getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                Bundle b = msg.getData();
                String task = b.getString("task");

                if (task != null) {
                    switch(task){
                        case "updateView":
                            final Mask mask = msg.getData().getParcelable("mask");

                            if(mask == null) {
                                Log.e(TAG, "Mask is null in uiUpdateHandler!");
                                return false;
                            }

                            currentMask = mask.getId();

                            // Labels fill the two rows in order, and an empty label hides its row
                            // and uses up that slot; labels ["", "Hi", "X"] hide row 0, show "Hi"
                            // in row 1 and ignore "X".
                            int i = 0;
                            for (Label l : mask.getLabels()) {
                                if(!l.getLabel().isEmpty() && i < 2) {
                                    String str = l.getLabel();

                                    // While the screensaver is showing, rows get their text but
                                    // stay hidden.
                                    if(mScreensaver.getVisibility() == View.GONE)
                                        rows[i].setVisibility(View.VISIBLE);

                                    // Long labels are cut to 16 characters, so a 20-character
                                    // label keeps only its first 16.
                                    if(str.length() > 16)
                                        str = str.substring(0,16);

                                    rows[i].setText(str);

                                    i++;
                                } else {
                                    if(i < 2) {
                                        rows[i].setVisibility(View.GONE);
                                        i++;
                                    }
                                }
                            }

                            buttonActionList.clear();

                            // i counts every mask button, so an empty label hides its slot;
                            // buttons ["Start", "", "Stopp"] give a green Start in slot 0, a
                            // hidden slot 1 and a red Stopp in slot 2, while other labels stay
                            // grey.
                            i = 0;
                            for (de.eltatra.zeiterfassung.apiv2.Button btn : mask.getButtons()) {
                                if(!btn.getLabel().isEmpty() && i < 3) {
                                    btns[i].setBackgroundColor(Color.argb(255,117,117,117));

                                    if(btn.getLabel().equals("Start"))
                                        btns[i].setBackgroundColor(Color.argb(255,46,125,50));
                                    else if(btn.getLabel().equals("Stopp"))
                                        btns[i].setBackgroundColor(Color.argb(255,198,40,40));

                                    btns[i].setText(btn.getLabel());
                                    btns[i].setVisibility(View.VISIBLE);
                                    buttonActionList.add(new ButtonAction(btns[i], btn, mask));
                                } else {
                                    if(i < 3) {
                                        btns[i].setVisibility(View.GONE);
                                    }
                                }
                                i++;
                            }
                            // Slots that this mask leaves out are hidden too.
                            for (; i < 3; i++)
                                btns[i].setVisibility(View.GONE);

                            // The settings button appears only on admin masks whose id is not 1.
                            if(mask.isAdmin() && mask.getId() != 1)
                                mSettingsBtn.setVisibility(View.VISIBLE);
                            else
                                mSettingsBtn.setVisibility(View.GONE);

                            // Lets buttons be clicked again after updateScreen or a key press
                            // disabled them.
                            enableBtns();

                            // Show time is in seconds and falls back to 30; the start mask is then
                            // fetched and shown after that delay. Because this also runs for the
                            // start mask, it is fetched again every show time.
                            int showTime = mask.getShowTime();

                            if(showTime <= 0)
                                showTime = 30;

                            showStartScreen(showTime);
                            break;

                        default:
                            Log.i(TAG, "Task not found in uiUpdateHandler: " + b.getString("task"));
                    }
                }

                return false;
            }
        });

        mScreensaverHandler = new Handler(getMainLooper());

        // Each run copies the row texts into the screensaver views, hides rows and logos, moves
        // both texts 1.5 pixels down and reposts itself after 40 ms.
        mScreensaverRunnable = new Runnable(){
            @Override
            public void run() {

                if(rowsLayout != null)
                    rowsLayout.setBackgroundColor(Color.TRANSPARENT);

                mScreenSaverTextView1.setText(rows[0].getText());
                mScreenSaverTextView2.setText(rows[1].getText());

                hideRows();

                if(logo_landscape != null && poweredByUniERM != null) {
                    logo_landscape.setVisibility(View.GONE);
                    poweredByUniERM.setVisibility(View.GONE);
                }

                mScreensaver.setVisibility(View.VISIBLE);

                float y1 = mScreenSaverTextView1.getY();
                float y2 = mScreenSaverTextView2.getY();
                float x1 = mScreenSaverTextView1.getX();
                float x2 = mScreenSaverTextView2.getX();
                float tv1_width = mScreenSaverTextView1.getWidth();
                float tv2_width = mScreenSaverTextView2.getWidth();
                float diff;
                float step_y = 1.5f;
                float step_x = 0;

                y1 += step_y;
                y2 += step_y;
                // diff keeps the vertical gap between the two texts, and step_x keeps the
                // horizontal offset between the wider and the narrower text.
                diff = y2-y1;
                if(tv1_width > tv2_width) {
                    step_x = x2-x1;
                }else{
                    step_x = x1-x2;
                }

                // When the lower text comes within 10 pixels plus the gap of the bottom, both
                // return to the top with the same gap and move one wider-text width to the right;
                // with a height of 600 and a gap of 40 this happens at y2 >= 550.
                if(y2 >= mScreensaver.getHeight() - (10 + diff)) { // Unten angekommen: wieder oben beginnen und nach rechts versetzen
                    y1 = 0;
                    y2 = diff;

                    float maxWidth;
                    if(tv1_width > tv2_width) {
                        maxWidth = tv1_width;
                    }else{
                        maxWidth = tv2_width;
                    }

                    x1 += maxWidth;
                    x2 += maxWidth;

                    // With a width of 1000 and a wider text of 300, columns start at x 0, 300 and
                    // 600; at 900 the text is pinned to 700 and the flag is set, and the next wrap
                    // reaches 1000 and goes back to 0.
                    if((tv1_width > tv2_width ? x1 : x2) >= mScreensaver.getWidth()-maxWidth && !screensaverHitEnd && mScreensaver.getWidth() > 0) { // Rechter Rand erreicht
                        if(tv1_width > tv2_width) {
                            x1 = mScreensaver.getWidth() - maxWidth;
                            x2 = mScreensaver.getWidth() + step_x - maxWidth;
                        }else{
                            x1 = mScreensaver.getWidth() + step_x - maxWidth;
                            x2 = mScreensaver.getWidth() - maxWidth;
                        }
                        screensaverHitEnd = true;
                    }
                    if((tv1_width > tv2_width ? x1 : x2) > mScreensaver.getWidth()-maxWidth){ // Zurueck an den linken Rand
                        if(tv1_width > tv2_width) {
                            x2 = step_x;
                            x1 = 0;
                        }else{
                            x1 = step_x;
                            x2 = 0;
                        }
                        screensaverHitEnd = false;
                    }
                }

                mScreenSaverTextView1.setY(y1);
                mScreenSaverTextView2.setY(y2);
                mScreenSaverTextView1.setX(x1);
                mScreenSaverTextView2.setX(x2);

                // Removing the pending run before reposting keeps a single chain of steps going.
                mScreensaverHandler.removeCallbacks(mScreensaverRunnable);

                mScreensaverHandler.postDelayed(mScreensaverRunnable, 40);
            }
        };
        // Arms the first screensaver start five minutes from now.
        resetScreensaver();

        mReconnectHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                showStartScreen(0);
            }
        };

        mSettingsActivity = new Intent(this, SettingsActivity.class);

        notRegisteredInUniERMDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.device_not_registered)
                .setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(mSettingsActivity, SETTINGSACTIVITY_REQUEST_CODE);
                    }
                }).setCancelable(false)
                .create();

        terminalIdIsInvalidDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.terminalid_invalid)
                .setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(mSettingsActivity, SETTINGSACTIVITY_REQUEST_CODE);
                    }
                }).setCancelable(false)
                .create();

        // On first start the settings screen opens, and its result starts the terminal through
        // onActivityResult.
        if(terminal.isFirstStart())
            startActivityForResult(mSettingsActivity, SETTINGSACTIVITY_REQUEST_CODE);
        else
            startTerminal();
    }

    @Override
    protected void onDestroy() {
        // Stops orientation callbacks and pending screensaver steps before the activity goes away.
        orientationListener.disable();
        mScreensaverHandler.removeCallbacks(mScreensaverRunnable);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code for the settings request, cancel included, restarts the terminal.
        switch (requestCode){
            case SETTINGSACTIVITY_REQUEST_CODE:
                startTerminal();
                break;
        }
    }

    public void startTerminal(){
        Logger.getInstance().log("Terminal wird gestartet");
        // Registration is checked without blocking. If registered, the start screen appears at
        // once; if not, the settings dialog opens on the UI thread. On error the error text shows
        // and a background thread tries again after 15 seconds, for as long as errors go on.
        terminal.isRegistered(new Callable<Boolean>() {
            @Override
            public void call(Boolean isRegistered) {
                if(isRegistered)
                    showStartScreen(0);
                else
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!notRegisteredInUniERMDialog.isShowing())
                                notRegisteredInUniERMDialog.show();
                        }
                    });
            }

            @Override
            public void error(Exception e) {
                Logger.getInstance().log("Fehler in startTerminal -> IsRegistered");
                showWebserviceNotAvailable();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.getInstance().log("Der Terminal start wird in 15s erneut versucht");
                            Thread.sleep(15000);
                            startTerminal();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    private void checkOrientation(final int orientation) {
        // Angles of 90 to 95 or 270 to 275 load the portrait layout, and 0 to 5 or 170 to 175 the
        // landscape one; any other angle, such as 45, keeps the current layout.
        if ((orientation >= 90 && orientation <= 95) || (orientation >= 270 && orientation <= 275)) { //portrait

            if (!layoutLoaded[0]) {
                layoutLoaded[0] = true;
                Log.d(TAG, "Portrait");

                // Setting the layout fires onContentChanged, which binds the views of the new
                // layout.
                setContentView(R.layout.activity_main);

                layoutLoaded[1] = false;
            }

        } else if ((orientation >= 0 && orientation <= 5) || (orientation >= 170 && orientation <= 175)) { //landscape
            if (!layoutLoaded[1]) {
                Log.d(TAG, "Landscape");
                layoutLoaded[1] = true;

                setContentView(R.layout.activity_main_landscape);

                layoutLoaded[0] = false;
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches restart the idle timer at most once every 3 seconds, so taps at 0 s and 2 s
        // reset it once; every touch is still passed on.
        if(System.currentTimeMillis() - screenSaverResetTimeout >= 3000) {
            screenSaverResetTimeout = System.currentTimeMillis();
            resetScreensaver();
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Counts as logged in as soon as any mask button is visible.
     */
    private boolean isLoggedIn(){
        for(Button b : btns){
            if(b.getVisibility() == View.VISIBLE)
                return true;
        }

        return false;
    }

    /**
     * Runs after each setContentView. findViews then creates a new Terminal and empties the button
     * list and tap history, so the terminal is started again unless this is the first start.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        initUI();
        if(!terminal.isFirstStart())
            startTerminal();
    }

    private void hideBtnsAndTextViews(){
        for(Button btn: btns)
            btn.setVisibility(View.GONE);
    }

    private void registerListeners(){

        // The pressed view is matched by identity against each ButtonAction. For a match, the
        // click sound plays on its own thread, the last mask button with the same action gives the
        // label for the log, and that action is sent with the stored card code.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String buttonlabel = "";

                for(ButtonAction ba : buttonActionList){
                    if(ba.getButton() == v){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                playSound(R.raw.klock);
                            }
                        }).start();

                        for(de.eltatra.zeiterfassung.apiv2.Button b2 : ba.getMask().getButtons())
                            if(b2.getAction() == ba.getAction())
                                buttonlabel = b2.getLabel();

                        Logger.getInstance().log(
                                String.format(Locale.GERMANY, "Der %s Button(Aktion %d) wurde gedrueckt, auf der Maske %d", buttonlabel, ba.getAction(), ba.getMask().getId())
                        );
                        updateScreen(rfidCode, ba.getAction());
                    }
                }
            }
        };

        for(Button btn: btns)
            btn.setOnClickListener(buttonListener);

        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(mSettingsActivity);
                playSound(R.raw.klock);
            }
        });

        View.OnTouchListener logoListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the press-down of a touch counts as a tap in the sequence.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    int color = getColor(x,y,v);
                    boolean unlock = false;

                    // Shifts the history one slot left so the new tap goes into slot 5.
                    System.arraycopy(secretWord, 1, secretWord, 0, 5);

                    // A pixel value within a range ending at a constant is stored as that
                    // constant, checked red, then green, then yellow; other values are stored as
                    // they are and break the sequence.
                    if (color <= RED && color >= RED-757912)
                        secretWord[5] = RED;
                    else if (color <= GREEN && color >= GREEN-591257)
                        secretWord[5] = GREEN;
                    else if (color <= YELLOW && color >= YELLOW-178183)
                        secretWord[5] = YELLOW;
                    else
                        secretWord[5] = color;


                    // A match clears the history, so the next unlock needs the whole sequence
                    // again.
                    if(Arrays.equals(SECRET,secretWord)) {
                        Arrays.fill(secretWord,0);
                        unlock = true;
                    }

                    // Settings open only while the terminal is offline or reports an error;
                    // otherwise a matched sequence is used up without effect.
                    if((!terminal.isOnline() || terminal.hasError()) && unlock){
                        playSound(R.raw.klock);
                        startActivity(mSettingsActivity);
                    }

                }

                // Returning true consumes the touch on the logo.
                return true;
            }
        };

        // Each logo is null-checked because a layout may contain only one of the two.
        if(logo != null)
            logo.setOnTouchListener(logoListener);
        if(logo_landscape != null)
            logo_landscape.setOnTouchListener(logoListener);
    }

    private void findViews(){
        mScreensaver = findViewById(R.id.screensaver);
        mScreenSaverTextView1 = findViewById(R.id.screensaver1);
        mScreenSaverTextView2 = findViewById(R.id.screensaver2);
        logo = findViewById(R.id.logo);
        mSettingsBtn = findViewById(R.id.settings);
        logo_landscape = findViewById(R.id.logo_landscape);
        poweredByUniERM = findViewById(R.id.poweredByUniERM);
        loadingSpinner = findViewById(R.id.progressBar);
        rowsLayout = findViewById(R.id.rows);

        rows = new TextView[2];
        rows[0] = findViewById(R.id.row1);
        rows[1] = findViewById(R.id.row2);

        btns = new Button[3];
        btns[0] = findViewById(R.id.row3);
        btns[1] = findViewById(R.id.row4);
        btns[2] = findViewById(R.id.row5);

        // Each layout load starts with an empty button list and tap history.
        buttonActionList = new ArrayList<>();

        secretWord = new int[6];

        terminal = new Terminal(this);
    }

    private void initUI(){
        findViews();
        registerListeners();

        // Buttons start hidden until a mask arrives.
        hideBtnsAndTextViews();

        Configuration config = getResources().getConfiguration();
        // checkOrientation takes degrees: portrait lies in its 90 degree window, landscape at 0.
        checkOrientation(config.orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
    }

    private void hideSystembars() {
        // Immersive sticky mode hides the status and navigation bars; onWindowFocusChanged applies
        // it again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void resetScreensaver() {
        Log.i(TAG, "resetScreensaver called.");
        Logger.getInstance().log("resetScreensaver aufgerufen");
        // The removal means the screensaver appears five minutes after the last reset, not after
        // the first one; the screensaver then hides and rows and logos come back.
        mScreensaverHandler.removeCallbacks(mScreensaverRunnable);
        mScreensaverHandler.postDelayed(mScreensaverRunnable, 1000 * 60 * 5);
        Logger.getInstance().log("Der Bildschirmschoner wird in 5min wieder angezeigt.");
        mScreensaver.setVisibility(View.GONE);
        Logger.getInstance().log("Bildschirmschoner wird reseted");
        showRows();

        if(poweredByUniERM != null && logo_landscape != null) {
            poweredByUniERM.setVisibility(View.VISIBLE);
            logo_landscape.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the view's drawing cache into a bitmap and reads the ARGB pixel at the touch point,
     * whose coordinates are relative to the view.
     */
    private int getColor(int x, int y, View v){
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        return bitmap.getPixel(x,y);
    }

    /**
     * Stores the card code for later button presses, shows a loading text, disables and hides the
     * buttons, and requests the mask. On success the spinner hides and the mask goes to the update
     * handler; on error the error text shows and the start screen is requested.
     */
    private void updateScreen(String rfidCode, int action){
        Logger.getInstance().log("updateScreen aufgerufen");
        this.rfidCode = rfidCode;

        if(currentMask <= 0)
            currentMask = 1;

        MaskRequest maskRequest = new MaskRequest();
        maskRequest.setKartenNummer(rfidCode);
        maskRequest.setMaske(currentMask);
        maskRequest.setAktion(action);

        disableBtns();

        if(rowsLayout != null)
            rowsLayout.setBackgroundColor(Color.TRANSPARENT);

        rows[0].setText(R.string.loading);
        rows[1].setText(R.string.please_wait);

        rows[1].setVisibility(View.VISIBLE);
        rows[0].setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);

        // Drops a delayed start mask from the previous update, which would otherwise replace the
        // result of this request.
        uiUpdateHandler.removeCallbacksAndMessages(null);

        // Cancels the terminal's other pending requests before this one is sent.
        terminal.cancelAllRequests();

        hideBtns();

        terminal.getMask(maskRequest, new Callable<Mask>() {
            @Override
            public void call(Mask mask) {
                Message m = new Message();
                Bundle b = new Bundle();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingSpinner.setVisibility(View.GONE);
                    }
                });

                m.setData(b);
                b.putString("task", "updateView");
                b.putParcelable("mask",mask);

                Logger.getInstance().log("Maske wird zum uiUpdateHandler gesendet");
                uiUpdateHandler.sendMessage(m);
            }

            @Override
            public void error(Exception e) {
                Log.e(TAG, "Error in updateScreen", e);
                Logger.getInstance().log("Fehler in updateScreen");
                Logger.getInstance().log(e);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingSpinner.setVisibility(View.GONE);
                    }
                });
                showWebserviceNotAvailable();
                showStartScreen(0);
            }
        });

    }

    /**
     * Plays only when sound is enabled; the previous player is stopped and released before a new
     * one is created, so at most one is held here. Calls from several threads run one at a time.
     */
    private synchronized void playSound(final int resId) {
        if (terminal.getSoundStatus()) {
            // The counter goes up and back down within one call.
            if(mediaCounter < 2) {
                mediaCounter += 1;
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }

                    mediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            if (mediaCounter > 0) {
                mediaCounter -= 1;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key disables the buttons, and only Enter enables them again; other keys append
        // their Unicode character, so keys 1, 2, 3 and Enter send "123" with action 1.
        disableBtns();

        if(keyCode != KeyEvent.KEYCODE_ENTER)
            tmpRfidCode += (char) event.getUnicodeChar();

        if(keyCode == KeyEvent.KEYCODE_ENTER){
            Logger.getInstance().log(String.format("Eingegebener RFID code %s", tmpRfidCode));
            playSound(R.raw.klick);

            updateScreen(tmpRfidCode,1);
            resetScreensaver();

            // Empties the buffer so the next card starts fresh.
            tmpRfidCode = "";

            enableBtns();

        }

        return true;
    }

    /**
     * These helpers post their work to the UI thread, so network callbacks can call them.
     */
    private void disableBtns(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(Button b : btns)
                    b.setClickable(false);

                mSettingsBtn.setClickable(false);
            }
        });
    }

    private void enableBtns(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(Button b : btns)
                    b.setClickable(true);

                mSettingsBtn.setClickable(true);
            }
        });
    }

    private void hideBtns(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(Button b : btns)
                    b.setVisibility(View.GONE);
            }
        });
    }

    private void hideRows(){
        for(TextView t : rows)
            t.setVisibility(View.GONE);
    }
    private void showRows(){
        for(TextView t : rows)
            t.setVisibility(View.VISIBLE);
    }


    /**
     * Requests mask 0 with an empty card code and action 0. On success, pending update messages
     * are dropped and the mask is posted after delay seconds, so 0 shows it at once. The message
     * "Terminal existiert nicht." opens the invalid-terminal dialog with no retry; timeouts and
     * other errors show the error text and retry in 30 seconds.
     */
    private void showStartScreen(final int delay){
        Logger.getInstance().log("showStartScreen aufgerufen");
        MaskRequest maskRequest = new MaskRequest();
        maskRequest.setKartenNummer("");
        maskRequest.setMaske(0);
        maskRequest.setAktion(0);

        terminal.getMask(maskRequest, new Callable<Mask>() {
            @Override
            public void call(Mask mask) {
                Message m = new Message();
                Bundle b = new Bundle();
                m.setData(b);
                b.putString("task", "updateView");
                b.putParcelable("mask", mask);

                uiUpdateHandler.removeCallbacksAndMessages(null);

                if(rowsLayout != null)
                    rowsLayout.setBackgroundColor(Color.TRANSPARENT);

                Logger.getInstance().log(String.format(Locale.GERMANY, "Start Maske wird in %ds angezeigt", delay));
                // Delay is in seconds, so 30 becomes 30000 ms.
                uiUpdateHandler.sendMessageDelayed(m, delay * 1000);
            }

            @Override
            public void error(Exception e) {
                if(e instanceof SocketTimeoutException){
                    Log.e(TAG, "Connection timeout.");
                    Logger.getInstance().log("Connection timeout");
                }else if ("Terminal existiert nicht.".equals(e.getMessage())){
                    Logger.getInstance().log("Terminal existiert nicht");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!terminalIdIsInvalidDialog.isShowing())
                                terminalIdIsInvalidDialog.show();
                        }
                    });
                    mReconnectHandler.removeCallbacksAndMessages(null);
                    return;
                }else
                    Log.e(TAG, "Error in showStartScreen", e);

                showWebserviceNotAvailable();
                // Clearing first leaves at most one retry pending.
                mReconnectHandler.removeCallbacksAndMessages(null);
                mReconnectHandler.sendEmptyMessageDelayed(0, 30 * 1000);
            }
        });


    }

    /**
     * The error background is used only while the screensaver is hidden; text, rows and buttons
     * are changed on the UI thread.
     */
    public void showWebserviceNotAvailable(){
        Logger.getInstance().log("UniERM ist nicht erreibar.");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(rowsLayout != null && mScreensaver.getVisibility() == View.GONE)
                    rowsLayout.setBackgroundColor(getResources().getColor(R.color.error));

                loadingSpinner.setVisibility(View.GONE);
                rows[0].setText(R.string.the_unierm_server);
                rows[1].setText(R.string.is_not_available);
                rows[1].setVisibility(View.VISIBLE);
                rows[0].setVisibility(View.VISIBLE);
                hideBtns();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again whenever the window regains focus, for example after a
        // dialog or the settings screen closes.
        if (hasFocus) {
            hideSystembars();
        }
    }
}
