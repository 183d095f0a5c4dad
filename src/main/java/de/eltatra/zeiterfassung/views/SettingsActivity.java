/*
 * Presents and stores a terminal's connection settings: the server address with its webservice
 * path, the terminal id, the sound flag and the media volume, plus QR-based device registration.
 * onCreate wires the views, loads stored values through restoreSettings and then attaches
 * listeners that call the private helpers. getAddress is the one place that splits the address
 * field into server address and path, and onSave, the test button, the advanced switch and the QR
 * result all rely on it. Network calls to the Terminal report back through callbacks that move to
 * the UI thread before touching views. mUnsavedChanges, set by edits and cleared on save, decides
 * whether leaving asks for confirmation.
 */
package de.eltatra.zeiterfassung.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.eltatra.zeiterfassung.R;
import de.eltatra.zeiterfassung.callable.Callable;
import de.eltatra.zeiterfassung.terminal.Terminal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends AppCompatActivity {

    private final String TAG = "SettingsActivity";
    private TextView mTerminalId;
    private TextView mWebserviceUrl;
    private TextView mVersion;
    /**
     * Set by the text watcher on any edit of the id or address field and cleared in onSave; onBack
     * asks before closing only while it is true.
     */
    private boolean mUnsavedChanges = false;
    private Terminal mTerminal;
    private Gson mGson;
    private Switch mSound;
    private AudioManager audioManager;
    private SeekBar mVolume;
    private Switch mAdvanced;
    /**
     * Holds the webservice path while the address field shows only the server address; getAddress
     * falls back to it whenever the field itself yields an empty path.
     */
    private String webservicePart;
    /**
     * Created here unshown and replaced by a shown dialog in onSave; each result dialog helper
     * dismisses whichever instance is current.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTerminal = new Terminal(this);
        mGson = new Gson();
        // Starts from the stored path so getAddress can rebuild the full URL before the user has
        // toggled the advanced switch.
        webservicePart = mTerminal.getWebserviceUrlPart();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setContentView(R.layout.activity_settings);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mTerminalId = findViewById(R.id.terminal_id);
        mWebserviceUrl = findViewById(R.id.webservice_url);
        mVersion = findViewById(R.id.version);
        Button wlanSettings = findViewById(R.id.wlan_settings);
        Button back = findViewById(R.id.back);
        Button save = findViewById(R.id.save);
        Button testWebservice = findViewById(R.id.test_webservice);
        Button hideKeyboardButton = findViewById(R.id.hide_keyboard);
        Button scanQR = findViewById(R.id.scan_qr);
        mAdvanced = findViewById(R.id.advanced_switch);
        mSound = findViewById(R.id.sound);
        mVolume = findViewById(R.id.volume);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The seek bar's range follows the device's music stream, so its progress can be passed
        // straight to setStreamVolume as a volume index.
        mVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersion.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Restored before the text watcher and seek bar listener are attached, so filling the
        // fields neither marks unsaved changes nor triggers setStreamVolume.
        restoreSettings();
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit, even one that restores the old text, counts as unsaved until onSave
                // clears the flag.
                mUnsavedChanges = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Nothing to do
            }
        };
        mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, not only those made by the user, is written to the
                // stream, and FLAG_PLAY_SOUND plays a sample at the new level.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                        AudioManager.FLAG_PLAY_SOUND);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Nothing to do
            }
        });
        wlanSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWlanSettings();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
            }
        });
        hideKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSave();
            }
        });
        mTerminalId.addTextChangedListener(textWatcher);
        mWebserviceUrl.addTextChangedListener(textWatcher);
        testWebservice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tests the combined URL, server address plus path, exactly as onSave would store
                // it, without saving anything.
                String address = getAddress()[0] + getAddress()[1];
                Log.d(TAG, "Address: " + address);
                mTerminal.isServerOnline(address, new Callable<Boolean>() {
                    @Override
                    public void call(final Boolean isServerOnline) {
                        // The callback may arrive off the UI thread, so the view updates are
                        // posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isServerOnline) {
                                    // mutate gives this field its own background drawable, so the
                                    // color filter does not spread to other views sharing that
                                    // drawable.
                                    mWebserviceUrl.getBackground().mutate()
                                            .setColorFilter(getResources()
                                                    .getColor(R.color.online), PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    mWebserviceUrl.getBackground().mutate()
                                            .setColorFilter(getResources()
                                                    .getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                                    mWebserviceUrl.setError(getResources().getString(R.string.server_is_not_online));
                                }
                            }
                        });
                    }

                    @Override
                    public void error(Exception error) {
                        Log.d(TAG, "IsServerOnlineError", error);
                        Log.d(TAG, "Type" + error.getClass().toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(SettingsActivity.this)
                                        .setMessage(R.string.test_connection)
                                        .setNeutralButton("Ok", null)
                                        .show();
                            }
                        });
                    }
                });
            }
        });
        mAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // By the time this listener runs mAdvanced.isChecked() already reflects the new
                // state, and getAddress reads that state when splitting.
                int state = isChecked ? View.VISIBLE : View.GONE;
                mTerminalId.setVisibility(state);
                ((TextView) findViewById(R.id.textView)).setText(isChecked ? getResources().getString(R.string.webservice_url) : getResources().getString(R.string.server_address));
                String address;
                if (isChecked) {
                    address = getAddress()[0] + getAddress()[1];
                } else {
                    webservicePart = getAddress()[1];
                    address = getAddress()[0];
                }
                // Switching the view mode alone must not count as an unsaved change
                boolean hadUnsavedChanges = mUnsavedChanges;
                mWebserviceUrl.setText(address);
                if (!hadUnsavedChanges && mUnsavedChanges) {
                    mUnsavedChanges = false;
                }
                findViewById(R.id.textView3).setVisibility(state);
            }
        });
        scanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTerminal.startQrScanner(SettingsActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that are not the scanner's, so other
        // activity results are ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A cancelled scan gives a result without contents and changes nothing.
        if (result != null && result.getContents() != null) {
            Log.d(TAG, "QR code scanned");
            String info = result.getContents();
            try {
                Log.d(TAG, "Result received");
                // The QR payload must be a JSON array of at least three strings: device guid,
                // device key and address; malformed JSON or a shorter array throws and lands in
                // the catch below.
                String[] parts = mGson.fromJson(info, String[].class);
                // Guid and key are stored before the third element is read, so a two-element array
                // still stores them before the invalid-code dialog.
                mTerminal.setDeviceGuid(parts[0]);
                mTerminal.setDeviceKey(parts[1]);
                // An empty third element keeps the current address; otherwise it replaces the
                // field and is split and stored right away instead of waiting for onSave.
                if (!parts[2].isEmpty()) {
                    mWebserviceUrl.setText(parts[2]);
                    mTerminal.setWebserviceUrlPart(getAddress()[1]);
                    mTerminal.setServerAddress(getAddress()[0]);
                }
                mTerminal.isRegistered(new Callable<Boolean>() {
                    @Override
                    public void call(Boolean isRegistered) {
                        Log.d("IsDeviceRegistered", String.valueOf(isRegistered));
                        if (isRegistered) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(SettingsActivity.this)
                                            .setMessage(R.string.device_already_registered)
                                            .setNeutralButton("Ok", null)
                                            .show();
                                }
                            });
                        } else {
                            // Registration runs only when the server reports the device as not yet
                            // registered.
                            registerDeviceInUnierm("");
                        }
                    }

                    @Override
                    public void error(Exception error) {
                        error.printStackTrace();
                        showDeviceRegistrationError();
                    }
                });
            } catch (Exception ex) {
                // Reached by any exception thrown while parsing or storing the payload, not only
                // for bad JSON.
                Log.e(TAG, "Invalid QR code");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setMessage(R.string.qr_code_invalid)
                                .setNeutralButton("OK", null)
                                .show();
                    }
                });
            }
        }
    }

    private void showDeviceRegistrationError() {
        // Posted to the UI thread because it is called from network callbacks as well as from the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.device_registration_failed)
                        .setNeutralButton("OK", null)
                        .show();
            }
        });
    }

    /**
     * The host is passed through unchanged to the terminal's registration call.
     */
    private void registerDeviceInUnierm(String host) {
        mTerminal.registerDevice(host, new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                // Success needs both a successful HTTP status and a body of true; a successful
                // status with false still shows the failure dialog.
                if (response.isSuccessful() && response.body()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setMessage(R.string.device_registration_successful)
                                    .setNeutralButton("OK", null)
                                    .show();
                        }
                    });
                    Log.i(TAG, "Device successful registered");
                } else {
                    showDeviceRegistrationError();
                    Log.e(TAG, "Failed to register device - Response code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                Log.e(TAG, "Error", t);
                showDeviceRegistrationError();
            }
        });
    }

    private void openWlanSettings() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's window token identifies the window, so the address field's token hides the
        // keyboard no matter which field has focus.
        imm.hideSoftInputFromWindow(mWebserviceUrl.getWindowToken(), 0);
    }

    private void onSave() {
        // Both parts come from one split of the field, so the stored server address and path
        // always match what the test button checks.
        String urlPart = getAddress()[1];
        String serverAddress = getAddress()[0];
        Log.d(TAG, "Server Address: " + serverAddress);
        Log.d(TAG, "Webservice Address: " + urlPart);
        Log.d(TAG, "Url: " + serverAddress + urlPart);
        // A single trailing slash is removed before storing, e.g. "api/svc/" becomes "api/svc"; a
        // path that is only "/" leaves the stored path unchanged.
        if (urlPart.endsWith("/")) {
            int length = urlPart.length() - 1;
            if (length > 0) {
                mTerminal.setWebserviceUrlPart(urlPart.substring(0, length));
            }
        } else {
            mTerminal.setWebserviceUrlPart(urlPart);
        }
        // Address and sound are stored before the id is checked, so they stay saved even when the
        // id then turns out invalid.
        mTerminal.setServerAddress(serverAddress);
        mTerminal.setSoundStatus(mSound.isChecked());
        // An empty or non-numeric id is shown as invalid and not saved.
        try {
            mTerminal.setTerminalId(Integer.parseInt(mTerminalId.getText().toString()));
        } catch (NumberFormatException e) {
            showTerminalIdInvalid();
            return;
        }
        progressDialog = ProgressDialog.show(SettingsActivity.this, "Settings", "Saving...", true, true);
        mUnsavedChanges = false;
        // An id of 0 asks the server for a new id; any other id is checked against the server
        // instead.
        if (mTerminal.getTerminalId() == 0) {
            mTerminal.getNewTerminalId(new Callable<Integer>() {
                @Override
                public void call(Integer newId) {
                    // A returned id of 0 is treated as a failed request.
                    if (newId == 0) {
                        showRequestIdError();
                    } else {
                        if (mTerminal.isFirstStart()) {
                            mTerminal.setFirstStart(false);
                        }
                        // Writing the new id into the field fires the text watcher, so the flag is
                        // cleared again right after it.
                        mTerminalId.setText(String.valueOf(newId));
                        mUnsavedChanges = false;
                        onSuccessfullySaved();
                    }
                }

                @Override
                public void error(Exception error) {
                    showRequestIdError();
                    // Resets the id that was just stored so the next save asks for a new id again.
                    mTerminal.setTerminalId(0);
                }
            });
        } else {
            mTerminal.isTerminalIdValid(new Callable<Boolean>() {
                @Override
                public void call(Boolean result) {
                    Log.d(TAG, "Is Terminal valid: " + result);
                    if (result) {
                        onSuccessfullySaved();
                    } else {
                        showTerminalIdInvalid();
                    }
                }

                @Override
                public void error(Exception error) {
                    showTerminalIdInvalid();
                }
            });
        }
    }

    private void showTerminalIdInvalid() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.terminalid_invalid)
                        .setNeutralButton("Ok", null)
                        .show();
                // Dismissed after the alert is shown, so the spinner closes whether the id failed
                // locally or on the server.
                progressDialog.dismiss();
            }
        });
    }

    private void onSuccessfullySaved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.save_successful)
                        .setNeutralButton("Ok", null)
                        .show();
                progressDialog.dismiss();
            }
        });
    }

    private void showRequestIdError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.request_id_error)
                        .setNeutralButton("Ok", null)
                        .show();
                progressDialog.dismiss();
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void restoreSettings() {
        // Only the server address is shown at start; the stored path lives in webservicePart and
        // is added back by getAddress.
        mWebserviceUrl.setText(mTerminal.getServerAddress());
        mSound.setChecked(mTerminal.getSoundStatus());
        mVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mTerminalId.setText(String.valueOf(mTerminal.getTerminalId()));
    }

    private String checkForProtocol(String address) {
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            address = "http://" + address;
        }
        return address;
    }

    /**
     * Splits the entered address into the server address (index 0)
     * and the webservice path (index 1).
     */
    private String[] getAddress() {
        // Both entries start as empty strings, so callers never get null even when the pattern
        // does not match.
        String[] addresses = {"", ""};
        String addressText = mWebserviceUrl.getText().toString();

        // The pattern needs a scheme and a slash after the host, so a server address without them
        // gets them.
        if (!addressText.isEmpty()) {
            addressText = checkForProtocol(addressText);
        }
        if ((mAdvanced.isChecked() || !addressText.replaceFirst("https?://", "").contains("/"))
                && !addressText.endsWith("/")) {
            addressText += "/";
        }

        String regex = "(.*)((?:https?://).*?(?:/))(.*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(addressText);
        // Empty text becomes "/" above, which has no scheme and does not match, so the server
        // address stays empty and the path falls back to webservicePart.
        if (matcher.matches()) {
            addresses[0] = checkForProtocol(matcher.group(2));
            addresses[1] = matcher.group(3);
        }
        if (addresses[1].isEmpty()) {
            addresses[1] = webservicePart;
        }

        Log.d(TAG, "group 1: " + addresses[0]);
        Log.d(TAG, "group2: " + addresses[1]);

        return addresses;
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same unsaved-changes check as the on-screen back
        // button.
        onBack();
    }

    private void onBack() {
        if (mUnsavedChanges) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The R.string.abbort button just closes the dialog and keeps the activity
                    // open; only the R.string.yes button discards the changes and finishes.
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setMessage(R.string.unsaved_changes)
                            .setPositiveButton(R.string.abbort, null)
                            .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    hideKeyboard();
                                    finish();
                                }
                            })
                            .show();
                }
            });
        } else {
            // Hides the keyboard before finishing so it does not stay up over the next screen.
            hideKeyboard();
            finish();
        }
    }
}
