/*
 * Runs the main screen of an Android app that drives a Bluetooth LE posture controller through a
 * bound BluetoothLeService. The service calls back through IReceiveCommunication and
 * IControllerFound, and each callback moves to the UI thread. There it turns data, status packets,
 * numeric status codes and scan results into view updates, a controller picker popup and a
 * firmware update popup. Clicks go the other way: a mode helper's Set() must return true before
 * the matching service command is sent, and later status packets Release the helper with the value
 * the device reports. The service is bound in onStart, and the isRoot, isPopup and isExiting flags
 * decide whether onStop unbinds and finishes the activity.
 */
package com.privizo.TruPosture;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privizo.TruPosture.Bluetooth.BluetoothLeService;
import com.privizo.TruPosture.Bluetooth.IControllerFound;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.Battery;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DataChar;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DeviceInformation;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.StatusChar;
import com.privizo.TruPosture.Buttons.CalibrateMode;
import com.privizo.TruPosture.Buttons.PauseMode;
import com.privizo.TruPosture.Buttons.PlayMode;
import com.privizo.TruPosture.Buttons.RecordMode;
import com.privizo.TruPosture.Buttons.ReferenceMode;
import com.privizo.TruPosture.Buttons.RelaxMode;
import com.privizo.TruPosture.Buttons.SleepMode;
import com.privizo.TruPosture.Buttons.TrainingMode;
import com.privizo.TruPosture.Buttons.VibrationMode;
import com.privizo.TruPosture.Buttons.VibrationStrength;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both callback interfaces, and onServiceConnected registers this instance for each of
 * them. Every handler that calls mService depends on that connection having been made.
 */
public class MainActivity extends AppCompatActivity implements IReceiveCommunication, IControllerFound {
    /**
     * Assigned in onCreate so the anonymous ServiceConnection and the update popup can reach the
     * activity. onCreate always runs before the bind in onStart, so onServiceConnected never sees
     * it null.
     */
    MainActivity mActivity;
    /**
     * Firmware version offered by the update popup. deviceInfoReceived compares the controller's
     * reported firmware against it, and initiateOTAWindow shows it in the prompt text.
     */
    private String VersionUpdate = "2.4.0";

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private RelativeLayout controlLayout, displayLayout;

    private CalibrateMode mCalibrationModeButton;
    private TrainingMode mTrainingModeButton;
    private RelaxMode mRelaxModeButton;
    private PlayMode mPlayModeButton;
    private RecordMode mRecordModeButton;
    private ReferenceMode mReferenceModeButton;
    private PauseMode mPauseModeButton;
    private SleepMode mSleepModeButton;
    private VibrationMode mVibrationModeButton;
    private VibrationStrength mVibrationStrengthModeButton;

    TruPostureView mContentView;
    BluetoothLeService mService;

    Handler mHandler = new Handler();

