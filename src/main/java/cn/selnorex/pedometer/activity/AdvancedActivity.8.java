package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;
import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.l11.selnorex.pedometer.activity.R;
import java.util.Random;

/**
 * Advanced device settings screen. Each change is sent over BLE by connecting with a set
 * orderType, and a 15-second timeout message runs alongside. Device replies come back through
 * parseBytesArray.
 */
public class AdvancedActivity extends BaseActivity
    {

        private ToggleButton togglebutton_time1, togglebutton_time2, togglebutton_time3, togglebutton_time4, togglebutton_time5, togglebutton_time6, togglebutton_time7;
        private static int ATimeType = 0;
        private static int brinessValue = 0;
        private BluetoothLeService mBluetoothLeService;
        private String deviceType;
        private boolean is_smspush, is_callpush;
        private ToggleButton tog_smspush, tog_callpush;

        private int gpush_type = 0;
        private boolean isSynAutoSleepSW = false;
        private Boolean isSynTimeFormatSuccess;
        private Boolean isSynPushData;
        private Boolean IsSyning;
        private int firmWareMainVersion, firmWareSubVersion;
        private ProgressDialog mProgressDialog;
        private AlertDialog.Builder builder;
        private boolean isAlreadyReturn = false;
        private boolean isNeedConnect = true;
        private int synPushType;
        private ImageView iv_time_format_12, iv_time_format_24;
        private ImageView iv_date_format_date, iv_date_format_dateWeek, iv_date_format_dateBat, iv_date_format_dateWeekBat;
        private int retValue = 0;
        private int Randomcode;
        private int orderType;
        private String mDeviceAddress;
        private boolean Needresponse = false;
        private boolean needSynUnit;
        private boolean isNeedGetVersion;
        private Random rand;
        private Handler mhander;

        private void parseBytesArray(byte[] bytes) {
            Logger.i("AdvancedActivity", "==>>parseBytesArray: " + NumberUtils.bytes2HexString(bytes));
            if (bytes.length == 6 && bytes[0] == 110 && bytes[2] == 1) {
                // The first reply with 14 in byte 3 resends the current orderType once, since
                // retValue then stays 1. After that, a 14 reply with byte 4 == 0 switches to order
                // 2. A 14 reply with any other byte 4 falls through and matches none of the
                // branches below.
                if (retValue == 0 && bytes[3] == 14) {
                    retValue = 1;
                    sendOrderToDevice(orderType);
                    return;
                } else if (bytes[4] == 0 && bytes[3] == 14) {
                    orderType = 2;
                    sendOrderToDevice(orderType);
                    return;
                }
                if (bytes[3] == 53) {
                    if (bytes[4] == 0) {
                        mhander.sendEmptyMessage(4641);
                        return;
                    } else {
                        mhander.sendEmptyMessage(4642);
                        return;
                    }
                } else if ((bytes[3] == 54) || (bytes[3] == 32)) {
                    if (bytes[4] == 0) {
                        Logger.d("AdvancedActivity", "isSynAutoSleepSw:" + isSynAutoSleepSW);
                        mhander.sendEmptyMessage(4658);
                    } else {
                        // isSynAutoSleepSW is set only by setAutoSleepToDevice. A failed 54 or 32
                        // reply after that sends 4659 instead of 4642.
                        if (isSynAutoSleepSW) {
                            mhander.sendEmptyMessage(4659);
                        } else {
                            mhander.sendEmptyMessage(4642);
                        }
                    }
                } else if (bytes[3] == 55) {
                    if (bytes[4] == 0) {
                        mhander.sendEmptyMessage(4648);
                    } else {
                        mhander.sendEmptyMessage(4642);
                    }
                } else if (bytes[3] == 26) {
                    if (bytes[4] == 0) {
                        mhander.sendEmptyMessage(4641);
                    } else {
                        mhander.sendEmptyMessage(4642);
                    }
                } else if (bytes[3] == 57) {
                    if (bytes[4] == 0) {
                        mhander.sendEmptyMessage(4641);
                    } else {
                        mhander.sendEmptyMessage(4642);
                    }
                } else if (bytes[3] == 34) {
                    if (bytes[4] == 0) {
                        // On success the inactivity settings are sent from a new thread, so this
                        // callback does not block on it.
                        new Thread(SetInactivityTimeRunnable).start();
                    } else {
                        mhander.sendEmptyMessage(4662);
                    }
                }
                return;
            }
            // firmware version response
            if (bytes.length == 6 && bytes[0] == 110 && bytes[2] == 6) {
                if (bytes[5] == (byte) 0x8F) {
                    firmWareMainVersion = bytes[3];
                    firmWareSubVersion = bytes[4];
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
                    ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
                    isNeedGetVersion = false;
                    Logger.d("AdvancedActivity", "FireVersion is " + firmWareMainVersion + ":" + firmWareSubVersion);
                    // The order is set to 2 here, so a successful version read always goes on to
                    // the time format order.
                    orderType = 2;
                    if (firmWareMainVersion < 2 && firmWareSubVersion < 16 && orderType > 3) {
                    } else {
                        sendOrderToDevice(orderType);
                    }
                }
                return;
            }
            // Frames of length 8 with 24 in byte 2 update only the icons; nothing is persisted. If
            // deviceType is neither "BASIC" nor "TIME", the frame is consumed and nothing changes.
            if (bytes.length == 8 && bytes[0] == 110 && bytes[2] == 24 && bytes[7] == (byte) 0x8F) {
                if (deviceType.equals("BASIC")) {
                    if (bytes[3] == 1 || bytes[3] == 3)//12
                    {
                        iv_time_format_12.setVisibility(View.VISIBLE);
                        iv_time_format_24.setVisibility(View.GONE);
                    } else//24
                    {
                        iv_time_format_12.setVisibility(View.GONE);
                        iv_time_format_24.setVisibility(View.VISIBLE);
                    }
                } else if (deviceType.equals("TIME")) {
                    // Byte 3 values come in pairs: 0/1, 2/3, 4/5 and 6/7 each show exactly one of
                    // the four date icons. Any other value leaves the icons as they were.
                    if (bytes[3] == 0x00 || bytes[3] == 0x01)
                    {
                        iv_date_format_date.setVisibility(View.VISIBLE);
                        iv_date_format_dateBat.setVisibility(View.GONE);
                        iv_date_format_dateWeek.setVisibility(View.GONE);
                        iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    }

                    if (bytes[3] == 0x02 || bytes[3] == 0x03)
                    {
                        iv_date_format_date.setVisibility(View.GONE);
                        iv_date_format_dateBat.setVisibility(View.VISIBLE);
                        iv_date_format_dateWeek.setVisibility(View.GONE);
                        iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    }


                    if (bytes[3] == 0x04 || bytes[3] == 0x05)
                    {
                        iv_date_format_date.setVisibility(View.GONE);
                        iv_date_format_dateBat.setVisibility(View.GONE);
                        iv_date_format_dateWeek.setVisibility(View.VISIBLE);
                        iv_date_format_dateWeekBat.setVisibility(View.GONE);
                    }


                    if (bytes[3] == 0x06 || bytes[3] == 0x07)
                    {
                        iv_date_format_date.setVisibility(View.GONE);
                        iv_date_format_dateBat.setVisibility(View.GONE);
                        iv_date_format_dateWeek.setVisibility(View.GONE);
                        iv_date_format_dateWeekBat.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
            // Frames of length 7 persist byte 3 as DATE_FORMAT and byte 4 as TIME_FORMAT before
            // the display is rebuilt. The switch has only a default, so byte 5 never changes the
            // outcome.
            if (bytes.length == 7 && bytes[0] == 0x6E && bytes[2] == 24 && bytes[6] == (byte) 0x8F) {
                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "DATE_FORMAT", (int) bytes[3]);
                ConfigHelper.setSharePref(AdvancedActivity.this, "setting", "TIME_FORMAT", (int) bytes[4]);
                switch (bytes[5]) {
                    default:
                        initTimeFormat();
                        break;
                }

                return;
            }
            // Only this exact 5-byte frame reaches setTimeformVisable; any other unmatched frame
            // is ignored.
            if (bytes.length == 5 && bytes[0] == 0x6E && bytes[1] == 0x01 && bytes[2] == 0x23 && bytes[4] == (byte) 0x8F) {
                setTimeformVisable(bytes[3], "");
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Logger.d("AdvancedActivity", "ONActivityReslutrequestcode:" + requestCode);
            // 1111 is the request code used when asking to enable Bluetooth. Declining only shows
            // a toast, so the sync does not restart by itself.
            if (requestCode == 1111 && resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        Runnable SetInactivityTimeRunnable;

        private void closeProgressDiag() {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }

        private void showProressDiag() {
            if (mProgressDialog == null)
                mProgressDialog = ProgressDialog.show(this, null,
                        getString(R.string.loading), true, true);
            else
                mProgressDialog.show();
            // Set on every show, including the first, so a stray touch cannot dismiss the dialog
            // while a sync runs. The back key can still cancel it.
            mProgressDialog.setCanceledOnTouchOutside(false);
        }


        final void setAutoSleepToDevice(boolean isEnable) {
            // Set before connecting so that a failed auto-sleep reply already sees it as true.
            isSynAutoSleepSW = true;
            Logger.d("AdvancedActivity", "is synAutoSleepSw :" + isSynAutoSleepSW);
            Logger.d("AdvancedActivity", "now begin Syn autosleep parameter.");
            if (mProgressDialog == null)
                mProgressDialog = ProgressDialog.show(this, null,
                        getString(R.string.syndata), true, true);
            else
                mProgressDialog.show();
            mProgressDialog.setCanceledOnTouchOutside(false);
            if (mBluetoothLeService != null) {
                isNeedGetVersion = false;
                isSynTimeFormatSuccess = true;
                orderType = 9; // auto sleep order
                isNeedConnect = true;
                Needresponse = true;
                isAlreadyReturn = false;
                // The MAC is read from prefs on every sync, so a change of paired device is used
                // on the next attempt.
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
                // NeedSynTime is cleared before connect() so the value is already in place when
                // the connection starts.
                mBluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress, this, true);
                IsSyning = true;
                Randomcode = rand.nextInt(10000);
            }

            // The timeout carries this attempt's Randomcode in arg1 and fires after 15000 ms. Each
            // sync draws a new code from 0 to 9999, so a timeout left over from an earlier attempt
            // holds a different value than the field. With no service bound, the code is not
            // redrawn and the timeout still goes out with the old value.
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = 4657;
            mhander.sendMessageDelayed(msg, 15000);
        }

        private void Syn_TimeFormatToDevice(int TimeType) {
            Logger.d("AdvancedActivity", "now begin Syn_time");
            if (mProgressDialog == null)
                mProgressDialog = ProgressDialog.show(this, null,
                        getString(R.string.syndata), true, true);
            else
                mProgressDialog.show();
            mProgressDialog.setCanceledOnTouchOutside(false);
            if (mBluetoothLeService != null) {
                isNeedGetVersion = false;
                isSynTimeFormatSuccess = true;
                orderType = 2; // time format order
                isNeedConnect = true;
                isAlreadyReturn = false;
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
                mBluetoothLeService.NeedSynTime = false;
                mBluetoothLeService.connect(mDeviceAddress, this, true);
                IsSyning = true;
                Randomcode = rand.nextInt(10000);
            }
            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = 4643;
            mhander.sendMessageDelayed(msg, 15000);
        }

        private void Syn_InactivityToDevice() {
            // At least one day must be selected. With none, only a toast is shown and neither the
            // dialog nor the timeout is started.
            if (!togglebutton_time1.isChecked() && !togglebutton_time2.isChecked() && !togglebutton_time3.isChecked() && !togglebutton_time4.isChecked()
                    && !togglebutton_time5.isChecked() && !togglebutton_time6.isChecked() && !togglebutton_time7.isChecked()) {
                Toast.makeText(this, R.string.select_day_no, Toast.LENGTH_SHORT).show();
            } else {

                if (mProgressDialog == null)
                    mProgressDialog = ProgressDialog.show(this, null,
                            getString(R.string.syndata), true, true);
                else
                    mProgressDialog.show();
                mProgressDialog.setCanceledOnTouchOutside(false);
                if (mBluetoothLeService != null) {

                    isNeedGetVersion = false;
                    isSynTimeFormatSuccess = true;

                    orderType = 10; // inactivity order
                    isNeedConnect = true;
                    Needresponse = true;
                    isAlreadyReturn = false;
                    mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
                    mBluetoothLeService.NeedSynTime = false;
                    mBluetoothLeService.connect(mDeviceAddress, this, true);
                    IsSyning = true;
                    Randomcode = rand.nextInt(10000);
                }
                Message msg = Message.obtain();
                msg.arg1 = Randomcode;
                msg.what = 4661;
                mhander.sendMessageDelayed(msg, 15000);
            }
        }

        private void syn_pushtoDevice() {
            Logger.d("AdvancedActivity", "now begin syn push");
            // IsSyning is a Boolean and has no initial value, so it must be non-null here;
            // unboxing null throws NullPointerException. While it is true, a second push sync is
            // not started.
            if (IsSyning) {
                Logger.d("AdvancedActivity", "--already Syning..");
            } else {
                if (mProgressDialog == null)
                    mProgressDialog = ProgressDialog.show(this, null,
                            getString(R.string.syndata), true, true);
                else
                    mProgressDialog.show();
                mProgressDialog.setCanceledOnTouchOutside(false);
                if (mBluetoothLeService != null) {
                    orderType = 4; // push call or sms order

                    // Unlike the other syncs, this one marks isSynPushData and sets
                    // isSynTimeFormatSuccess to false.
                    isSynPushData = true;
                    isSynTimeFormatSuccess = false;
                    isNeedConnect = true;
                    isAlreadyReturn = false;
                    mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
                    mBluetoothLeService.NeedSynTime = false;
                    mBluetoothLeService.connect(mDeviceAddress, this, true);
                    IsSyning = true;
                    Randomcode = rand.nextInt(10000);
                }
                Message msg = Message.obtain();
                msg.arg1 = Randomcode;
                // Time format, brightness and sleep time share timeout 4643. Auto sleep uses 4657,
                // inactivity 4661 and push 4646.
                msg.what = 4646;
                mhander.sendMessageDelayed(msg, 15000);

            }
        }

        // 0: only the local setting changes; 1 or 2: the device needs syncing
        private int IsNeedSynDevice_PushCall(int SetType)
        {
            // is_callpush and is_smspush still hold the saved state before this toggle, because
            // set_callPush updates them only on the local path. Example: call on and sms off.
            // Toggling call (SetType 1) gives 2, which asks to sync. Toggling sms (SetType 2)
            // gives 0, which is saved locally only. Both off gives 1.
            if (is_callpush && is_smspush) {
                //is push all
                synPushType = 0;
            } else if (!is_callpush && !is_smspush) {
                synPushType = 1;
            } else if (is_callpush && SetType == 1) {
                //callpush open
                synPushType = 2;
            } else if (is_smspush && SetType == 2) {
                //is callpush close and push sms;
                synPushType = 2;
            } else {
                //call or sms push open
                synPushType = 0;
            }
            return synPushType;
        }

        /**
         * Set call or sms push
         */
        private void set_callPush(final int PushType) {
            gpush_type = PushType;
            // A result above 0 asks before syncing. 0 just saves the toggled state under
            // is_call_push or is_sms_push.
            if (IsNeedSynDevice_PushCall(PushType) > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.tips));
                builder.setMessage(getString(R.string.synPedometer));
                builder.setPositiveButton(getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Needresponse = true;
                                final BluetoothManager bluetoothManager =
                                        (BluetoothManager) getSystemService(Activity.BLUETOOTH_SERVICE);
                                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                                // Checks if Bluetooth is supported on the device.
                                if (mBluetoothAdapter == null) {
                                    Toast.makeText(AdvancedActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                                    // Flipping the toggle undoes the user's tap, so the switch
                                    // again shows the state that was not sent.
                                    if (PushType == 1)
                                        tog_callpush.setChecked(!tog_callpush.isChecked());
                                    else
                                        tog_smspush.setChecked(!tog_smspush.isChecked());
                                    return;
                                }
                                if (!mBluetoothAdapter.isEnabled()) {
                                    // This uses startActivity rather than startActivityForResult,
                                    // so no 1111 result comes back to onActivityResult. The toggle
                                    // is reverted at once, and the user must toggle again once
                                    // Bluetooth is on.
                                    Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                                    startActivity(enableBtIntent);
                                    if (PushType == 1)
                                        tog_callpush.setChecked(!tog_callpush.isChecked());
                                    else
                                        tog_smspush.setChecked(!tog_smspush.isChecked());
                                } else {
                                    syn_pushtoDevice();
                                }
                            }
                        });
                builder.setNegativeButton(getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining restores the toggle to its state before the tap.
                                if (PushType == 1)
                                    tog_callpush.setChecked(!tog_callpush.isChecked());
                                else
                                    tog_smspush.setChecked(!tog_smspush.isChecked());
                            }
                        });
                // Not cancelable, so the toggle is always either sent or reverted through one of
                // the two buttons.
                builder.setCancelable(false);
                builder.show();
            } else {
                if (PushType == 1) {
                    is_callpush = tog_callpush.isChecked();
                    ConfigHelper.setSharePref(this, "setting", "is_call_push", is_callpush);
                } else {
                    is_smspush = tog_smspush.isChecked();
                    ConfigHelper.setSharePref(this, "setting", "is_sms_push", is_smspush);
                }
            }
        }

        private void synBrightness(int briness) {
            // Stored in a static field before the Bluetooth checks, so the value is kept across
            // instances even when no sync happens.
            brinessValue = briness;
            final BluetoothManager bluetoothManager = (BluetoothManager) AdvancedActivity.this.getSystemService(Activity.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                // If Bluetooth is off, the brightness is not sent now; the user has to start the
                // sync again after enabling it.
                startActivityForResult(enableBtIntent, 1111);
            } else {
                if (mProgressDialog == null)
                    mProgressDialog = ProgressDialog.show(this, null,
                            getString(R.string.syndata), true, true);
                else
                    mProgressDialog.show();
                mProgressDialog.setCanceledOnTouchOutside(false);
                if (mBluetoothLeService != null) {
                    orderType = 8; // brightness order
                    isNeedGetVersion = false;
                    isSynTimeFormatSuccess = true;
                    isNeedConnect = true;
                    Needresponse = true;
                    isAlreadyReturn = false;
                    mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
                    mBluetoothLeService.NeedSynTime = false;
                    mBluetoothLeService.connect(mDeviceAddress, this, true);
                    IsSyning = true;
                    Randomcode = rand.nextInt(10000);
                }
                Message msg = Message.obtain();
                msg.arg1 = Randomcode;
                msg.what = 4643;
                mhander.sendMessageDelayed(msg, 15000);
            }
        }

        private void synSleepTime() {
            final BluetoothManager bluetoothManager = (BluetoothManager) AdvancedActivity.this.getSystemService(Activity.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                startActivityForResult(enableBtIntent, 1111);
            } else {
                if (mProgressDialog == null)
                    mProgressDialog = ProgressDialog.show(this, null,
                            getString(R.string.syndata), true, true);
                else
                    mProgressDialog.show();
                mProgressDialog.setCanceledOnTouchOutside(false);
                if (mBluetoothLeService != null) {
                    orderType = 9; // auto sleep order
                    isNeedGetVersion = false;
                    isSynTimeFormatSuccess = true;
                    isNeedConnect = true;
                    Needresponse = true;
                    isAlreadyReturn = false;
                    mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
                    mBluetoothLeService.NeedSynTime = false;
                    mBluetoothLeService.connect(mDeviceAddress, this, true);
                    IsSyning = true;
                    Randomcode = rand.nextInt(10000);
                }
                Message msg = Message.obtain();
                msg.arg1 = Randomcode;
                msg.what = 4643;
                mhander.sendMessageDelayed(msg, 15000);
            }
        }

        private void setTimeFormat(final int TimeType) {
            // Static, so the chosen type outlives this instance; the dialog's yes button reads it
            // at click time rather than the parameter.
            ATimeType = TimeType;
            Logger.d("AdvancedActivity", "timetype :" + ATimeType);

            int majorVer = (int) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_VER_MAJOR_ITEM", 2);
            int MinorVer = (int) ConfigHelper.getSharePref(AdvancedActivity.this,
                    "setting", "CURRENT_VER_MINOR_ITEM", 2);
            Logger.d("AdvancedActivity", "MinorVer:" + MinorVer);
            // Reset on every call, before the dialog is shown.
            needSynUnit = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @SuppressLint("NewApi")
                public void onClick(DialogInterface dialog, int id) {
                    Needresponse = true;
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) getSystemService(Activity.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                    // Checks if Bluetooth is supported on the device.
                    if (mBluetoothAdapter == null) {
                        Toast.makeText(AdvancedActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                        // With Bluetooth off, the sync waits for the user; only a cancel of the
                        // enable request is reported, through onActivityResult.
                        startActivityForResult(enableBtIntent, 1111);
                    } else {
                        Syn_TimeFormatToDevice(ATimeType);
                    }
                }
            });
            builder.setNegativeButton(getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining rebuilds the format display instead of keeping the choice
                            // that was not sent.
                            initTimeFormat();
                        }
                    });
            builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
            AlertDialog b1 = builder.create();
            b1.show();
        }
    }
