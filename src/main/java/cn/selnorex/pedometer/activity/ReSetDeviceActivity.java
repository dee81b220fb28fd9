/*
 * Resets the paired wearable over Bluetooth LE after the user confirms. onResume binds
 * BluetoothLeService and registers mGattUpdateReceiver, and onStop undoes both. ReSetDevice shows
 * a progress dialog, connects to the address stored under MAC_KEY and schedules a 30-second
 * timeout tagged with a random code. When the receiver sees services discovered for a pending
 * request, it sends command type 1 and queues RESET_OK. mHandler turns RESET_OK, RESET_ERROR or
 * the matching timeout into a result dialog. IsSyning, isNeedConnect, isAlreadyReturn and
 * Randomcode keep to one attempt at a time and one dialog per attempt.
 */
package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PrintfUtils;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.util.Random;

public class ReSetDeviceActivity extends BaseActivity {
    private static final String TAG = "ReSetDeviceActivity";
    private Button btn_reset = null;
    private static final int REQUEST_ENABLE_BT = 3111;
    /**
     * Command selector passed to sendOrderToDevice; this class only ever sets it to 1.
     */
    private int orderType = 0;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set as soon as bindLeService requests the binding, before the service connects; mHandler
     * drops every message while it is false.
     */
    private boolean mIsBind = false;// 判断是否绑定成功
    private boolean mConnected = false;
    /**
     * Message codes for mHandler; RESET_TIMEOUT messages also carry the press's Randomcode in
     * arg1.
     */
    private final int RESET_OK = 12833;
    private final int RESET_ERROR = 12834;
    private final int RESET_TIMEOUT = 12835;
    private TextView top_title_time, top_title_battery;
    private String mDeviceAddress;
    private Boolean isRESETSuccess = false;// 是否同步成功
    private Boolean IsSyning = false;
    /**
     * 0 until the first matching 6-byte reply after a discovery, then 1, which stops
     * parseBytesArray from resending the command.
     */
    private int retValue = 0;// 接受返回的命令类型
    private Random rand = null;// 用作产生随机数
    /**
     * Code of the latest press; any RESET_TIMEOUT whose arg1 differs from it is ignored.
     */
    private int Randomcode = 0;// 用作产生随机数
    private static final long MAXSYNTIME = 30000;// 30s 同步超时
    private ProgressDialog mProgressDialog = null;
    private AlertDialog.Builder builder = null;
    private RelativeLayout layout_set_up_deveice;
    /**
     * Set by ReSetDevice when it starts a connect and consumed by the first services-discovered
     * broadcast, so later discovery broadcasts send nothing.
     */
    private boolean isNeedConnect = false;// 是否需要连接蓝牙
    /**
     * Cleared at each press and set by the first result of that press.
     */
    private boolean isAlreadyReturn = false;//是否已返回

