/*
 * Screen for one bulb's four timed modes: it binds to BluetoothLeService, listens for its GATT
 * broadcasts, and keeps the mode buttons in step with what the device reports. Reads are chained
 * through the broadcast receiver rather than issued together. Reading fffe starts the chain, and
 * its reply redraws the buttons and then asks for 2a26. A 2a37 or fffd notification updates
 * modeAction or one button and then reads fffe again. The 12-byte fffe reply is kept in
 * currentModeState, and the mode click handlers pass three bytes of it on to MiModeActionActivity.
 * Rename and the three audio commands write straight to characteristics ffff and fffd.
 */
package com.misalin.androidplaybulb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class MiModeActivity extends Activity {

	private final static String TAG = "MiModeActivity";

    /**
     * Short characteristic ids. displayData handles a reply only when EXTRA_DATA_UUID equals one
     * of these strings exactly, and the same strings are passed to the service's read and write
     * helpers.
     */
    public final static String DEVICE_CHAR_NAME = "ffff"; // read or write
    public final static String DEVICE_CHAR_SET_COLOR = "fffc";
    public final static String DEVICE_CHAR_AUDIO = "fffd";
    public final static String DEVICE_CHAR_MODE = "fffe"; // read : get custom mode status
    public final static String DEVICE_CHAR_BRIGHT_NOTIFY = "2a37";
    public final static String DEVICE_CHAR_SET_BRIGHT = "2a39";
    public final static String DEVICE_CHAR_FIRMWARE = "2a26";

    /**
     * Extra keys for MiModeActionActivity: MODE_ID is the mode index 0 to 3, and the other three
     * carry that mode's action, hour and minute bytes.
     */
    public final static String MODE_ID = "MODE_ID";
    public final static String MODE_ACTION = "MODE_ACTION";
    public final static String MODE_TIME_HH = "MODE_TIME_HH";
    public final static String MODE_TIME_MM = "MODE_TIME_MM";

    /**
     * With 0 the retry test tryConnectionCount < maxTryConnectionCount is 0 < 0, which is false,
     * so the first disconnect goes straight to backClick and no reconnect is tried.
     */
    int maxTryConnectionCount = 0;
    int tryConnectionCount;
    /**
     * -1 means no mode is in progress; 0 to 3 names the mode from the last incomplete 2a37
     * notification, and reloadModeStatus keeps that mode's button drawn off.
     */
    int modeAction = -1;
    boolean haveFirstConnect;
    boolean haveFirstLoadBrightnessValue;
    /**
     * Guards registerReceiver in onResume so the receiver is registered once, matching the single
     * unregisterReceiver in onDestroy.
     */
    boolean isCreatedUpdateReceiver;

    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;
    private boolean mConnected = false;

    /**
     * Null until an fffe reply of at least 12 bytes arrives, and the mode click handlers do
     * nothing while it is null. Mode k owns bytes 3k to 3k+2 (action, hour, minute).
     */
    byte[] currentModeState;

    /**
     * Walks the tree depth-first: each child has its listeners and drawable callbacks cleared
     * before its own children are visited, and the container is emptied last.
     */
    private static void unbindViewGroupReferences(ViewGroup container) {

        int nrOfChildren = container.getChildCount();

        for (int i = 0; i < nrOfChildren; i++) {
            View view = container.getChildAt(i);
            unbindViewReferences(view);
            if (view instanceof ViewGroup)
                unbindViewGroupReferences((ViewGroup) view);
        }

        // Failures are swallowed so that one container that rejects removeAllViews does not stop
        // the teardown of the rest of the tree.
        try {
            container.removeAllViews();
        } catch (Throwable mayHappen) {
            // AdapterViews, ListViews and potentially other ViewGroups don't
            // support the removeAllViews operation
        }

        Log.d("unbind", "Destroying view group");
    }

    /**
     * Each setter sits in its own try block, so a view that throws on one call still has its
     * remaining listeners cleared.
     */
    private static void unbindViewReferences(View view) {

        try {
            view.setOnClickListener(null);
        } catch (Throwable mayHappen) {
        }

        try {
            view.setOnCreateContextMenuListener(null);
        } catch (Throwable mayHappen) {
        }

        try {
            view.setOnFocusChangeListener(null);
        } catch (Throwable mayHappen) {
        }

        try {
            view.setOnKeyListener(null);
        } catch (Throwable mayHappen) {
        }

        try {
            view.setOnLongClickListener(null);
        } catch (Throwable mayHappen) {
        }

        try {
            view.setOnClickListener(null);
        } catch (Throwable mayHappen) {
        }

        // Detaching the drawable callback stops the drawable from holding a reference back to this
        // view after the activity is gone.
        Drawable d = view.getBackground();
        if (d != null) {
            d.setCallback(null);
        }

        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;

            d = image.getDrawable();
            if (d != null) {
                d.setCallback(null);
            }

            // Also drops the ImageView's own image and background, so the bitmaps are no longer
            // reachable through the view.
            image.setImageDrawable(null);
            image.setBackgroundDrawable(null);
        }

        Log.d("unbind", "Destroying view");
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // Only a local binder from the same process can be cast this way. If initialize fails,
            // the activity finishes before any connect is tried.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // The connect result is only logged; initAfterConnected starts the fffe read chain
            // either way.
            Log.d(TAG, "onServiceConnected : " + mBluetoothLeService.connect(mDeviceAddress));
            initAfterConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // While this is null, onResume skips its reconnect branch until the service is bound
            // again.
            mBluetoothLeService = null;
        }
    };

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.
    // This can be a result of read or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.d(TAG, "TTTT A : " + action);

            if ("ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                updateConnectionState(R.string.connected);
                invalidateOptionsMenu();

                // A successful connection resets the retry counter, so every later disconnect gets
                // the full retry budget again.
                tryConnectionCount = 0;
                haveFirstConnect = true;
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                updateConnectionState(R.string.disconnected);
                invalidateOptionsMenu();
                if (tryConnectionCount < maxTryConnectionCount) {
                    tryConnectionCount++;
                    Log.d(TAG, "TTTT Reconnect");
                    mBluetoothLeService.connect(mDeviceAddress);
                } else {
                    backClick(null);
                }
            } else if ("ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                // Characteristics are collected from the device before the first fffe read is
                // requested, so the read runs after discovery has finished.
                mBluetoothLeService.collectAllCharaFromDevice();
                initAfterConnected();

            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // The service sends two payload shapes: a UUID extra with raw bytes, or a single
                // string whose first four characters carry the UUID.
                if (intent.getStringExtra("EXTRA_DATA_UUID") != null) {
                    displayData(
                            intent.getStringExtra("EXTRA_DATA_UUID"),
                            intent.getByteArrayExtra("EXTRA_DATA_BYTE"),
                            intent.getStringExtra("EXTRA_DATA_TEST"));
                } else {
                    displayData(intent.getStringExtra("EXTRA_DATA"));
                }
            } else {
                Log.d(TAG, "AAAA: " + intent.getStringExtra("EXTRA_DATA"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_mode2);

        tryConnectionCount = 0;
        this.haveFirstConnect = false;
        haveFirstLoadBrightnessValue = false;
        this.isCreatedUpdateReceiver = false;

        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra("DEVICE_NAME");
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        Log.d(TAG, "onCreate");
    }

    private void displayData(String data) {
        if (data != null) {
            // Expects data at least four characters long, since substring(0, 4) throws on anything
            // shorter.
            String tmpUUID = data.substring(0, 4);
            if (tmpUUID.equals(DEVICE_CHAR_BRIGHT_NOTIFY)) {

            }
        }
    }

    /**
     * Central dispatcher for byte replies. Several branches issue the next read themselves, so the
     * order of replies, fffe and then 2a26, follows from here.
     */
    private void displayData(String uuid, byte[] dataByte, String testString) {
        if (testString != null) {
            Log.d(TAG, "Reach NEW display : " + testString);
        }

        if (uuid.equals(DEVICE_CHAR_BRIGHT_NOTIFY)) {
            // Any 2a37 payload of three or more bytes may schedule the reminder alarm, whatever
            // its completion flag says.
            setAlarmClockWithByte(dataByte);

            if (dataByte.length >= 3) {
                // Byte 1 is the mode index and byte 2 the completion flag. For example, {x, 2, 0}
                // sets modeAction to 2, so the voice button stays off on the next reload, and {x,
                // 2, 1} resets modeAction to -1.
                int isComplete = dataByte[2];
                int modeValue = dataByte[1];

                if (isComplete == 1) {
                    modeAction = -1;
                } else {
                    modeAction = modeValue;
                }

            }

            // Re-reads fffe so reloadModeStatus redraws all four buttons using the new modeAction.
            mBluetoothLeService.readCharacteristicWithUUID(DEVICE_CHAR_MODE);

        }

        if (uuid.equals(DEVICE_CHAR_SET_BRIGHT)) {

        }

        if (uuid.equals(DEVICE_CHAR_FIRMWARE)) {
            // Firmware bytes are decoded with the platform's default charset and shown after a
            // leading space.
            String resStr = new String(dataByte);
            Log.d("MiTestActivity", "Reach 2a26 : " + testString);
            TextView verText = (TextView)findViewById(R.id.text_verName);
            verText.setText(" "+resStr);
        }

        if (uuid.equals(DEVICE_CHAR_NAME)) {
            // Finds the first zero byte so padding can be dropped. For example, bytes 'A','B',0,0
            // give posFirstZeroByte 2 and the name "AB". With no zero byte, the whole array
            // becomes the name.
            int countByte = 0;
            int posFirstZeroByte = -1;
            for (byte byteChar : dataByte) {
                if ((posFirstZeroByte < 0) && (byteChar == 0x00)) {
                    posFirstZeroByte = countByte;
                }
                countByte++;
            }

            Log.d(TAG, "AAA : " + posFirstZeroByte);

            mDeviceName = new String(dataByte);
            if (posFirstZeroByte >= 0) {
                // cut at the byte position, not the char position
                mDeviceName = new String(dataByte, 0, posFirstZeroByte);
            }

            TextView bulbText = (TextView) findViewById(R.id.text_mode);
            bulbText.setText(mDeviceName);
        }

        if (uuid.equals(DEVICE_CHAR_MODE)) {
            Log.d(TAG, "Reach fffe AT MiModeActivity : " + testString);

            // After the mode buttons are redrawn, the firmware read continues the chain; the 2a26
            // reply ends it.
            reloadModeStatus(dataByte);
            mBluetoothLeService.readCharacteristicWithUUID(DEVICE_CHAR_FIRMWARE);
        }

        if (uuid.equals(DEVICE_CHAR_AUDIO)) {
            receivedNotifyModeStatus(dataByte);
        }
    }

    private void updateConnectionState(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the name from the launching intent, or the last name read from ffff.
        TextView bulbText = (TextView) findViewById(R.id.text_mode);
        bulbText.setText(mDeviceName);


        if (!isCreatedUpdateReceiver) {
            isCreatedUpdateReceiver = true;
            // The flag overload is used from API 33 on and keeps other apps' broadcasts from
            // reaching this receiver; earlier platforms use the plain overload.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            }
            Log.d(TAG, "registerReceiver");
        }


        // On the first resume, the bind started in onCreate has not reported back yet, so this
        // field is null and onServiceConnected starts the connection instead. Later resumes
        // reconnect here.
        if (mBluetoothLeService != null) {
            final boolean result = mBluetoothLeService.connect(mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
            initAfterConnected();
        } else {
            Log.d(TAG, "mBluetoothLeService is NULL");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered here rather than in onPause, matching the one-time registration in
        // onResume, so broadcasts are still handled while another screen covers this one.
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        mBluetoothLeService = null;

        unbindViewGroupReferences((ViewGroup) findViewById(R.id.base));
        super.onDestroy();
    }

    /**
     * Only requests the fffe read. The reply comes back through mGattUpdateReceiver into
     * displayData and reloadModeStatus.
     */
    private void initAfterConnected() {
        mBluetoothLeService.readCharacteristicWithUUID(MiModeActivity.DEVICE_CHAR_MODE);
    }

    public void setAlarmClockWithByte(byte[] cByte) {
        // The alarm needs at least three bytes and the preference "isPushValue" stored as the
        // string "true"; a missing preference reads as "" and schedules nothing.
        if (cByte.length >= 3) {
            SharedPreferences sharedPreference = PreferenceManager
                    .getDefaultSharedPreferences(this);

            boolean isNeedAlarm = false;
            if (sharedPreference.getString("isPushValue", "").equals("true")) {
                isNeedAlarm = true;
            }

            if (isNeedAlarm) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, 5);

                Intent i = new Intent(this, AlarmReceiver.class);
                i.putExtra("alarm_message",
                        getString(R.string.alert_received_timer_response));
                // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a
                // later AlarmManager.set replaces the earlier alarm. Only the newest five-minute
                // reminder stays pending.
                PendingIntent sender = PendingIntent.getBroadcast(this, 192837, i,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
            }

        }
    }

    private void reloadModeStatus(byte[] cStatus) {
        // A short reply triggers another fffe read, so this repeats until a reply of at least 12
        // bytes arrives.
        if (cStatus.length < 12) {
            initAfterConnected();
        } else {
            currentModeState = cStatus;
            ImageButton wakeupButton = (ImageButton) findViewById(R.id.wakeupButton);
            ImageButton energyButton = (ImageButton) findViewById(R.id.energyButton);
            ImageButton alertButton = (ImageButton) findViewById(R.id.voiceButton);
            ImageButton sleepButton = (ImageButton) findViewById(R.id.sleepButton);

            // All four buttons are reset to off first, so each mode is drawn from this reply
            // alone.
            wakeupButton.setBackgroundResource(R.drawable.btn_wakeup_off);
            energyButton.setBackgroundResource(R.drawable.btn_energy_off);
            alertButton.setBackgroundResource(R.drawable.btn_voice_off);
            sleepButton.setBackgroundResource(R.drawable.btn_sleep_off);

            // A mode is drawn on when its action byte is not 0x04 and it is not the in-progress
            // modeAction. For example, cStatus[0] = 1 with modeAction 0 leaves the wakeup button
            // off.
            if ((cStatus[0] != 0x04) && (modeAction != 0)) {
                wakeupButton.setBackgroundResource(R.drawable.btn_wakeup_on);
            }

            if ((cStatus[3] != 0x04) && (modeAction != 1)) {
                energyButton.setBackgroundResource(R.drawable.btn_energy_on);
            }

            if ((cStatus[6] != 0x04) && (modeAction != 2)) {
                alertButton.setBackgroundResource(R.drawable.btn_voice_on);
            }

            if ((cStatus[9] != 0x04) && (modeAction != 3)) {
                sleepButton.setBackgroundResource(R.drawable.btn_sleep_on);
            }
        }
    }

    private void receivedNotifyModeStatus(byte[] cStatus) {
        // A notification shorter than three bytes triggers a name read instead of a button update.
        if (cStatus.length < 3) {
            mBluetoothLeService
                    .readCharacteristicWithUUID(DEVICE_CHAR_NAME);
        } else {
            // Byte 1 picks the mode (0 to 3) and byte 2 equal to 1 turns that mode's button off.
            // Other index values change no button but still lead to the fffe read below.
            if (cStatus[1] == 0) {
                ImageButton wakeupButton = (ImageButton) findViewById(R.id.wakeupButton);
                if (cStatus[2] == 1) {
                    wakeupButton
                            .setBackgroundResource(R.drawable.btn_wakeup_off);
                }
            }

            if (cStatus[1] == 1) {
                ImageButton energyButton = (ImageButton) findViewById(R.id.energyButton);
                if (cStatus[2] == 1) {
                    energyButton
                            .setBackgroundResource(R.drawable.btn_energy_off);
                }
            }

            if (cStatus[1] == 2) {
                ImageButton alertButton = (ImageButton) findViewById(R.id.voiceButton);
                if (cStatus[2] == 1) {
                    alertButton.setBackgroundResource(R.drawable.btn_voice_off);
                }
            }

            if (cStatus[1] == 3) {
                ImageButton sleepButton = (ImageButton) findViewById(R.id.sleepButton);
                if (cStatus[2] == 1) {
                    sleepButton.setBackgroundResource(R.drawable.btn_sleep_off);
                }
            }

            // The fffe reply then redraws all four buttons through reloadModeStatus.
            mBluetoothLeService.readCharacteristicWithUUID(DEVICE_CHAR_MODE);
        }
    }

    public void leftBarClick(View v) {
        // Both bar buttons take the same route as the system back key.
        onBackPressed();
    }

    public void rightBarClick(View v) {
        onBackPressed();
    }

    public void backClick(View v) {
        // CLEAR_TOP brings back an existing MiMainActivity and closes the activities above it;
        // this screen is not finished directly here. The disconnect handler also calls this, with
        // a null view.
        Intent intent = new Intent(this, MiMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isFirstDisconnect", "false");
        startActivity(intent);

        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK with an empty intent to the caller before finishing.
        Intent result_intent = new Intent();
        setResult(RESULT_OK, result_intent);
        finish();

        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    // 喚醒模式
    public void wakeModeClick(View v) {
        // Wakeup is mode 0 and sends bytes 0 to 2 of the stored status. The casts widen signed
        // bytes, so a byte above 127 arrives as a negative int.
        if (currentModeState != null) {
            Intent intent = new Intent(this, MiModeActionActivity.class);
            intent.putExtra("DEVICE_NAME", mDeviceName);
            intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
            intent.putExtra(MODE_ID, 0);

            intent.putExtra(MODE_ACTION, (int) currentModeState[0]);
            intent.putExtra(MODE_TIME_HH, (int) currentModeState[1]);
            intent.putExtra(MODE_TIME_MM, (int) currentModeState[2]);
            startActivity(intent);

            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    // 節能模式
    public void energySaverClick(View v) {
        // Energy saver is mode 1 and sends bytes 3 to 5.
        if (currentModeState != null) {
            Intent intent = new Intent(this, MiModeActionActivity.class);
            intent.putExtra("DEVICE_NAME", mDeviceName);
            intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
            intent.putExtra(MODE_ID, 1);

            intent.putExtra(MODE_ACTION, (int) currentModeState[3]);
            intent.putExtra(MODE_TIME_HH, (int) currentModeState[4]);
            intent.putExtra(MODE_TIME_MM, (int) currentModeState[5]);
            startActivity(intent);

            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

    }

    /**
     * 聲音
     */
    public void voiceAlertClick(View v) {
        // Voice is mode 2 and sends bytes 6 to 8.
        if (currentModeState != null) {
            Intent intent = new Intent(this, MiModeActionActivity.class);
            intent.putExtra("DEVICE_NAME", mDeviceName);
            intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
            intent.putExtra(MODE_ID, 2);

            intent.putExtra(MODE_ACTION, (int) currentModeState[6]);
            intent.putExtra(MODE_TIME_HH, (int) currentModeState[7]);
            intent.putExtra(MODE_TIME_MM, (int) currentModeState[8]);
            startActivity(intent);

            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

    }

    /**
     * 睡眠模式
     */
    public void sleepModeClick(View v) {
        // Sleep is mode 3 and sends bytes 9 to 11.
        if (currentModeState != null) {
            Intent intent = new Intent(this, MiModeActionActivity.class);
            intent.putExtra("DEVICE_NAME", mDeviceName);
            intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
            intent.putExtra(MODE_ID, 3);

            intent.putExtra(MODE_ACTION, (int) currentModeState[9]);
            intent.putExtra(MODE_TIME_HH, (int) currentModeState[10]);
            intent.putExtra(MODE_TIME_MM, (int) currentModeState[11]);
            startActivity(intent);

            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    public void renameClick(View v) {
        // The dialog is prefilled with the current name. Only the OK button sends the rename;
        // cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.mode_rename_alert));

        // Set up the input
        final EditText input = new EditText(MiModeActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(mDeviceName);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.alert_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Playbulb Name : " + input.getText().toString());
                        sendRenameAction(input.getText().toString());
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel_text),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    private void sendRenameAction(String newName) {
        try {
            // The name is written as raw UTF-8 bytes to ffff. mDeviceName is not changed here and
            // only updates when a later ffff reply arrives.
            byte[] resultByte = newName.getBytes("UTF-8");
            mBluetoothLeService.writeCharacteristicWithUUID(DEVICE_CHAR_NAME, resultByte);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void connectClick(View v) {
        // Writes the single byte 1 to fffd; enterPairingClick and factoryResetClick send 2 and 3
        // the same way. The write result is only logged.
        byte[] resultByte = {1};
        boolean resultBool = mBluetoothLeService.writeCharacteristicWithUUID(DEVICE_CHAR_AUDIO, resultByte);

        if (resultBool) {
            Log.d(TAG, "Success to set connect");
        } else {
            Log.d(TAG, "Failed to set connect");
        }
    }

    public void enterPairingClick(View v) {
        // Same single-byte write to fffd, with value 2.
        byte[] resultByte = {2};
        boolean resultBool = mBluetoothLeService.writeCharacteristicWithUUID(DEVICE_CHAR_AUDIO, resultByte);

        if (resultBool) {
            Log.d(TAG, "Success to set connect");
        } else {
            Log.d(TAG, "Failed to set connect");
        }
    }

    public void factoryResetClick(View v) {
        // Same single-byte write to fffd, with value 3.
        byte[] resultByte = {3};
        boolean resultBool = mBluetoothLeService.writeCharacteristicWithUUID(DEVICE_CHAR_AUDIO, resultByte);

        if (resultBool) {
            Log.d(TAG, "Success to set connect");
        } else {
            Log.d(TAG, "Failed to set connect");
        }
    }
}
