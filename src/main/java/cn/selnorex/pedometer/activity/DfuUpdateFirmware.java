/*
 * Runs a Bluetooth firmware update screen that loads image files from app storage, streams them to
 * a device through a bound DFUUpdateService, and shows progress, success or failure. onCreate
 * calls interUpdate, which binds the service; onServiceConnected then connects, and the broadcast
 * receiver drives everything after that: it retries failed connects, starts the transfer once
 * services are discovered, and feeds device replies to UpgradeUtils. The flags isUpdatingStatus,
 * isStartUpdate, isFinishUpdate and isUpdateing are shared between the receiver, the service
 * callbacks and the UI methods, and they decide how each event is handled. When the transfer
 * finishes for any step other than Nordic-only, the link is dropped and rebound by MAC to read the
 * version, and the new version is stored and uploaded to a server in the background.
 */
package cn.selnorex.pedometer.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;
import apps.utils.UpgradeUtils;

import cn.selnorex.pedometer.Interfaces.IAboutUpgrade;
import cn.selnorex.pedometer.model.UpgradeInfo;
import cn.selnorex.pedometer.service.DFUUpdateService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l11.selnorex.pedometer.activity.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DfuUpdateFirmware extends BaseActivity  implements View.OnClickListener,IAboutUpgrade
{
    private final String TAG = "DfuUpdateFirmware";

    private ProgressBar pb_update_progressbar; // 显示进度的进度条
    private LinearLayout ll_update_success;    // 升级成功后显示的内容
    private LinearLayout ll_update_faild;      // 升级失败后显示的内容
    private TextView tv_update_percent;        // 固件升级传输文件的百分比
    private TextView tv_update_detail;         // 升级的状态以及出错等信息提示
    private Button bt_update;                  // 马上升级
    private Button bt_update_success;         // 升级成功后完成

    /**
     * Set true on connect, data and discovery broadcasts and cleared on timeout, disconnect and
     * endBroadcast; here it is only read in a log line.
     */
    private boolean mConnectBlueTooth = false; // 已经和设备连接的标记
    private String mDeviceAddress = "";        // 设备MAC
    private String mDeviceName = "";           // 设备的名字
    private DFUUpdateService mBluetoothLeService; // 蓝牙服务
    /**
     * Guards endBroadcast so the unbind and unregister calls run only once for each bindLeService.
     */
    private boolean mIsBind = false;           // 蓝牙服务以及其他状态的接收器是否已经绑定
    /**
     * Chooses the connect target: true uses mDeviceName with mode 1, false uses mDeviceAddress
     * with mode 0. It also chooses between starting the transfer and reading the version once
     * services are discovered.
     */
    private boolean isUpdatingStatus = false;  // 是否处于升级状态
    /**
     * Blocks the back key and the return button while true. It is set in onCreate and cleared only
     * by a failure result (2) from parseRevDatas.
     */
    private boolean isUpdateing = false;       // 是否处于升级的过程中


    /**
     * These three values are compared with PublicData.updateStep to pick which image or images
     * startUpgrade loads.
     */
    private final int UPDATE_NORDIC = 1;
    private final int UPDATE_FREESCALE = 2;
    private final int UPDATE_NORDIC_FREESCALE = 3;

    /**
     * 和固件升级相关
     */
    private byte binContents[] = null;
    /**
     * Filled by readFile and cleared at its start; startUpgrade wraps the three arrays into
     * UpgradeInfo objects right after each successful read.
     */
    private byte crcCheck[] = null;
    private byte binLength[] = null;

    /**
     * Once true, a timeout or disconnect goes straight to the failure view instead of retrying.
     */
    private boolean isStartUpdate = false;      // 已发现服务并开始升级

    /** 重连次数的控制 */
    private int reConnectCount = 0;

    /**
     * Set when the device reports success (0), so a later failure view shows the success layout
     * instead.
     */
    private boolean isFinishUpdate = false;

    public DfuUpdateFirmware()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_updatefirmware);

        // 初始化UI
        pb_update_progressbar = (ProgressBar)findViewById(R.id.pb_update_progressbar);
        ll_update_success = (LinearLayout)findViewById(R.id.ll_update_success);
        ll_update_faild = (LinearLayout)findViewById(R.id.ll_update_faild);
        tv_update_percent = (TextView)findViewById(R.id.tv_update_percent);
        tv_update_detail = (TextView)findViewById(R.id.tv_update_detail);
        bt_update = (Button)findViewById(R.id.bt_update);
        bt_update_success = (Button)findViewById(R.id.bt_update_success);
        bt_update.setOnClickListener(this);
        bt_update_success.setOnClickListener(this);
        mDeviceAddress = ((String) ConfigHelper.getSharePref(this, "setting",
                "MAC_KEY", ConfigHelper.DATA_STRING));
        mDeviceName = ((String) ConfigHelper.getSharePref(this, "setting",
                        "DEVICE_NAME", ConfigHelper.DATA_STRING));
        mDeviceName = mDeviceName.replace("L", "").replace("#", "");
        // Connecting in update mode always uses this fixed name, so the name read from preferences
        // just above does not reach connect.
        mDeviceName = "DfuTarg";

        isStartUpdate = false;
        reConnectCount = 0;
        isFinishUpdate = false;
        // Back navigation is blocked from the moment the screen opens.
        isUpdateing = true;
        mHttpUtil = new HttpUtil(this);
        Logger.i(TAG, "mDeviceName : " + mDeviceName);

        // Starts the first connection attempt as soon as the views are ready.
        interUpdate();
    }

    private void interUpdate()
    {
        // Shows the indeterminate "connecting" state until discovery or a failure changes the
        // view.
        showUpdateStatus(3);

        // 升级准备工作
        if (null != PublicData.tmpBluetoothLeService)
        {
            PublicData.tmpBluetoothLeService.prepareUpdate();
        }

        // Must be set before bindLeService, because onServiceConnected reads it to choose the name
        // and mode 1.
        isUpdatingStatus = true;
        bindLeService();
    }

    /*********************************************************************************************
     * BUTTON事件
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bt_update:
                // Runs the same prepare and bind sequence as onCreate.
                interUpdate();
                break;
            case R.id.bt_update_success:
                finish();
            default:
                break;
        }
    }


    private void startUpgrade()
    {
        boolean dataPass = false;
        UpgradeInfo nordicUpgradeInfo = null;
        UpgradeInfo freescaleUpgradeInfo = null;
        switch (PublicData.updateStep)
        {
            case UPDATE_NORDIC:
                Logger.i(TAG, "---升级Nordic!!!");
                // 读取文件的数据
                NumberUtils.unZip(DfuUpdateFirmware.this, getFilesDir() + "/" + PublicData.nordicZipName);
                if (readFile("application.bin", "application.dat"))
                {
                    nordicUpgradeInfo = new UpgradeInfo(binLength, crcCheck, binContents);
                    dataPass = true;
                }
                break;
            case UPDATE_FREESCALE:
                Logger.i(TAG, "---升级Freescale!!!");
                if (readFile(PublicData.freescaleBinName, null))
                {
                    freescaleUpgradeInfo = new UpgradeInfo(binLength, crcCheck, binContents);
                    dataPass = true;
                }
                break;
            case UPDATE_NORDIC_FREESCALE:
                // Both images are needed: dataPass becomes true only if the Nordic pair and the
                // Freescale bin all read successfully.
                NumberUtils.unZip(DfuUpdateFirmware.this, getFilesDir() + "/" + PublicData.nordicZipName);
                if (readFile("application.bin", "application.dat"))
                {
                    nordicUpgradeInfo = new UpgradeInfo(binLength, crcCheck, binContents);
                    // readFile allocates new arrays on each call, so this second read does not
                    // overwrite the arrays already wrapped in nordicUpgradeInfo.
                    if (readFile(PublicData.freescaleBinName, null))
                    {
                        freescaleUpgradeInfo = new UpgradeInfo(binLength, crcCheck, binContents);
                        dataPass = true;
                    }
                }
                break;
            // For an unknown step dataPass stays false and nothing is sent, so the screen stays in
            // the connecting state.
            default:
                break;
        }
        if (dataPass)
        {
            // 计算升级的总步骤
            int totals = UpgradeUtils.getInstance().proOrders(nordicUpgradeInfo, freescaleUpgradeInfo, PublicData.updateStep);
            // The progress bar maximum equals the total step count, so the curPackage values
            // passed to curUpgradeProgress map straight onto it.
            pb_update_progressbar.setMax(totals);

            // 升级界面的展示.
            showUpdateStatus(1);
            // 开始进行升级
            UpgradeUtils.getInstance().startUpgrade(this, mBluetoothLeService);
        }
    }

    /**
     * 处理从硬件返回的数据
     *
     * @param bytes
     */
    private void parseRevDatas(byte[] bytes)
    {
        // 把数据交给解析类去解析
        int updateResult = UpgradeUtils.getInstance().parseRevDatas(bytes);
        // 0表示升级成功,2表示升级失败
        Logger.i(TAG, "updateResult : " + updateResult + " isFinishUpdate : " + isFinishUpdate);
        // Any other result means the transfer is still running, so it is ignored. A result of 0
        // keeps back blocked while endUpgrade runs; a result of 2 unblocks back.
        switch (updateResult)
        {
            case 0:
                isUpdateing = true;
                isFinishUpdate = true;
                endUpgrade();
                break;
            case 2:
                isUpdateing = false;
                showUpdateStatus(2);
                break;
            default:
                break;
        }
    }

    /*********************************************************************************************
     * 读取文件内的内容
     *
     * @param binName
     * @param datName
     */
    private boolean readFile(String binName, String datName)
    {
        Logger.i(TAG, "读取文件中,请稍等...!");
        binContents = null;
        crcCheck = null;
        binLength = null;

        // 读取bin文件的内容
        File fBinContent = new File(getFilesDir(), binName);
        if (fBinContent.exists())
        {
            // The 12-byte length header leaves bytes 0 to 7 at zero and stores the file length
            // little-endian in bytes 8 to 11. For example, a length of 0x00012345 becomes 45 23 01
            // 00.
            binLength = new byte[12];
            //文件的长度
            int fileLen = (int) fBinContent.length();
            //将int转成字节数组的四个字节
            for (int j = 0; j < 4; j++)
            {
                binLength[j + 8] = (byte) (fileLen >> (j * 8) & 0xff);
            }

            // 读取Bin文件的内容
            try
            {
                // The buffer is sized to the whole file and filled with a single read call.
                binContents = new byte[(int) (fBinContent.length())];
                FileInputStream fis = new FileInputStream(fBinContent);
                fis.read(binContents);
                fis.close();
            }
            catch (IOException e)
            {
                Logger.e(e);
            }
        }
        if (datName != null)
        {
            // 读取CRC内容
            File fDatContent = new File(getFilesDir(), datName);
            if (fDatContent.exists())
            {
                try
                {
                    // When a .dat name is given, its whole contents become crcCheck unchanged.
                    FileInputStream fis = new FileInputStream(fDatContent);
                    crcCheck = new byte[(int) fDatContent.length()];
                    fis.read(crcCheck);
                    fis.close();
                }
                catch (IOException e)
                {
                    Logger.e(e);
                }
            }
        }
        else
        {
            // 生成CRC
            crcCheck = new byte[14];
            byte[] crcBytes = NumberUtils.crc16(binContents);
            crcCheck[crcCheck.length - 2] = crcBytes[0];
            crcCheck[crcCheck.length - 1] = crcBytes[1];
        }

        // 判断数据是否完整
        if (binContents == null || binLength == null || crcCheck == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private void bindLeService()
    {
        Logger.i(TAG, "准备连接........");

        // The flag is set before binding so that endBroadcast can undo both the binding and the
        // receiver registration.
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, DFUUpdateService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // The receiver listens only for the actions in the service's filter and is unregistered in
        // endBroadcast.
        IntentFilter intentFilter = DFUUpdateService.makeGattUpdateIntentFilter();
        registerReceiver(mGattUpdateReceiver, intentFilter);
    }

    /*********************************************************************************************
     * 结束所有的服务
     */
    private void endBroadcast()
    {
        Logger.i(TAG, "DFUUpdateService 服务关闭,mIsBind : " + mIsBind);
        mConnectBlueTooth = false;
        // A repeated call does nothing, for example onDestroy after endUpgrade has already torn
        // down. After a rebind, the flag is true again and onDestroy releases that binding.
        if (mIsBind)
        {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null)
            {
                // The service is disconnected and closed before the reference is dropped;
                // onServiceDisconnected is not relied on to clear it.
                mBluetoothLeService.disconnect();
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // This releases the service binding and the receiver when the screen goes away.
        endBroadcast();
    }

    /**
     * 升级界面的展示
     *
     * @param type
     */
    private void showUpdateStatus(int type)
    {
        /** 默认就先全部隐藏掉 */
        pb_update_progressbar.setVisibility(View.GONE);
        // Each state starts from everything hidden and then shows only its own views.
        ll_update_success.setVisibility(View.GONE);
        ll_update_faild.setVisibility(View.GONE);
        tv_update_percent.setVisibility(View.GONE);
        tv_update_detail.setVisibility(View.GONE);
        bt_update.setVisibility(View.GONE);
        bt_update_success.setVisibility(View.GONE);

        switch (type)
        {
            case 0: // 升级成功以后
                // RESULT_OK is returned to the calling screen only when the success view is shown.
                setResult(RESULT_OK);
                ll_update_success.setVisibility(View.VISIBLE);
                bt_update_success.setVisibility(View.VISIBLE);

                // 保存版本号
                final String version = (String) ConfigHelper.getSharePref(this, "setting",
                        "SERVER_VERSION", ConfigHelper.DATA_STRING);
                Logger.i(TAG, "version : " + version);

                try
                {
                    // 字符串按.来拆开
                    int majorVer = Integer.parseInt(version.split("\\.")[0]);
                    int minorVer = Integer.parseInt(version.split("\\.")[1]);
                    ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", majorVer);
                    ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MINOR_ITEM", minorVer);
                }
                catch (Exception e)
                {
                    Logger.i(TAG, "解析版本号有问题...!!!");
                }
                // The upload runs off the main thread and reads the stored numbers, so it sends
                // whatever version the preferences hold at that point.
                new Thread(UploadFwVerRunnable).start();
                break;
            case 1: // 升级过程中
                pb_update_progressbar.setVisibility(View.VISIBLE);
                tv_update_percent.setVisibility(View.VISIBLE);
                tv_update_detail.setVisibility(View.VISIBLE);
                break;
            case 2: // 升级失败
                // If the device has already reported success, the failure path shows the success
                // layout instead.
                if(!isFinishUpdate)
                {
                    ll_update_faild.setVisibility(View.VISIBLE);
                    bt_update_success.setVisibility(View.VISIBLE);
                }
                else
                {
                    ll_update_success.setVisibility(View.VISIBLE);
                    bt_update_success.setVisibility(View.VISIBLE);
                }

                break;
            case 3: // 准备连接
            case 4: // 开始连接
                pb_update_progressbar.setVisibility(View.VISIBLE);
                tv_update_detail.setVisibility(View.VISIBLE);
                // While connecting, the bar spins with no progress; curUpgradeProgress switches it
                // back to determinate.
                pb_update_progressbar.setIndeterminate(true);
                bt_update.setVisibility(View.GONE);
                if (type == 3)
                {
                    tv_update_detail.setText(R.string.dfu_status_connecting);
                }
                else if (type == 4)
                {
                    tv_update_detail.setText(R.string.dfu_status_starting);
                }
                else if (type == 5)
                {
                    pb_update_progressbar.setVisibility(View.VISIBLE);
                    tv_update_detail.setText(R.string.dfu_status_disconnecting);
                }
                break;
            case 5://断开连接...
                // Shown when a transfer reaches 100%: the percent text is hidden and the bar spins
                // until the device result arrives.
                pb_update_progressbar.setVisibility(View.VISIBLE);
                tv_update_detail.setVisibility(View.VISIBLE);
                pb_update_progressbar.setIndeterminate(true);
                bt_update.setVisibility(View.GONE);
                tv_update_detail.setText(R.string.dfu_status_disconnecting);
                break;
            default:
                break;
        }
    }

    /**
     * 点击了<--返回键,不在升级过程中才返回
     *
     * @param v
     */
    public void btn_return_clicked(View v)
    {
        // This is the same guard as onBackPressed: leaving is allowed only after a failure result
        // has cleared isUpdateing.
        if (!isUpdateing)
        {
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        if (!isUpdateing)
        {
            super.onBackPressed();
        }
    }


    /*
 *****************************************************************************************
 * BROADCAST RECEIVER
 *****************************************************************************************
 */
    /**
     * 蓝牙BroadcastReceiver
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Logger.i(TAG, "----------------------蓝牙消息 : " + action + "----------------------");
            if ("cn.selnorex.pedometer.ACTION_GATT_CONNECTED".equals(action))
            {
                mConnectBlueTooth = true;
            }
            else if ("cn.selnorex.pedometer.ACTION_GATT_TIMEOUT".equals(action))
            {
                mConnectBlueTooth = false;
                if (!isStartUpdate)
                {
                    // Pre-incrementing gives up to nine reconnects before the failure view. The
                    // counter is never reset after onCreate, so attempts after a rebind count
                    // toward the same limit.
                    if (++reConnectCount < 10)
                    {
                        mBluetoothLeService.connect((isUpdatingStatus?mDeviceName:mDeviceAddress),(isUpdatingStatus?1:0));
                    }
                    else
                    {
                        showUpdateStatus(2);
                    }
                }
                else
                {
                    showUpdateStatus(2);
                }
            }
            else if ("cn.selnorex.pedometer.ACTION_GATT_DISCONNECTED".equals(action))
            {
                mConnectBlueTooth = false;
                if (!isStartUpdate)
                {
                    if (++reConnectCount < 10)
                    {
                        mBluetoothLeService.connect((isUpdatingStatus?mDeviceName:mDeviceAddress),(isUpdatingStatus?1:0));
                    }
                    else
                    {
                        showUpdateStatus(2);
                    }
                }
                else
                {
                    showUpdateStatus(2);
                }
            }
            else if ("cn.selnorex.pedometer.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                Logger.d(TAG, "发现蓝牙," + (mConnectBlueTooth ? "可以发送数据了!!!" : "还没有连接,还不可以发送数据!!!"));
                mConnectBlueTooth = true;
                // This static flag on DFUUpdateService is set on every discovery.
                DFUUpdateService.SendTimeOut = true;
                // From here on, link loss is no longer retried.
                isStartUpdate = true;

                // After endUpgrade() rebinds with isUpdatingStatus false, discovery only queries
                // the Freescale version and shows the success view; the image is not sent again.
                if(!isUpdatingStatus)
                {
                    mBluetoothLeService.getFreescaleVersion();
                    showUpdateStatus(0);
                }
                else
                {
                    // Loads the images and begins streaming; if the files don't read, nothing is
                    // sent.
                    startUpgrade();
                }

            }
            else if ("cn.selnorex.pedometer.ACTION_DATA_AVAILABLE".equals(action))
            {
                mConnectBlueTooth = true;
                // Each notification from the device is passed to UpgradeUtils, which returns the
                // result code.
                final byte[] bytes = intent.getByteArrayExtra("cn.selnorex.pedometer.EXTRA_DATA");
                parseRevDatas(bytes);
            }
            else if("cn.selnorex.pedometer.ACTION_GATT_ONCHARACTERISTICWRITE".equals(action))
            {
                if(isUpdatingStatus)
                {
                    // During an update, each completed characteristic write also advances the
                    // parser, with null standing for no reply bytes.
                    parseRevDatas(null);
                }
            }
        }
    };

    /**
     * 服务连接状态
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            Logger.i(TAG, "BluetoothLeService服务开启成功...,准备连接...");
            Logger.i(TAG, "mac:" + mDeviceAddress + "...isUpdatingStatus:" + isUpdatingStatus + "...devName:" + mDeviceName);
            // The binder is cast to DFUUpdateService.LocalBinder to get the service instance, and
            // connect is called right away using the current isUpdatingStatus.
            mBluetoothLeService = ((DFUUpdateService.LocalBinder) service).getService();
            mBluetoothLeService.connect((isUpdatingStatus?mDeviceName:mDeviceAddress),(isUpdatingStatus?1:0));
        }

        public void onServiceDisconnected(ComponentName componentName)
        {
            Logger.i(TAG, "BluetoothLeService服务开启失败...");
            // Clearing the reference makes endBroadcast skip disconnect and close.
            mBluetoothLeService = null;
        }
    };

    /**
     * 实现接口
     */
    @Override
    public void curUpgradeProgress(int totalPackage, int curPackage)
    {
        Logger.i(TAG, "---------------totoalPackage:" + totalPackage + " curPackage : " + curPackage);
        pb_update_progressbar.setVisibility(View.VISIBLE);
        pb_update_progressbar.setIndeterminate(false);
        pb_update_progressbar.setProgress(curPackage);
        tv_update_detail.setText(R.string.dfu_update_detail);
        // The percentage uses integer division, so 57 of 200 packages shows 28%, and only the
        // exact last package reaches 100. totalPackage must be non-zero.
        int per = curPackage * 100 / totalPackage;
        tv_update_percent.setText(per + "%");
        // At 100% the percent text is hidden and the spinner state is shown. Otherwise the
        // progress views are shown again, and since showUpdateStatus(1) leaves the indeterminate
        // setting alone, the bar stays determinate.
        if(per == 100)
        {
            showUpdateStatus(5);
        }
        else
        {
            showUpdateStatus(1);
        }
    }

    /**
     * 升级完成,成功或是失败
     */
    public void endUpgrade()
    {
        // Any step other than Nordic-only (1) drops the DFU link, then 3000 ms later, without
        // holding the main thread, rebinds using the stored MAC (unless the screen is gone).
        if (PublicData.updateStep != UPDATE_NORDIC)
        {
            // The receiver is unregistered here, so no broadcasts are handled during the 3000 ms
            // gap.
            endBroadcast();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isFinishing())
                        return;
                    // With this cleared, onServiceConnected connects by MAC in mode 0, and
                    // discovery then takes the version-reading branch.
                    isUpdatingStatus = false;
                    bindLeService();
                }
            }, 3000);
        } else {
            // Nordic-only updates go straight to the success view without reconnecting.
            showUpdateStatus(0);
        }
    }

    @Override
    public void theNewVersion(String nordicVersion, String freescaleVersion)
    {

    }

    @Override
    public void messageCode(int code)
    {

    }



    private HttpUtil mHttpUtil = null;
    /**
     * This runs on a worker thread started from the success view. It posts watchId and
     * firmwareVersion, such as "firmwareVersion=2.15", to the server.uploadFwVer URL read from the
     * raw server properties file.
     */
    Runnable UploadFwVerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
			/*更新固件上传*/
            Logger.d(TAG, "---UploadFwVerRunnable---");
            String watchId = (String) ConfigHelper.getSharePref(DfuUpdateFirmware.this, "setting",
                    PublicData.CURRENT_BIND_ID_ITEM, ConfigHelper.DATA_STRING);
            // These numbers are the ones showUpdateStatus(0) saved just before starting this
            // thread.
            int majorVer = (Integer) ConfigHelper.getSharePref(
                    DfuUpdateFirmware.this, "setting", "CURRENT_VER_MAJOR_ITEM", ConfigHelper.DATA_INT);
            int minorVer = (Integer) ConfigHelper.getSharePref(
                    DfuUpdateFirmware.this, "setting", "CURRENT_VER_MINOR_ITEM", ConfigHelper.DATA_INT);
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(DfuUpdateFirmware.this, R.raw.server);
            String url = pu.getPropsObj().getProperty("server.uploadFwVer", "127.0.0.1");
            Logger.d(TAG, "请求地址：" + url);
            String method = "post";
            String params = "watchId=" + watchId + "&firmwareVersion=" + majorVer + "." + minorVer;
            Logger.d(TAG, "upload firmWare Ver params: " + params);
            // It uses mHttpUtil, which was created in onCreate, so the runnable must not be
            // started before onCreate.
            int status = mHttpUtil.httpReq(method, url, params);
            String resdata = mHttpUtil.httpResponseResult;
            // The response is checked against the expected code "100", and the result is only
            // logged; the switch has no cases that act on it.
            int res = (new HttpResDataService(getApplicationContext()))
                    .commonParse(status, resdata,
                            "100");
            Logger.i(TAG, "------------->>>:" + res);
            switch (res)
            {
                default:
                    break;
            }
        }
    };
}