    /**
     * Baseline for controllerStatusReceived, which applies only the fields that differ from this
     * object and then replaces it. Any field of the first real status that equals this starting
     * object's value is therefore not applied.
     */
    StatusChar mPreviousStatus = new StatusChar(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});

    int permissionCode = 1234;
    /**
     * True except between picking the settings menu item and the next onStart. While it is false,
     * onStop keeps the service bound and the activity alive.
     */
    boolean isRoot = true;
    /**
     * True while the controller picker is showing. Status 44 opens the picker only while it is
     * false, and an onStart that finds it set clears it instead of binding.
     */
    boolean isPopup = false;
    /**
     * Keeps a second update popup from opening. Status 56 clears it, which switches OnOTAClick
     * from starting the update to closing the popup.
     */
    boolean isOTAPopup = false;

    /**
     * Last recording mode applied by updateRecordingMode. updateStateMode treats 0x00 as normal,
     * 0x01 as recording and 0x02 as playback.
     */
    byte mRecordingMode = 0x00;
    /**
     * Mode and state last stored by updateStateMode. When the recording mode is none of 0 to 2 and
     * the 0x80 bit is set, the stored state is reused in place of the incoming one.
     */
    byte mStateMode = 0x00;
    byte mStateSeconds = 0x00;
    /**
     * Recording length and playback position in seconds; updateRecordingMode splits each into
     * hours, minutes and seconds.
     */
    private int mCurrentRecordingTime;
    private int mCurrentPlaybackPosition;
    /**
     * Mode most recently passed to updateRecordingMode, kept so that time and position updates can
     * redraw the history line without a new mode.
     */
    private byte mCurrentMode;
    boolean mBound;
    private PopupWindow pw, otaPw;

    /**
     * Scheduled in onCreate and cancelled in onStop just before finish. A cancelled
     * java.util.Timer cannot be scheduled again, so this instance never reuses it.
     */
    Timer mBatteryTimer = new Timer();
    /**
     * Controllers seen by the current picker, keyed by the hex string built in OnFoundController.
     * The picker list shows the same string, so a tapped row maps back to its device.
     */
    HashMap<String, BluetoothDevice> devices = new HashMap<>();

    /**
     * Set once onStop starts tearing down. Scan results that arrive afterwards are dropped,
     * including any already waiting out the 500 ms delay.
     */
    boolean isExiting = false;
    Button mButtonOTA = null;
    /**
     * Counts progress events (status 202) during a firmware update; initiateOTAWindow resets it to
     * zero.
     */
    int mOTACounter = 0;

    /**
     * The binder hands over the service instance, and the activity then registers for results and
     * found controllers. The mode helpers stay disabled until status 1 reports a connection.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mService = binder.getService();
            mService.RegisterResultCallback(mActivity);
            mService.RegisterControllerFoundCallback(mActivity);
            mBound = true;
            EnableItems(false);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public void dataReceived(final DataChar data) {
        // Views may be changed only on the UI thread, so the update is posted there. The view
        // first gets the new data and then redraws from it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        mContentView.SetDataSource(data);
        mContentView.UpdateData();
            }
        });
    }

    /**
     * Applies a status packet as a diff: each field is compared with mPreviousStatus, and only a
     * changed field updates its helper or view. For example, if only the recording time changed,
     * updateRecordingTime alone runs. Sleep minutes, state minutes and state mode share one check,
     * so a change to any of them redraws all three through updateStateMode.
     */
    @Override
    public void controllerStatusReceived(final StatusChar status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        if (status.getAlarmMode() != mPreviousStatus.getAlarmMode())
            updateAlarmMode(status.getAlarmMode());

        if (status.getTrainingMode() != mPreviousStatus.getTrainingMode()) {
            mTrainingModeButton.Release(status.getTrainingMode());
            TextView stateView = (TextView) findViewById(R.id.stateMinutes);
            // The label follows the helper's mode after Release: 1 Beginner, 2 Intermediate, 3
            // Advanced. Any other mode leaves the text unchanged.
            if (mTrainingModeButton.GetMode() == 1)
                stateView.setText("Beginner");
            else if (mTrainingModeButton.GetMode() == 2)
                stateView.setText("Intermediate");
            else if (mTrainingModeButton.GetMode() == 3)
                stateView.setText("Advanced");
        }
        if (status.getRelaxMode() != mPreviousStatus.getRelaxMode()) {
            mRelaxModeButton.Release(status.getRelaxMode());
        }

        if (status.getVibrationMode() != mPreviousStatus.getVibrationMode()) {
            // Only the value 1 shows the vibrating icon; every other value shows the off icon.
            updateVibrationIcon((status.getVibrationMode() == 1));
            mVibrationModeButton.Release(status.getVibrationMode());
        }

        if (status.getSleepMode() != mPreviousStatus.getSleepMode()) {
            mSleepModeButton.Release(status.getSleepMode());
        }
        if (status.getVibrationIntensity() != mPreviousStatus.getVibrationIntensity()) {
            mVibrationStrengthModeButton.Release(status.getVibrationIntensity());
        }
        if (status.getPlaybackPosition() != mPreviousStatus.getPlaybackPosition()) {
            updatePlaybackPosition(status.getPlaybackPosition());
        }
        if ((status.getSleepMinutes() != mPreviousStatus.getSleepMinutes()) || (status.getStateMinutes() != mPreviousStatus.getStateMinutes()) || (status.getStateMode() != mPreviousStatus.getStateMode())) {
            updateStateMode(status.getStateMode(), status.getSleepMinutes(), status.getStateMinutes());
        }
        if (status.getRecordingMode() != mPreviousStatus.getRecordingMode()) {
            updateRecordingMode(status.getRecordingMode());
        }
        if (status.getRecordingTime() != mPreviousStatus.getRecordingTime()) {
            updateRecordingTime(status.getRecordingTime());
        }

        if (status.getChargingMode() != mPreviousStatus.getChargingMode()) {
            updateBatteryIcon(status.getChargingMode());
        }

        // Assigned inside the posted runnable, so queued packets are handled in order, each
        // compared against the one that ran before it.
        mPreviousStatus = status;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, and any value other than PERMISSION_DENIED
        // counts as accepted. Either way the outcome is only shown as text.
        if (requestCode == permissionCode && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
            SendNotification("Permission Code Accepted");
        } else {
            SendNotification("Permission Code Rejected");
        }
    }

    /**
     * Enables or greys out an ImageButton and its caption, drawing 0xFF00AECD when enabled and
     * 0xFF888888 when disabled. An image id of -1 keeps the current image. mutate() gives this
     * button its own drawable state, so the color filter does not reach other views that use the
     * same resource. A missing button changes nothing, and a missing caption changes only the
     * button.
     */
    private void enableButton(int btnId, int id, int txtId, String text, boolean enable) {
        ImageButton button = (ImageButton) findViewById(btnId);
        if (button != null) {
            if (id != -1)
                button.setImageResource(id);
            button.setClickable(enable);
            button.setEnabled(enable);
            Drawable res = button.getDrawable().mutate();
            res.setColorFilter(enable ? 0xFF00AECD : 0xFF888888, PorterDuff.Mode.SRC_IN);

            TextView textView = (TextView) findViewById(txtId);
            if (textView != null) {
                if (text != "")
                    textView.setText(text);
                textView.setEnabled(enable);
                textView.setTextColor(!enable ? 0xFF888888 : 0xFF00AECD);
            }
        }
    }

    /**
     * Same enable and grey-out for a plain Button, whose top compound drawable switches between
     * the enabled and disabled resources.
     */
    private void enableButton2(int btnId, int btnIdEnable, int btdIdDisable, String text, boolean enable) {
        Button button = (Button) findViewById(btnId);
        if (button != null) {
            button.setClickable(enable);
            button.setEnabled(enable);
            if (text != "")
                button.setText(text);
            button.setTextColor(enable ? 0xFF00AECD : 0xFF888888);
            button.setCompoundDrawablesWithIntrinsicBounds(0, enable ? btnIdEnable : btdIdDisable, 0, 0);
            button.invalidate();
        }
    }


    private void updateAlarmMode(byte mode) {
        mContentView.SendAlarm(mode);
    }

    /**
     * Hides and clears the message line, then redraws from the mode bits and mRecordingMode. In
     * recording or playback it shows that state, disables the record and play helpers, and
     * returns. Otherwise it shows warnings and the training level. Example: mode 0xC0 in recording
     * mode 0 first sets the posture-angle text, then the 0x80 check further down overwrites it
     * with the relax text, so 0x80 wins.
     */
    private void updateStateMode(byte mode, byte sleep, byte state) {
        // 0x20 excessive movement
        // 0x40 posture angle error
        // 0x80 vibration is turned off
        ImageView statusView = (ImageView) findViewById(R.id.status_icon);
        TextView sleepView = (TextView) findViewById(R.id.sleepMinutes);
        TextView stateView = (TextView) findViewById(R.id.stateMinutes);
        TextView textView = (TextView) findViewById(R.id.txtDisplayMessage);

        textView.setVisibility(View.INVISIBLE);
        textView.setText("");

        // 0xFF marks an unchanged sleep value
        if ((sleep & 0xFF) != 255) {
            // The minutes show only while the sleep helper reports a nonzero mode; mode 0 shows
            // "Off" whatever the count.
            if (mSleepModeButton.GetMode() != 0)
                sleepView.setText(sleep + "m");
            else
                sleepView.setText("Off");
            sleepView.invalidate();
        }

        if (mRecordingMode == 0x00) {

            // 0x40 is tested before 0x20, so with both bits set (0x60) only the posture-angle
            // message appears.
            if ((mode & 0x40) == 0x40) {
                textView.setText("Vibration is Off Due To Excessive Posture Angles");
                textView.setVisibility(View.VISIBLE);
            } else if ((mode & 0x20) == 0x20) {
                textView.setText("Vibration is Off Due To Excessive Movement");
                textView.setVisibility(View.VISIBLE);
            }
            // In normal mode both the record and play helpers are released to 0.
            mRecordModeButton.Release(0x00);
            mPlayModeButton.Release(0x00);

        } else if (mRecordingMode == 0x01) {
            // Recording Mode
            statusView.setImageResource(R.drawable.ic_record);
            stateView.setText("Recording");
            mRecordModeButton.Enable(false);
            mPlayModeButton.Enable(false);
            return;
        } else if (mRecordingMode == 0x02) {
            // Playback Mode
            statusView.setImageResource(R.drawable.ic_play_circle_outline);
            stateView.setText("Playback");
            mRecordModeButton.Enable(false);
            mPlayModeButton.Enable(false);
            // Recording and playback return early, so mStateMode and mStateSeconds keep their last
            // values and the training label is not restored.
            return;
        } else {
            // Recording mode outside 0 to 2: with 0x80 set, the previously stored state replaces
            // the incoming one.
            if ((mode & 0x80) == 0x80)
                state = mStateSeconds;
        }

        mStateMode = mode;
        mStateSeconds = state;

        // Reached only for recording mode 0 and the fallback branch; both outcomes use the
        // training icon.
        if ((mode & 0x80) == 0x80) {
            statusView.setImageResource(R.drawable.ic_training);
            textView.setText("Vibration Feedback Is Off, Its Time To Relax");
            textView.setVisibility(View.VISIBLE);
        } else {
            statusView.setImageResource(R.drawable.ic_training);
            if (mTrainingModeButton.GetMode() == 1)
                stateView.setText("Beginner");
            else if (mTrainingModeButton.GetMode() == 2)
                stateView.setText("Intermediate");
            else if (mTrainingModeButton.GetMode() == 3)
                stateView.setText("Advanced");
        }
        statusView.invalidate();
    }

    /**
     * Records the mode. When it differs from mRecordingMode, the state area is redrawn through
     * updateStateMode before the history line is written, and the history line is written only
     * when its text view exists. Example: 3725 s gives 1 hour, 125 s left, 2 minutes and 5
     * seconds, shown as "Recording   01:02:05".
     */
    private void updateRecordingMode(byte mode) {
        mCurrentMode = mode;
        if (mode != mRecordingMode) {
            mRecordingMode = mode;
            // Passes mode 0x10 with sleep and state -1. Sleep -1 masks to 255, so the sleep text
            // is left alone, and 0x10 has none of the 0x20/0x40/0x80 bits, so no warning is shown.
            // In mode 0 it also stores 0x10 and -1 as the current state.
            updateStateMode((byte) 0x10, (byte) -1, (byte) -1);
        }

        TextView textView = (TextView) findViewById(R.id.txtHistoryStatus);
        if (textView != null) {
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
            // Hidden first and shown again only in playback, so idle and recording never show the
            // seek bar.
            seekBar.setVisibility(View.INVISIBLE);
            if (mode == 0x00) {
                textView.setText("");
            } else if (mode == 0x01) {
                int time = mCurrentRecordingTime;
                int hours = time / 3600;
                time = time - (hours * 3600);
                int minutes = time / 60;
                time = time - (minutes * 60);
                int seconds = time;

                String value = String.format("Recording   %1$02d:%2$02d:%3$02d", hours, minutes, seconds);
                textView.setText(value);

            } else if (mode == 0x02) {
                int time = mCurrentRecordingTime;
                int hours = time / 3600;
                time = time - (hours * 3600);
                int minutes = time / 60;
                time = time - (minutes * 60);
                int seconds = time;

                time = mCurrentPlaybackPosition;
                int phours = time / 3600;
                time = time - (phours * 3600);
                int pminutes = time / 60;
                time = time - (pminutes * 60);
                int pseconds = time;

                String value = String.format("Playback - %1$02d:%2$02d:%3$02d of %4$02d:%5$02d:%6$02d", phours, pminutes, pseconds, hours, minutes, seconds);

                if (seekBar != null) {
                    seekBar.setVisibility(View.VISIBLE);
                    // Progress is the position as a percent of the length: position 30 of 120 s
                    // gives 0.25 * 100 = 25.
                    seekBar.setProgress((byte) (((float) mCurrentPlaybackPosition / (float) mCurrentRecordingTime) * 100.0f));
                    seekBar.invalidate();
                }

                textView.setText(value);

            }
        }
    }

    /**
     * Stores the position and redraws with the cached mode. mCurrentMode always equals
     * mRecordingMode after any earlier call, so only the history line changes.
     */
    private void updatePlaybackPosition(int position) {
        mCurrentPlaybackPosition = position;
        updateRecordingMode(mCurrentMode);
    }

    /**
     * Same pattern as updatePlaybackPosition, for the recording length.
     */
    private void updateRecordingTime(int time) {
        mCurrentRecordingTime = time;
        updateRecordingMode(mCurrentMode);
    }

    @Override
    public void batteryLevelReceived(final Battery battery) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * editor.clear() removes every key in the default preferences, not only the device fields, so
     * connected_id and pref_software go too. commit() writes synchronously before returning.
     */
    public void cleardeviceInfo() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Saves the five device strings, then reads the firmware back, with "none" when it is absent.
     * When VersionCheck ranks VersionUpdate above the stored firmware, it opens the update popup
     * with its button enabled. isOTAPopup is set before the popup is posted to the UI thread, so a
     * later report cannot queue a second one.
     */
    @Override
    public void deviceInfoReceived(DeviceInformation deviceInformation) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("pref_firmware", deviceInformation.getFirmwareRevision());
        editor.putString("pref_hardware", deviceInformation.getHardwareRevision());
        editor.putString("pref_manufacturer", deviceInformation.getManufacturerName());
        editor.putString("pref_model", deviceInformation.getModelNumber());
        editor.putString("pref_serial_number", deviceInformation.getSerialNumber());
        editor.commit();

        String version = sharedPref.getString("pref_firmware", "none");
        if (!version.contentEquals("none"))
        {
            VersionCheck ver = new VersionCheck(VersionUpdate);
            VersionCheck ver2 = new VersionCheck(version);

            if ((!isOTAPopup) && ver.compareTo(ver2) > 0) {
                isOTAPopup = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initiateOTAWindow(true);
                    }
                });
            }
        }

    }

    /**
     * Maps a numeric status from the service to UI changes on the UI thread; unknown codes are
     * only logged. 1 and 0 switch between the connected and disconnected layouts, and 44 opens the
     * picker. 45, 56, 55 and 202 drive the update popup, while 255 and 254 reset mode helpers.
     */
    @Override
    public void statusReceived(final int status) {
        runOnUiThread(new Runnable() {
            NavigationView navigationView;

            @Override
            public void run() {
        switch (status) {
            case 5:
                SendNotification("Stopping Scan");
                break;
            case 4:
                SendNotification("Scanning for TruPosture shirts");
                break;
            case 1:

                // The picker's device map is emptied, the controls appear, and device information
                // is requested, which leads to deviceInfoReceived and its version check.
                devices.clear();
                SetConnectedState();
                SendNotification("Connected");
                mService.ReadDeviceInformation();
                TextView textView = (TextView) findViewById(R.id.txtDisplayMessage);
                textView.setVisibility(View.INVISIBLE);
                textView.invalidate();
                break;
            case 3:
                SendNotification("Attempting to Connect");
                break;
            case 0:
                SetDisconnectedState();
                SendNotification("Disconnected");
                TextView textView2 = (TextView) findViewById(R.id.txtDisplayMessage);
                textView2.setText("Your posture training has ended.  This is the best time to take a break, stand up, stretch, and take a short walk.");
                textView2.setVisibility(View.VISIBLE);
                textView2.invalidate();
                break;
            // OnFoundController sends 44 for every scan result; isPopup lets only the first one
            // create the window.
            case 44:
                if (!isPopup) {
                    isPopup = true;
                    initiatePopupWindow();
                }
                break;

            // Same message as case 0, but the layout is not switched to the disconnected state.
            case 51:
                SendNotification("Disconnected");
                TextView textViewOTA = (TextView) findViewById(R.id.txtDisplayMessage);
                textViewOTA.setText("Your posture training has ended.  This is the best time to take a break, stand up, stretch, and take a short walk.");
                textViewOTA.setVisibility(View.VISIBLE);
                textViewOTA.invalidate();
                break;


            // Opens the update popup with its button disabled, unless one is already showing.
            // runOnUiThread runs the action at once here, since this code is already on the UI
            // thread.
            case 45:
                if (!isOTAPopup) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isOTAPopup = true;
                            initiateOTAWindow(false);
                        }
                    });
                }
                break;

            // Update finished. Clearing isOTAPopup makes the next OnOTAClick close the popup, the
            // button turns into an enabled Close, and all stored preferences are wiped.
            case 56:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (otaPw != null) {
                            isOTAPopup = false;
                            cleardeviceInfo();
                            TextView textView = (TextView) otaPw.getContentView().findViewById(R.id.txtOTA);
                            textView.setText("Firmware Update Complete.");
                            Button updateButton = (Button) otaPw.getContentView().findViewById(R.id.btnUpdate);
                            updateButton.setText("Close");
                            updateButton.setEnabled(true);
                        }
                    }
                });
                break;


            case 55:
                SendNotification("Connected");
                // Starts the firmware transfer on the service.
                mService.BeginOTA();
                break;
            case 202:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (otaPw != null) {
                            // Each 202 moves the bar forward by one; the count restarts whenever
                            // initiateOTAWindow runs.
                            mOTACounter += 1;
                            ProgressBar progressBar = (ProgressBar) otaPw.getContentView().findViewById(R.id.prgOTA);
                            progressBar.setProgress(mOTACounter);
                            if (progressBar.getProgress() == progressBar.getMax()) {
                            }
                        }
                    }
                });
                break;

            case 255:
                // A failed setting aborts every mode helper and reapplies the connected state,
                // which enables the helpers again.
                AbortItems();
                SetConnectedState();
                SendNotification("Setting has failed");
                break;

            case 254:
                // Only the calibrate, reference and pause helpers are released here.
                mCalibrationModeButton.Release(0x00);
                mReferenceModeButton.Release(0x00);
                mPauseModeButton.Release(0x00);
                break;

            default:
                Log.d("TruPosture", "Status switch not found");
                break;
        }
            }
        });
    }

    /**
     * Hex digit lookup, indexed by a 4-bit value.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, reading the array from its last byte to its first,
     * so the output is byte-reversed: {0x12, 0xAB} gives "AB12". The & 0xFF keeps negative bytes
     * in 0 to 255, so 0xAB (-85) gives the high index 10 and the low index 11.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[bytes.length - (1 + j)] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Runs only while isExiting is false. On the UI thread it opens the picker through status 44.
     * 500 ms later, if the activity is still not exiting, it keys the device by the hex of scan
     * bytes 23 to 30. The device is added only if that key is new and the list holds fewer than 6
     * rows.
     */
    @Override
    public void OnFoundController(final BluetoothDevice device, final byte[] scanBytes) {
        if (!isExiting) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            statusReceived(44);
            final int delayms = 500;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (!isExiting) {
                        // copyOfRange pads with zeros when the record is shorter than 31 bytes and
                        // throws when it is shorter than 23. The 8 bytes become 16 hex digits.
                        byte[] bytes = Arrays.copyOfRange(scanBytes, 23, 31);

                        String serialValue = bytesToHex(bytes);
                        TextView textView = (TextView) pw.getContentView().findViewById(R.id.txtHeader);
                        TextView textView2 = (TextView) pw.getContentView().findViewById(R.id.txtFooter);

                        ListView listView = (ListView) pw.getContentView().findViewById(R.id.mobile_list);
                        // The placeholder row counts toward the limit until the first controller
                        // replaces it, so the list never grows past 6 controllers.
                        if (!devices.containsKey(serialValue) && listView.getAdapter().getCount() < 6) {
                            // The first real controller replaces the "" placeholder that
                            // initiatePopupWindow adds. devices is empty only before the first
                            // find of a picker, or after status 1 cleared it.
                            if (devices.isEmpty() && !mylist.isEmpty()) {
                                mylist.clear();
                            }
                            devices.put(serialValue, device);
                            mylist.add(serialValue);
                            adapter.notifyDataSetChanged();
                            FirebaseCrash.log("Found Controller " + serialValue);
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int width = dm.widthPixels;
                            int height = textView.getLayout().getHeight() + textView2.getLayout().getHeight();

                            if(listView.getAdapter().getCount() < 6)
                            {
                            }
                            // Redraws the popup after the adapter change.
                            pw.update();
                        }
                    }
                }
            }, delayms);
                }
            });
        }
    }


    /**
     * Static, so every instance of the activity in the process shares them. initiatePopupWindow
     * rebuilds both each time the picker opens.
     */
    public static List<String> mylist = new ArrayList<String>();
    public static ArrayAdapter adapter;

    /**
     * Shows the picker centered at 80% of the content view width, resets the list to one
     * placeholder, empties devices, and dims the main layout to 0.2 alpha. A tap on a known row
     * stores its text as connected_id, closes the picker, restores full alpha and asks the service
     * to connect to that device. An exception is printed and skips the remaining steps.
     */
    private void initiatePopupWindow() {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.controller_select_popup, (ViewGroup) findViewById(R.id.controller_select_popup));
            pw = new PopupWindow(layout, (int) (mContentView.getWidth() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT, true);

            pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
            mylist.clear();
            // Placeholder row so the list is non-empty until the first controller is found; it is
            // removed at the first find. Controllers listed by an earlier picker are listed again.
            mylist.add(0, "");
            devices.clear();
            adapter = new ArrayAdapter<String>(this, R.layout.activity_adapter, mylist);
            ListView listView = (ListView) layout.findViewById(R.id.mobile_list);
            listView.setAdapter(adapter);
            listView.setFocusableInTouchMode(true);
            listView.setFocusable(true);
            listView.setItemsCanFocus(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long arg3) {
                    // The placeholder row has no controller, so tapping it does nothing.
                    if (!devices.containsKey(((TextView) view).getText().toString()))
                        return;
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("connected_id", ((TextView) view).getText().toString());
                    editor.commit();
                    pw.dismiss();
                    isPopup = false;
                    ((CoordinatorLayout) findViewById(R.id.coordinatorLayout)).setAlpha(1.0f);
                    mService.SelectController(devices.get(((TextView) view).getText().toString()));
                }
            });
            ((CoordinatorLayout) findViewById(R.id.coordinatorLayout)).setAlpha(.2f);


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Shows the update popup sized and dimmed like the picker, with the stored firmware and
     * VersionUpdate in its text. isButtonEnabled is true when opened from the version check and
     * false when opened from status 45. It sets isOTAPopup and resets mOTACounter.
     */
    private void initiateOTAWindow(boolean isButtonEnabled) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.ota_update_popup, (ViewGroup) findViewById(R.id.ota_select_popup));
            otaPw = new PopupWindow(layout, (int) (mContentView.getWidth() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT, true);

            otaPw.showAtLocation(layout, Gravity.CENTER, 0, 0);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String version = sharedPref.getString("pref_firmware", "none");
            TextView textView = (TextView) otaPw.getContentView().findViewById(R.id.txtOTA);
            textView.setText("Updating Firmware " + version + " to Firmware " + VersionUpdate + ". Please ensure the controller is plugged in and do not interrupt the transfer once started.");
            isOTAPopup = true;
            mOTACounter = 0;
            mButtonOTA = (Button) otaPw.getContentView().findViewById(R.id.btnUpdate);
            mButtonOTA.setEnabled(isButtonEnabled);
            ((CoordinatorLayout) findViewById(R.id.coordinatorLayout)).setAlpha(.2f);


        } catch (Exception e) {

        }
    }

    /**
     * While isOTAPopup is true, the button starts the update and stays disabled until status 56.
     * Once status 56 has cleared the flag, the same button closes the popup, restores alpha and
     * calls Close on the service.
     */
    public void OnOTAClick(View v) {
        mButtonOTA = (Button) otaPw.getContentView().findViewById(R.id.btnUpdate);
        if (!isOTAPopup) {
            ((CoordinatorLayout) findViewById(R.id.coordinatorLayout)).setAlpha(1.0f);
            otaPw.dismiss();
            isOTAPopup = false;
            mService.Close();
        } else {
            TextView textView = (TextView) otaPw.getContentView().findViewById(R.id.txtOTA);
            textView.setText("Updating...");
            mButtonOTA.setEnabled(false);
            mService.SetOTA();
        }

    }

    /**
     * Sends the next training level, cycling 1, 2, 3, 1: mode 3 sends 1, otherwise mode + 1 is
     * sent. Nothing is sent when Set() returns false.
     */
    public void OnTrainingClick(View v) {
        if (mTrainingModeButton.Set()) {
            byte trainingLevel;
            if (mTrainingModeButton.GetMode() == 3)
                trainingLevel = 1;
            else
                trainingLevel = (byte) (mTrainingModeButton.GetMode() + 1);

            mService.SetTrainingLevel(trainingLevel);
        }
    }

    /**
     * Sends 1 when the helper reports mode 0 and 0 for any other mode, asking for the opposite of
     * the current state.
     */
    public void OnSetVibrationModeClick(View v) {
        if (mVibrationModeButton.Set())
            mService.SetVibrationMode((byte) ((mVibrationModeButton.GetMode() == 0) ? 1 : 0));
    }


    /**
     * Like the other command handlers below, sends only after Set() returns true.
     */
    public void OnSetReferenceClick(View v) {
        if (mReferenceModeButton.Set())
            mService.SetReference();
    }


    public void OnCalibrate(View v) {
        if (mCalibrationModeButton.Set())
            mService.Calibrate();
    }

    public void OnRecordClick(View v) {
        if (mRecordModeButton.Set())
            mService.Record();
    }

    public void OnPlayClick(View v) {
        if (mPlayModeButton.Set())
            mService.Play();
    }

    public void OnPauseClick(View v) {
        if (mPauseModeButton.Set())
            mService.Pause();
    }

    /**
     * Relax levels cycle 0 to 3: mode 3 wraps to 0, and mode 1 sends 2.
     */
    public void OnSetRelaxModeClick(View v) {
        if (mRelaxModeButton.Set()) {
            byte relaxMode;
            if (mRelaxModeButton.GetMode() == 3)
                relaxMode = 0;
            else
                relaxMode = (byte) (mRelaxModeButton.GetMode() + 1);
            mService.SetRelaxMode(relaxMode);
        }
    }

    /**
     * Strength cycles 0 to 4, with mode 4 wrapping to 0.
     */
    public void OnSetVibrationLevelClick(View v) {
        if (mVibrationStrengthModeButton.Set()) {
            byte vibrationLevel;
            if (mVibrationStrengthModeButton.GetMode() == 4)
                vibrationLevel = 0;
            else
                vibrationLevel = (byte) (mVibrationStrengthModeButton.GetMode() + 1);
            mService.SetVibrationLevel(vibrationLevel);
        }
    }

    /**
     * Sleep cycles 0 to 4 the same way.
     */
    public void OnSetSleepModeClick(View v) {
        if (mSleepModeButton.Set()) {
            byte sleepMode;
            if (mSleepModeButton.GetMode() == 4)
                sleepMode = 0;
            else
                sleepMode = (byte) (mSleepModeButton.GetMode() + 1);
            mService.SetSleepMode(sleepMode);
        }
    }

    /**
     * Every call resets the connect icon's background to the spinner, which must be an
     * AnimationDrawable for the cast. While searching, the progress bar shows and the animation
     * loops. Otherwise the bar is hidden and the animation restarts as one-shot, so it plays
     * through once and stops.
     */
    private void SetConnectedAnimation(boolean isSearching) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.customprogressbar);

        final ImageView img = (ImageView) findViewById(R.id.connect_icon);
        img.setBackgroundResource(R.drawable.connect_spinner_background);

        AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();

        if (isSearching) {
            progressBar.setVisibility(View.VISIBLE);
            frameAnimation.setOneShot(false);
            frameAnimation.setVisible(true, true);
            frameAnimation.start();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            frameAnimation.stop();
            frameAnimation.setOneShot(true);
            frameAnimation.start();
        }
    }


    /**
     * Builds the mode helpers before the tab listener or service callbacks can call EnableItems or
     * Release on them. It stores the app version and device serial, starts the timer, sets up the
     * toolbar and tabs (hidden until a connection), asks for location permission on API 23 and up,
     * requests Bluetooth if it is off, and starts the searching animation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mTrainingModeButton = new TrainingMode(this);
        mRelaxModeButton = new RelaxMode(this);
        mVibrationModeButton = new VibrationMode(this);
        mCalibrationModeButton = new CalibrateMode(this);
        mPauseModeButton = new PauseMode(this);
        mPlayModeButton = new PlayMode(this);
        mRecordModeButton = new RecordMode(this);
        mReferenceModeButton = new ReferenceMode(this);
        mSleepModeButton = new SleepMode(this);
        mVibrationStrengthModeButton = new VibrationStrength(this);

        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("pref_software", info.versionName);
            editor.putString("pref_softwareserial", "Send Log For " + Build.SERIAL.toUpperCase());
            editor.commit();
            FirebaseCrash.log("TruPosture Log Started For Serial # " + Build.SERIAL.toUpperCase());
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("TruPosture", "Version Name Not Found");
        }
        // First run after 1 s, then every 60 s, on the timer's own background thread.
        mBatteryTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000, 60000);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar_title);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        controlLayout = (RelativeLayout) findViewById(R.id.layoutControls);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);

        // Tab positions 0 to 2; the listener below treats position 2, the Record tab, specially.
        TabLayout.Tab control = tabLayout.newTab();
        TabLayout.Tab settings = tabLayout.newTab();
        TabLayout.Tab history = tabLayout.newTab();

        control.setText("Controls");
        settings.setText("Settings");
        history.setText("Record");

        tabLayout.addTab(control, 0);
        tabLayout.addTab(settings, 1);
        tabLayout.addTab(history, 2);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager.setVisibility(View.INVISIBLE);
        tabLayout.setVisibility(View.INVISIBLE);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // setCurrentItem depending on Tab's position.
                viewPager.setCurrentItem(tab.getPosition());
                // Reapplies the helpers' enabled state on every tab switch, using isConnected.
                EnableItems(isConnected);
                // The seek bar listener is attached when tab 2 is selected. Only user drags send
                // Seek, so the setProgress call in updateRecordingMode does not echo back to the
                // device.
                if (tab.getPosition() == 2) {

                    SeekBar seekControl = (SeekBar) findViewById(R.id.seekBar);
                    seekControl.setOnSeekBarChangeListener(new
                                                                   SeekBar.OnSeekBarChangeListener() {
                                                                       int progressChanged = 0;

                                                                       @Override
                                                                       public void onProgressChanged
                                                                               (SeekBar seekBar,
                                                                                int progress, boolean fromUser) {
                                                                           progressChanged = progress;
                                                                           if (fromUser)
                                                                               mService.Seek((byte) progressChanged);
                                                                       }

                                                                       @Override
                                                                       public void onStartTrackingTouch(SeekBar seekBar) {
                                                                       }

                                                                       @Override
                                                                       public void onStopTrackingTouch(SeekBar seekBar) {
                                                                       }
                                                                   });
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Keeps the selected tab in step when the pager is swiped.
        viewPager.addOnPageChangeListener(new
                                                  TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                switch(i) {
                    default:
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        mContentView = (TruPostureView) findViewById(R.id.ViewID);
        mActivity = this;

        // Both branches request ACCESS_COARSE_LOCATION the same way; the answer goes to
        // onRequestPermissionsResult with permissionCode.
        if (Build.VERSION.SDK_INT >= 23) { //Marshmallow(Api 23) and above
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            permissionCode);

                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            permissionCode);
                }
            }
        }

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // If the adapter exists but is off, the system enable dialog starts with request code 1;
        // onActivityResult ignores the answer.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 1);
            }
        }
        displayLayout = (RelativeLayout) findViewById(R.id.layoutDisplay);
        TextView textView2 = (TextView) findViewById(R.id.txtDisplayMessage);
        ViewGroup.LayoutParams layout = textView2.getLayoutParams();
        // Height is set in raw pixels, not scaled by screen density.
        layout.height = 1067;
        textView2.setLayoutParams(layout);
        textView2.invalidate();

        SetConnectedAnimation(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * A set isPopup is cleared instead of binding. With isRoot false (returning from settings),
     * the flag is restored and the binding kept during settings is reused. Otherwise the service
     * is bound and created if needed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isPopup)
            isPopup = false;
        else {
            if (isRoot) {
                Intent intent = new Intent(this, BluetoothLeService.class);
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                isRoot = true;
            }
        }
    }

    /**
     * Acts only when isRoot is true: it marks the activity as exiting, and if the service is bound
     * it unbinds, closes a showing picker, stops the timer and finishes. When settings were
     * opened, isRoot is false and nothing is torn down.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isPopup) {

        }

        Log.d("TruPosture", "Stopping Activity");
        if (isRoot) {
            isExiting = true;
            if (mBound) {
                unbindService(mConnection);
                mBound = false;
                if (isPopup) {
                    isPopup = false;
                    if (pw != null) {
                        pw.dismiss();
                        pw = null;
                    }
                }
                mBatteryTimer.cancel();
                finish();
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clearing isRoot before starting settings keeps onStop from unbinding and finishing.
        if (id == R.id.action_settings) {
            isRoot = false;
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies to all ten helpers, as does AbortItems. ReleaseItems releases eight of them, leaving
     * out record and play.
     */
    void EnableItems(boolean enabled) {
        mTrainingModeButton.Enable(enabled);
        mSleepModeButton.Enable(enabled);
        mVibrationStrengthModeButton.Enable(enabled);
        mVibrationModeButton.Enable(enabled);
        mRelaxModeButton.Enable(enabled);
        mReferenceModeButton.Enable(enabled);
        mCalibrationModeButton.Enable(enabled);
        mRecordModeButton.Enable(enabled);
        mPlayModeButton.Enable(enabled);
        mPauseModeButton.Enable(enabled);
    }

    void AbortItems() {
        mTrainingModeButton.Abort();
        mSleepModeButton.Abort();
        mVibrationStrengthModeButton.Abort();
        mVibrationModeButton.Abort();
        mRelaxModeButton.Abort();
        mReferenceModeButton.Abort();
        mCalibrationModeButton.Abort();
        mRecordModeButton.Abort();
        mPlayModeButton.Abort();
        mPauseModeButton.Abort();
    }

    void ReleaseItems() {
        mTrainingModeButton.Release(0x00);
        mSleepModeButton.Release(0x00);
        mVibrationStrengthModeButton.Release(0x00);
        mVibrationModeButton.Release(0x00);
        mRelaxModeButton.Release(0x00);
        mReferenceModeButton.Release(0x00);
        mCalibrationModeButton.Release(0x00);
        mPauseModeButton.Release(0x00);
    }



    /**
     * Written only by SetConnectedState and SetDisconnectedState, and read when a tab is selected.
     */
    boolean isConnected = false;

    /**
     * Shows the pager, tabs and controls, enables the helpers, tells the content view, and stops
     * the search animation. SetDisconnectedState reverses each step and restarts the searching
     * animation.
     */
    void SetConnectedState() {
        isConnected = true;
        SetBluetoothIcon(1);
        EnableItems(true);
        mContentView.SetConnected(true);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        viewPager.invalidate();
        tabLayout.invalidate();
        controlLayout.invalidate();
        SetConnectedAnimation(false);
    }

    void SetDisconnectedState() {
        isConnected = false;
        SetBluetoothIcon(0);
        EnableItems(false);
        mContentView.SetConnected(false);
        viewPager.setVisibility(View.INVISIBLE);
        tabLayout.setVisibility(View.INVISIBLE);
        controlLayout.setVisibility(View.INVISIBLE);
        viewPager.invalidate();
        tabLayout.invalidate();
        controlLayout.invalidate();
        SetConnectedAnimation(true);
    }

    void SetBluetoothIcon(int value) {
    }

    void setBatteryIcon(int value) {
    }

    void updateBatteryIcon(byte value) {
        ImageView batteryView = (ImageView) findViewById(R.id.battery_icon);
        // Values 1 and 2 pick the two charging icons; any other value, including 0, shows the
        // plain battery icon.
        if (value == 1)
            batteryView.setImageResource(R.drawable.ic_battery_charging);
        else if (value == 2)
            batteryView.setImageResource(R.drawable.ic_battery_charging_20);
        else
            batteryView.setImageResource(R.drawable.ic_battery);
        batteryView.invalidate();
    }

    void updateVibrationIcon(boolean value) {
        ImageView vibrationView = (ImageView) findViewById(R.id.vibration_icon);
        if (value)
            vibrationView.setImageResource(R.drawable.ic_vibrate);
        else
            vibrationView.setImageResource(R.drawable.ic_vibrate_off);
        vibrationView.invalidate();
    }




    /**
     * Writes to the notification line. Every caller shown runs on the UI thread.
     */
    void SendNotification(String message) {
        TextView textView = (TextView) findViewById(R.id.Notification);
        textView.setText(message);
    }

}