    /**
     * 关闭ProgressDiag
     */
    private void closeProgressDiag() {
        // Null until ShowProgressDiag first runs.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        // Only tears down what bindLeService set up; resetting mIsBind lets the next onResume bind
        // again and makes mHandler drop messages still queued for this attempt.
        if (mIsBind) {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        super.onStop();
    }


    /**
     * Signs the user out: sets logout_key, zeroes the cached totals, updates the email-to-MAC
     * mapping, stops MyPushMsgService, sends the relogin broadcast and replaces this screen with
     * LoginActivity.
     */
    private void login_out() {
        ConfigHelper.setSharePref(this, "setting", "logout_key", 1);
        ConfigHelper.setSharePref(this, "setting", "cur_steps_total", 0);
        ConfigHelper.setSharePref(this, "setting", "cur_calories_total", 0);
        ConfigHelper.setSharePref(this, "setting", "cur_dis_total", 0);
        ConfigHelper.setSharePref(this, "setting", "cur_dis_total", 0);
        String email = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_EMAIL_ITEM", ConfigHelper.DATA_STRING);

        String MAC_KEY = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
        // saveMAC is the address last stored under the email, which serves as the preference key.
        String saveMAC = (String) ConfigHelper.getSharePref(this, "setting", email, ConfigHelper.DATA_STRING);
        if (!"".equals(MAC_KEY)) {
            ConfigHelper.setSharePref(this, "setting", email, MAC_KEY);//保存MAC地址到邮箱，或清空
        }

        // When no current MAC is stored but the email still maps to an old address, the mapping is
        // emptied and the preference keyed by that old address is deleted.
        if (!"".equals(saveMAC) && "".equals(MAC_KEY)) {
            ConfigHelper.setSharePref(this, "setting", email, "");
            ConfigHelper.delSharePref(this, "setting", saveMAC);

        }


        Intent intent = new Intent(this, MyPushMsgService.class);
        stopService(intent);

        sendBroadcast(new Intent("relogin.selnorex.cn.l28h"));

        intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 处理主界面事务逻辑
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Every message is dropped while mIsBind is false, that is after onStop, so no dialog
            // is built for a stopped screen.
            if (mIsBind == true) {
                switch (msg.what) {
                    case RESET_OK:
                        // Marks this attempt as answered so its pending timeout and the further
                        // RESET_OK messages queued for it show no second dialog.
                        if (isAlreadyReturn)
                            break;
                        isAlreadyReturn = true;// 已返回
                        IsSyning = false;
                        isRESETSuccess = true;// 同步成功，进行提示
                        closeProgressDiag();
                        builder = new AlertDialog.Builder(ReSetDeviceActivity.this);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.success);
                        builder.setPositiveButton(getString(android.R.string.ok), null);
                        builder.show();
                        break;
                    case RESET_ERROR:
                        // Like RESET_OK it sets isAlreadyReturn, so this press's pending timeout
                        // shows nothing. Unlike RESET_OK, it shows its dialog even when a result
                        // has already come.
                        isAlreadyReturn = true;//接收到结果，已返回
                        IsSyning = false;
                        isRESETSuccess = false;// 同步失败，进行提示
                        closeProgressDiag();
                        builder = new AlertDialog.Builder(ReSetDeviceActivity.this);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.setting_failed);
                        builder.setPositiveButton(getString(android.R.string.ok), null);
                        builder.show();
                        break;
                    case RESET_TIMEOUT: // 超时
                        // arg1 is compared with the latest Randomcode, so a timeout left over from
                        // an earlier press is dropped once a new press has drawn a different code.
                        if (msg.arg1 == Randomcode && !isAlreadyReturn)// 当前操作的那次同步超时且尚未返回
                        {
                            IsSyning = false;
                            isRESETSuccess = false;// 同步失败，进行提示
                            closeProgressDiag();
                            builder = new AlertDialog.Builder(ReSetDeviceActivity.this);
                            builder.setTitle(R.string.tips);
                            builder.setMessage(R.string.setting_failed);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_device_view);
        initView();
        // With a fixed seed, each creation of the activity draws the same sequence of codes; the
        // timeout check compares against the latest code alone.
        rand = new Random(25);
        // First read of the device address; ReSetDevice reads MAC_KEY again before connecting.
        mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
    }

    private void ShowProgressDiag() {
        // Created on first use as an indeterminate spinner that the back key can cancel, then
        // reused on later presses.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.syndata), true, true);
        } else {
            mProgressDialog.show();
        }
        // Taps outside the dialog do not dismiss it. Cancelling it with back leaves IsSyning and
        // the queued timeout as they are.
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * RESet the device
     */
    private void ReSetDevice() {
        // Presses are ignored while a connect started here is in progress; only mHandler's result
        // or timeout handling clears IsSyning.
        if (IsSyning == false)// 没有同步，响应同步
        {
            ShowProgressDiag();// 显示同步进度
            // Each press gets its own code, so its timeout ends the spinner even when no service
            // is connected yet; then no connection is made and IsSyning stays false.
            isAlreadyReturn = false;//置为false
            Randomcode = rand.nextInt(10000);
            if (mBluetoothLeService != null) {
                isRESETSuccess = false;
                isNeedConnect = true;// 需要连接
                mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
                // The reset command is not sent here; it goes out when the services-discovered
                // broadcast arrives with isNeedConnect set.
                mBluetoothLeService.connect(mDeviceAddress, this, true); // 连接设备
                IsSyning = true;// 正在同步
            }

            Message msg = Message.obtain();
            msg.arg1 = Randomcode;
            msg.what = RESET_TIMEOUT;

            // Queued on every press, whether or not a service is bound: if no result comes within
            // 30,000 ms and this code is still current, the failure dialog appears.
            mHandler.sendMessageDelayed(msg, MAXSYNTIME);// 30s 同步超时处理
        }

    }

    private void initView() {
        TextView tv_title = (TextView) this.findViewById(R.id.title);
        tv_title.setText(R.string.reset_zefit);

        btn_reset = (Button) findViewById(R.id.bt_rest);
        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);

        // Asks for confirmation first; only the positive button goes on to the Bluetooth checks.
        btn_reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReSetDeviceActivity.this);
                builder.setMessage(R.string.reset_hint);
                builder.setNegativeButton(getString(android.R.string.no), null);
                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final BluetoothManager bluetoothManager = (BluetoothManager) ReSetDeviceActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        // Checks if Bluetooth is supported on the device.
                        if (mBluetoothAdapter == null) {
                            Toast.makeText(ReSetDeviceActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                        }// Ensures Bluetooth is enabled on the device. If
                        // Bluetooth is not currently enabled,fire an intent to
                        // display a dialog asking the user to grant permission
                        // to enable it.
                        else if (mBluetoothAdapter.isEnabled()) {
                            ReSetDevice();
                        } else {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // The user's answer arrives in onActivityResult with
                            // REQUEST_ENABLE_BT, which starts the reset on RESULT_OK.
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        }

                    }
                });
                builder.show();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Binds on every resume; onStop unbinds whenever mIsBind is set.
        bindLeService();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // onClick 的返回按钮响应
    public void btn_return_clicked(View v) {
        this.finish();
    }

    @Override
    public void onDestroy() {
        Logger.w(TAG, "onDestroy()-->");
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled enable request only shows a toast, and the reset is not retried.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        } else {
            if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
                ReSetDevice();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void bindLeService() {// 绑定蓝牙
        // mIsBind is set before the service has connected. mBluetoothLeService stays null until
        // onServiceConnected runs, so a press before then only gets the timeout.
        mIsBind = true;
        // 绑定BluetoothLeService
        Intent gattServiceIntent = new Intent(ReSetDeviceActivity.this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // 注册广播BroadcastReceiver
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // Casts the binder to BluetoothLeService.LocalBinder; any other binder type would
            // throw ClassCastException.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // After a disconnect, ReSetDevice skips connecting until the service is bound again.
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            // This receiver only gets the actions in the filter from makeGattUpdateIntentFilter;
            // these literal strings pick among them.
            if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                Logger.d(TAG, "Connected......................");
                mConnected = true;

            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Logger.d(TAG, "DisConnected......................");
                mConnected = false;
            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery is ignored while the sync service reports auto-sync mode.
                if (SynBlueToothDataService.isInAutoSynMode == false)
                {
                    Logger.d(TAG, "DISCOVERD......................");

                    if (isNeedConnect == true)// 需要连接
                    {
                        // Consumed here so the command goes out once per press. retValue is reset
                        // so the device's first matching reply triggers one more send.
                        isNeedConnect = false;
                        retValue = 0;
                        orderType = 1;
                        sendOrderToDevice(orderType);
                        // RESET_OK is queued one second after the send, without waiting for a
                        // reply.
                        mHandler.sendEmptyMessageDelayed(RESET_OK, 1000);// 数据包发送完成，进行验证处理
                    }
                }

            } else if ("cn.l50a.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                // Raw packet from the service, logged as hex before parsing.
                byte[] recvData = intent.getByteArrayExtra("cn.l50a.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(recvData));
                PrintfUtils.printfRevMsg(TAG, recvData);
                parseBytesArray(recvData);
            }
        }
    };

    /**
     * Only 6-byte packets that match the header checks are handled; everything else is ignored.
     * Each matching packet queues another RESET_OK; only the first of an attempt shows a dialog.
     */
    private void parseBytesArray(byte[] bs) {
        // bs[0], bs[2] and bs[3] are read only after this check guarantees exactly six bytes.
        if ((bs.length != 6)) {
            return;
        }
        if (((bs[0] == 0x6e)) && ((bs[2] == 1)) && ((bs[3] == 0x15))) {
            // Example: after a discovery retValue is 0, so the first matching reply resends
            // command 1 and sets retValue to 1; a second matching reply only queues another
            // RESET_OK.
            if ((retValue == 0) && (bs[3] == 0x15))// 第一次收到清空数据包的返回值
            {
                retValue = 1;
                orderType = 1;
                sendOrderToDevice(orderType);
            }
            mHandler.sendEmptyMessageDelayed(RESET_OK, 1000);// 数据包发送完成，进行验证处理
        }
    }

    private void sendOrderToDevice(int orderType) {
        // Without a bound service the command is dropped silently.
        if (mBluetoothLeService == null)
            return;
        Logger.i(TAG, "b================b>>>orderType:" + orderType);
        byte[] order = null;
        switch (orderType) {
            case 1:
                // Type 1 is the only command frame this class sends, used both for the first send
                // and for the resend.
                order = new byte[]{0x6e, 0x01, 0x0a, 0x01, (byte) 0x8f};
                break;
            default:
                break;
        }
        mBluetoothLeService.sendDataToPedometer(order);
        Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(order));
        PrintfUtils.printfSendMsg(TAG, order);
    }

}
