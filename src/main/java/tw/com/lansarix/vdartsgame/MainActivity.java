/*
 * Connects a Unity game to dart boards over Bluetooth. Callers use the public methods: BLE_Start,
 * BLE_Getdata, BLE_SendData, the Com_* group, and the classic initBT/connectBT/sendBT/recvBT set.
 * VBLEController events, along with the start and stop requests, arrive as messages on m_Handler,
 * and onHandleMsg turns them into scanning, device choice and connection. After a board connects,
 * worker threads started through SingleThread run a key handshake (thread_match), a watchdog that
 * restarts scanning (thread_daemon), serial and first-used-date queries, and an optional second
 * link to a COM device (thread_business). Board bytes are only buffered by the handler and are
 * decoded into two-character codes when BLE_Getdata is polled, so serial and date capture also
 * depends on that polling. The class also picks, crops and saves a profile picture and shares a
 * screenshot.
 */
package tw.com.lansarix.vdartsgame;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import tw.com.lansarix.vdartsgame_android_plugin.BitmapCompress;
import tw.com.lansarix.vdartsgame_android_plugin.LansarixBuffer;
import tw.com.lansarix.vdartsgame_android_plugin.VBLEController;
import tw.com.lansarix.vdartsgame_android_plugin.vBlueToothDev;

/**
 * As a UnityPlayerActivity subclass, its public methods are the interface offered to callers
 * outside this class; most state sits in fields shared by the main thread and the worker threads.
 */
public class MainActivity extends UnityPlayerActivity {

    /**
     * Operation codes passed to SingleThread and dispatched by onThreadOperation; THREAD_SERIAL
     * and THREAD_DATE double as m_recvtype values that tell datarecv which reply it is collecting.
     */
    private static final int THREAD_MATCH = 9526; // match vdarts

    private static final int THREAD_RECV = 9527;
    private static final int THREAD_SERIAL = 9528; // recv serial
    private static final int THREAD_MAC = 9529;
    private static final int THREAD_COMMIT = 9530;
    private static final int THREAD_CMD = 9531;
    private static final int THREAD_DATE = 9532; // recv first used date
    private static final int THREAD_DAEMON = 9533;
    private static final int THREAD_BUSINESS = 9534;

    /**
     * Handshake stages kept in m_matchstu and m_businessmatchstu: START sends the greeting and
     * waits for an answer, KEY sends the session key, and MATCHED enables BLE_SendData and the COM
     * data relay.
     */
    private static final int STU_NONE = 0x0400;
    private static final int STU_MATCH_START = 0x0401;
    private static final int STU_MATCH_KEY = 0x0402;
    private static final int STU_MATCHED = 0x0403;

    /**
     * initState records whether mReceiver is registered, so initBT and onDestroy only unregister a
     * live registration.
     */
    private static  boolean initState = false;
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static BluetoothSocket mBluetoothSocket = null;
    private static OutputStream mOutputStream = null;
    private static InputStream mInputStream = null;
    private static Thread connectThread;
    /**
     * bluetoothState becomes true only after an RFCOMM socket connects; a read or write
     * IOException, disconnectBT or an ACL disconnect broadcast clears it. paringState and
     * connectingState stop connectBT from starting another attempt while bonding or connecting is
     * under way.
     */
    private static boolean bluetoothState = false;
    private static boolean connectingState = false;
    private static boolean paringState = false;

    /**
     * Device kinds stored in m_devtype; they decide how MSG_BLE_RECV buffers data, how BLE_Getdata
     * decodes it, which send path is used and which connect mode is passed to the controller.
     */
    private final static int DEV_VDARTS = 10086;
    private final static int DEV_GB = 10087;
    private final static int DEV_DL200S = 10088;
    private final static int DEV_VDARTSBLE = 10089;

    /**
     * s_logDebug is 0 until the first AddLog call, then 1 if log.txt existed in external storage
     * (Logcat output on) or 2 if not; curLog numbers every call.
     */
    private static int s_logDebug = 0;
    private static volatile int curLog = 0 ;
    private static MainActivity m_context = null ;
    private static volatile LinkedList<String> m_Log = null;

    private boolean m_businessflag = false;

    /**
     * Service UUID used by both RFCOMM connect paths, the bonded-device loop in ConnectThread and
     * the BOND_BONDED branch of the receiver.
     */
    private static UUID mBluetoothUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Request codes for the image picker and the cropper; onActivityResult tells them apart from
     * VBLEController.REQUEST_ENABLE_BT.
     */
    private static final int IMAGE_SELECT = 10086;
    private static final int IMAGE_CROP = 10087;

    private volatile int logTxtID = 0;
    /**
     * daemon_loop above zero means a watchdog loop is running, and BLE_Stop sets it to 0 to end
     * that loop; scanCounter and pairCounter count connect attempts and handshake rounds for
     * BLE_StateString.
     */
    private volatile int daemon_loop = 0;
    private int scanCounter = 0;
    private int pairCounter = 0;

    /**
     * Lets SetBussinessFlag start at most one business thread; thread_business sets it back to 0
     * as it returns.
     */
    private volatile int m_bussinessthreadcounter = 0 ;
    private int m_businessStu = 0;
    private int m_businessScanCounter = 0;
    private int m_businessPairCounter = 0;
    private String m_businessSerial = "";
    private String m_businessMac = "";

    /**
     * m_userpicstu is 0 when idle or after a failure, 1 while the picker or cropper is open, and 2
     * once logo.jpg has been written.
     */
    private int m_userpicstu = 0 ;
    private Bitmap m_userBitmap;
    private BitmapCompress m_bmpcps;
    private int m_recvtype = 0 ;

    /**
     * Number of reply bytes stored so far in m_dataBuff for the reply named by m_recvtype.
     */
    private int m_dataCounter = 0;

    /**
     * Non-zero while thread_match runs; onThreadOperation refuses a second match thread, and
     * clearing it also ends the handshake loop.
     */
    private volatile int m_isMatching = 0;

    private volatile VBLEController m_blectrl;
    private int m_devtype = DEV_VDARTS;

    /**
     * 0 idle, 1 scan started, 2 board ready; the name, MAC, serial and date getters return empty
     * strings unless it is 2.
     */
    private volatile int m_blestate = 0;

    /**
     * Grace period in milliseconds that event handlers hand to thread_daemon; the daemon applies
     * it once and then sets it back to 0.
     */
    private volatile int m_bleRelay = 0;
    private volatile boolean m_isconnected;
    private String stateString = "";
    private String bleDeviceName = "VDartsH2";
    private String m_businessState = "CB1_SCAN";
    private String bluetoothMac = null;
    private String mDeviceName = "VDartsH2";
    private String m_UserToken = "" ;
    /**
     * m_DevPerferred counts only when longer than 5 characters and m_ComPerferred only when longer
     * than 3; when none is set, the scan-stop handler fills m_ComPerferred with the strongest COM
     * device.
     */
    private String m_DevPerferred = "";
    private String m_ComPerferred = "";
    private boolean m_iscompatible = false;
    private String m_devname;

    private String m_Serial = "";
    private String m_FirstUsedDate = "";

    /**
     * Session key, drawn anew on each MSG_BLE_START from the idle state; it is sent with its
     * complement during the handshake and XORed with received byte pairs in BLE_Getdata and
     * thread_business.
     */
    private byte m_key;
    /**
     * m_recvbuff holds raw DEV_VDARTS board bytes for thread_match and BLE_Getdata and also takes
     * relayed COM pairs; m_businessrecvbuff holds COM device bytes for thread_business.
     */
    private LansarixBuffer m_businessrecvbuff = new LansarixBuffer(1024);
    private LansarixBuffer m_sendbuff = new LansarixBuffer(1024);
    private LansarixBuffer m_recvbuff = new LansarixBuffer(1024);

    /**
     * Assembly buffer for the 4-byte serial and 6-byte date replies; datarecv swaps in an array of
     * the right size whenever m_dataCounter is 0.
     */
    private byte[] m_dataBuff = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * COM-side serial assembly: m_com_datatype is THREAD_SERIAL while bytes are still expected,
     * and m_comserialcounter indexes m_comsetialbuffer.
     */
    private byte[] m_comsetialbuffer;
    private int m_com_datatype;
    private int m_comserialcounter;

    /**
     * m_businessconstu is the COM link state seen on the previous business loop pass, used to
     * detect the change into CONNECTED.
     */
    private volatile int m_matchstu;
    private boolean m_businessismatching;
    private int m_businessmatchstu;
    private int m_businessconstu;

    /**
     * Scan results, filled by MSG_BLE_FOUND and read at MSG_BLE_SCANSTOP; every access in this
     * class holds the list's lock.
     */
    private ArrayList<vBlueToothDev> m_devlist = new ArrayList<vBlueToothDev>();
    /**
     * Text frames from DEV_VDARTSBLE and DEV_GB boards, appended at the tail by onHandleMsg and
     * taken from the head by BLE_Getdata.
     */
    private LinkedList<String> m_strbuff = new LinkedList<String>();
    /**
     * Created by the no-argument Handler constructor while the activity is being constructed, so
     * its messages run on the main thread's looper.
     */
    private volatile Handler m_Handler = new VDartsHandler();
    private BroadcastReceiver mReceiver = new VDartsBroadcastReceiver();

    /**
     * Forwards every message to onHandleMsg, so event handling and BLE_Start/BLE_Stop requests are
     * processed one at a time in posting order.
     */
    class VDartsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            onHandleMsg(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_context = this;

        MainActivity.AddLog("## android plugin ver 2018-12-07 16:17");

        // From API 23, BLE scanning depends on location access, so the code asks for coarse
        // location. When location mode is off it shows a toast and opens the location settings
        // three seconds later.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                this.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},1);
            }

            // A failure to read LOCATION_MODE is swallowed, so startup continues without the
            // prompt.
            try {
                int loc = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (loc == Settings.Secure.LOCATION_MODE_OFF) {
                    Toast.makeText(this, "Please enable Location Service !", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    m_Handler.postDelayed(() -> this.startActivity(i), 3000);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters only a registration that initBT made; if unregistering throws, the error is
        // logged and initState stays true.
        if( true == initState ) {
            try {
                unregisterReceiver(mReceiver);
                initState = false;
            } catch (Exception e) {
                AddLog("## " + e.toString());
            }
        }
        super.onDestroy();
    }

    /**
     * Writes to Logcat only if log.txt existed at the first call. The choice is cached in
     * s_logDebug, so creating the file later has no effect until the process restarts. Every
     * exception is swallowed, so logging never throws to callers.
     */
    static public void AddLog(String logz )
    {
        try
        {
            if( s_logDebug == 0 )
            {
                File file = new File(Environment.getExternalStorageDirectory(), "log.txt");
                if( file.exists() )
                    s_logDebug = 1 ;
                else
                    s_logDebug = 2 ;
            }

            MainActivity.curLog ++ ;
            if( s_logDebug == 1 ) {
                Log.d("## my_app_log", Integer.toString(MainActivity.curLog) + " : " + logz);
            }

            if( m_Log != null )
            {

                // Keeps at most 24 entries with the newest first: each call adds at the head and
                // removes one from the tail once the size passes 24; a null message is counted but
                // not stored.
                int max = 24 ;
                synchronized (m_Log)
                {
                    if( logz != null )
                    {
                        m_Log.addFirst(logz) ;
                    }

                    if( m_Log.size() > max )
                    {
                        m_Log.removeLast();
                    }
                }

            }

        }catch (Exception e ) {
            e.toString();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The controller is created once and m_Handler is registered as its event sink;
            // onHandleMsg makes the same check, so whichever runs first creates it.
            if (m_blectrl == null) {
                m_blectrl = new VBLEController(this);
                m_blectrl.AddBtMsgHandler(m_Handler);
            }

            // Asks the user to turn Bluetooth on; onActivityResult only logs the answer, so
            // nothing retries if the user declines.
            if (!m_blectrl.isBluetoothEnabled()) {
                // Bluetooth 未啟用
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, VBLEController.REQUEST_ENABLE_BT);
            }

            // Refreshes the controller's context on every resume.
            m_blectrl.m_context = this ;
        }catch (Exception e )
        {
            AddLog("## " + e.toString() );
        }
    }

    /**
     * bluetoothMac is set by the classic RFCOMM paths and by MSG_BLE_CONNECTED for VDarts boards,
     * so this reports whichever connected last; returns an empty string rather than null.
     */
    public String getMac()
    {
        if( bluetoothMac !=null ) {
             return bluetoothMac;
        } else {
            return "";
        }
    }

    /**
     * Calling it again first unregisters the earlier registration, so the receiver is never
     * registered twice. It also replaces connectThread with a fresh, unstarted ConnectThread.
     */
    public void initBT() {

        if( true == initState ) {
            unregisterReceiver(mReceiver);
        }

        initState = true;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectThread = new ConnectThread();

        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(mReceiver, intent);

    }

    public void nameBT( String name ) {
        mDeviceName = name;
    }

    public boolean stateBT() {
        return bluetoothState;
    }

    /**
     * Starts connectThread only when not connected, not discovering, not already running, and with
     * no pairing or connect under way. A Thread object can start only once, so ConnectThread
     * replaces itself with a new instance before it finishes.
     */
    public void connectBT() {
        if (false == bluetoothState) {
            if (mBluetoothAdapter != null) {
                if (false == mBluetoothAdapter.isDiscovering()) {
                    if (connectThread != null) {
                        if (!connectThread.isAlive()) {
                            if (!paringState && !connectingState) {
                                connectThread.start();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the socket and then both streams; bluetoothState ends false even when a close throws.
     */
    public void disconnectBT() {
        if (bluetoothState) {
            try {
                mBluetoothSocket.close();
                if (mOutputStream != null) {
                    mOutputStream.close();
                }

                if (mInputStream != null) {
                    mInputStream.close();
                }

                bluetoothState = false;
            } catch (IOException e) {
                bluetoothState = false;
            }
        }
    }

    /**
     * getBytes uses the platform default charset, so non-ASCII text may take more than one byte
     * per character.
     */
    public void sendBT(String tmpString) {
        sendBT(tmpString.getBytes());
    }

    /**
     * A write or flush failure marks the link down instead of throwing; callers learn of it only
     * through stateBT.
     */
    public void sendBT(byte[] tmpString) {
        if (bluetoothState) {
            try {
                mOutputStream.write(tmpString);
                mOutputStream.flush();
            } catch (IOException e) {
                bluetoothState = false;
            }
        }
    }

    /**
     * Drains only bytes that are already available, in 128-byte chunks, and returns an empty
     * string when nothing is waiting. ISO-8859-1 maps each byte to exactly one char from 0 to 255,
     * so binary data survives; for example, byte 0xC8 becomes U+00C8. Disconnection or an
     * IOException gives an empty string, and the IOException also marks the link down.
     */
    public String recvBT() {
        String reString = "";
        if (false == bluetoothState) {
            reString = "";
        } else {
            try {
                while (mInputStream.available() > 0) {
                    byte[] tmpByte = new byte[128];
                    int count = mInputStream.read(tmpByte);
                    reString = reString
                            .concat(new String(tmpByte, 0, count, "ISO-8859-1"));
                }
            } catch (IOException e) {
                reString = "";
                bluetoothState = false;
            }
        }

        return reString;
    }

    /**
     * Writes the JPEG bytes to 2.jpg in the app's files directory and offers it through a share
     * chooser; a write failure is only logged and the chooser still opens.
     */
    public void setShareData(byte[] jpgdata) {
        try {
            FileOutputStream fs = openFileOutput("2.jpg", Context.MODE_WORLD_READABLE);
            fs.write(jpgdata, 0, jpgdata.length);
            fs.close();

        } catch (Exception e) {
            Log.e("[copy file]", "copy file fail");
            e.printStackTrace();
        }

        Uri screenshoturi = Uri.fromFile(new File(getFilesDir(), "2.jpg"));

        Intent ShareIntent = new Intent(Intent.ACTION_SEND);
        ShareIntent.putExtra(Intent.EXTRA_STREAM, screenshoturi);
        ShareIntent.setType("image/jpeg");
        startActivity(Intent.createChooser(ShareIntent, "Share ScreenShot"));
    }

    public void setUserToken( String token ) {
        m_UserToken = token ;
        Log.e("set user token", "token updated" );

    }

    /**
     * Lets the caller poll the outcome of setUserPic: 1 while pending, 2 on success, 0 otherwise.
     */
    public int getUserPicStu() {
        Log.e("getuserpicstu", String.valueOf( m_userpicstu ));
        return m_userpicstu ;
    }

    public void ShowAndroidLog( String logstr ) {
        Log.e("[Android Log]", logstr );
    }

    /**
     * The internal files directory, where logo.jpg and 2.jpg are written.
     */
    public String GetUserFilePath() {
        String reValue;
        reValue = getFilesDir().toString();

        return reValue ;
    }

    /**
     * Marks the picture flow as pending before launching the picker; every exit path through
     * onActivityResult sets the final status.
     */
    public void setUserPic() {
        m_userpicstu = 1;

        selectimg();
    }

    private void selectimg() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, IMAGE_SELECT);
    }

    /**
     * Sends the picked image to the crop action; return-data asks the cropper to return the bitmap
     * in the result extra "data", which onActivityResult reads. If no activity handles the action,
     * startActivityForResult throws, and the caller's catch resets m_userpicstu to 0.
     */
    private void ShowImageCrop( Uri uri ) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是寬高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪圖片寬高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, IMAGE_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if( requestCode == IMAGE_SELECT && resultCode == RESULT_OK && data != null ) {
            try {
                Uri selectedImage = data.getData();
                ShowImageCrop( selectedImage );
            } catch (Exception e) {
                e.printStackTrace();
                m_userpicstu = 0;
            }
        } else if(requestCode == IMAGE_CROP && resultCode == RESULT_OK && data != null ) {
            // The cropped bitmap arrives in the "data" extra; a missing bitmap counts as failure.
            Bitmap tbitmap = data.getParcelableExtra("data");

            if( null != tbitmap ) {
                Log.e("crop image", getFilesDir() + "/logo.jpg" + " " + String.valueOf( tbitmap.getHeight() ) );
                if( m_bmpcps == null ) {
                    m_bmpcps = new BitmapCompress();
                }

                // CpsBitmap returning 1 means logo.jpg was written; any other value leaves the
                // status at 0.
                if( 1 == m_bmpcps.CpsBitmap(tbitmap, getFilesDir() + "/logo.jpg") ) {
                    m_userpicstu = 2;
                } else {
                    m_userpicstu = 0 ;
                }

            } else {
                m_userpicstu = 0 ;
            }
        } else if( (requestCode == IMAGE_CROP || requestCode == IMAGE_SELECT) && resultCode == RESULT_CANCELED ) {
            m_userpicstu = 0 ;
        } else if (requestCode == VBLEController.REQUEST_ENABLE_BT) {
            Log.e("REQUEST_ENABLE_BT", String.valueOf( resultCode ) );
        } else {
            m_userpicstu = 0 ;
        }
    }

    /**
     * Runs on a SingleThread. For THREAD_MATCH, m_isMatching is checked and set under the
     * activity's lock, so two racing requests cannot both start a handshake. The flag is cleared
     * once thread_match returns, and thread_match catches every exception itself, so the clear
     * always runs.
     */
    private void onThreadOperation(int type, String params)
    {
        if (type == THREAD_MATCH)
        {
            synchronized (this)
            {
                if (0 != m_isMatching)
                {
                    MainActivity.AddLog("## thread_match m_isMatching ");
                    return;
                }
                m_isMatching = 1;
            }

            thread_match();

            m_isMatching = 0;
        }
        else if (type == THREAD_MAC || type == THREAD_SERIAL || type == THREAD_DATE)
        {
            thread_getDatas(type);
        }
        else if (type == THREAD_DAEMON)
        {
            thread_daemon();
        }
        else if (type == THREAD_BUSINESS)
        {
            thread_business();
        }
    }

    /**
     * Each request gets its own new thread; only the guards inside match, daemon and business stop
     * duplicates.
     */
    private void setSingleThreadOperation(final int type, final String params)
    {
        SingleThread tThread = new SingleThread(type, params);
        tThread.start();
    }

    /**
     * Runs on the main thread for controller events and for the start and stop requests posted by
     * sendsimplemsg; any exception is logged and that message is dropped.
     */
    protected void onHandleMsg(Message msg) {

        try {
            if (m_blectrl == null) {
                m_blectrl = new VBLEController(this);
                m_blectrl.AddBtMsgHandler(m_Handler);
            }

            if (msg.what == VBLEController.MSG_BLE_START) {
                AddLog("##  MSG_BLE_START ");

                // Only an idle controller (state 0) clears the device list, restarts the scan and
                // draws a new key. The daemon is requested on every START, and thread_daemon
                // returns at once while one is already looping.
                if (0 == m_blestate) {
                    stateString = "";

                    if (m_blectrl.isBLEscanning()) {
                        m_blectrl.btsearch_stop();
                    }

                    synchronized (m_devlist) {
                        m_devlist.clear();
                    }

                    m_blectrl.btsearch_start();

                    m_blestate = 1;

                    // nextInt(126) yields 0 to 125 and 0 is raised to 1, so tkey is 1 to 125. The
                    // key is its complement: tkey 5 gives ~5 = -6, masked to 250, stored as byte
                    // 0xFA, and the handshake sends {0xFA, 0x05}. The key therefore always falls
                    // between 130 and 254 and is never 0.
                    int tkey = (new Random()).nextInt(126);
                    if (tkey == 0)
                        tkey = 1;
                    m_key = (byte) (~tkey & 0xff);

                    Log.e("key", String.valueOf( m_key ) );
                }

                setSingleThreadOperation(THREAD_DAEMON, "");
            }
            else if (msg.what == VBLEController.MSG_BLE_STOP) {
                // Disconnects and returns to idle; the daemon keeps running unless BLE_Stop has
                // cleared daemon_loop.
                AddLog("##  MSG_BLE_STOP ");
                m_blectrl.disconnect();
                m_blestate = 0;
            }
            else if (msg.what == VBLEController.MSG_BLE_CONNECTED) {
                // Gives the watchdog 4000 ms of grace. A DEV_VDARTS board stays in state 1 until
                // thread_match finishes the handshake. DEV_GB is marked matched and ready at once.
                // DEV_VDARTSBLE is also marked ready before thread_match sends its single frame.
                m_bleRelay = 4000;
                AddLog("##  MSG_BLE_CONNECTED ");
                m_isconnected = true;

                if( m_devtype == DEV_VDARTS ) {
                    bleDeviceName = "VDartsH2";
                    bluetoothMac = msg.getData().getString("DATA");
                    setSingleThreadOperation(THREAD_MATCH, "");
                } else if( m_devtype == DEV_GB ) {
                    bleDeviceName = "GranBoard";
                    m_matchstu = STU_MATCHED ;
                    m_blestate = 2;
                    stateString = "";
                    scanCounter = 0;
                    pairCounter = 0;
                    // Drops any text frames left over from an earlier connection so BLE_Getdata
                    // does not return them.
                    buff_clear();
                } else if( m_devtype == DEV_VDARTSBLE ) {
                    bleDeviceName = "VDartsH2";
                    bluetoothMac = msg.getData().getString("DATA");
                    m_matchstu = STU_MATCHED ;
                    m_blestate = 2;
                    stateString = "";
                    scanCounter = 0;
                    pairCounter = 0;
                    buff_clear();
                    setSingleThreadOperation(THREAD_MATCH, "");
                }
            }
            else if (msg.what == VBLEController.MSG_BLE_DISCONNECTED) {
                AddLog("##  MSG_BLE_DISCONNECTED ");
                // Gives the watchdog 1000 ms of grace and returns to state 0 so the next START
                // rescans. It also drops the COM link, because thread_business only connects one
                // while a board is connected and matched.
                m_bleRelay = 1000;
                m_isconnected = false;
                m_blestate = 0;
                if( m_blectrl.com_getconnectstu() != VBLEController.STATE_DISCONNECTED ) {
                    m_blectrl.com_disconnect();
                }
            }
            else if (msg.what == VBLEController.MSG_BLE_SCANSTOP) {

                AddLog("##  MSG_BLE_SCANSTOP ");

                String taddr = "" ;
                // -199 is below the range of Bluetooth RSSI readings, so the first candidate of
                // each kind wins its first comparison.
                int trssi = -199 ;
                String com_addr = "" ;
                int com_rssi = -199 ;

                synchronized (m_devlist) {
                    for(int i=0; i< m_devlist.size(); i++ ) {
                        vBlueToothDev tbtdev = m_devlist.get(i) ;
                        // Prefix order matters: names starting with VDartsH or VDartsCB1 also
                        // start with VDarts, so they must be tested before the general VDarts
                        // branch. VDartsH boards and other VDarts boards share trssi, so the
                        // strongest of both kinds wins.
                        if( tbtdev.GetName().startsWith("VDartsH") ) {
                            // A preferred address must match exactly. The match breaks out of the
                            // loop, so later entries, COM devices included, are not examined.
                            if( m_DevPerferred.length() > 5 ) {
                                if( m_DevPerferred.compareTo( tbtdev.GetAddr() ) == 0)  {
                                    stateString = "";
                                    taddr = tbtdev.GetAddr();
                                    m_devtype = DEV_VDARTS;
                                    m_devname = tbtdev.GetName() ;
                                    break;
                                }
                            } else {
                                if( tbtdev.GetRSSI() > trssi ) {
                                    taddr = tbtdev.GetAddr() ;
                                    m_devname = tbtdev.GetName();
                                    m_devtype = DEV_VDARTS;
                                    trssi = tbtdev.GetRSSI();
                                }
                            }
                        } else if( tbtdev.GetName().startsWith("VDartsCB1") ) {
                            // A preferred COM address found in the scan only changes
                            // m_businessState; thread_business connects to m_ComPerferred itself.
                            if( m_ComPerferred.length() > 3 ) {
                                if( m_ComPerferred.compareTo( tbtdev.GetAddr() ) == 0) {
                                    m_businessState = "CB1_PERF" ;
                                }
                            } else {
                                if( tbtdev.GetRSSI() > com_rssi ) {
                                    com_addr = tbtdev.GetAddr();
                                    com_rssi = tbtdev.GetRSSI();
                                }
                            }
                        } else if( tbtdev.GetName().startsWith("VDarts") ) {
                            if( m_DevPerferred.length() > 5 ) {
                                if( m_DevPerferred.compareTo( tbtdev.GetAddr() ) == 0)  {
                                    stateString = "";
                                    taddr = tbtdev.GetAddr();
                                    m_devtype = DEV_VDARTSBLE;
                                    m_devname = tbtdev.GetName() ;
                                    break;
                                }
                            } else {
                                if( tbtdev.GetRSSI() > trssi ) {
                                    taddr = tbtdev.GetAddr() ;
                                    m_devname = tbtdev.GetName();
                                    m_devtype = DEV_VDARTSBLE;
                                    trssi = tbtdev.GetRSSI();
                                }
                            }
                        }
                    }

                    // If no board was chosen, the code falls back to the preferred address with
                    // m_devtype left at its previous value. In compatible mode any GRANB device
                    // still overrides that fallback, because trssi is still -199.
                    if( taddr.length() < 1 ) {
                        if( m_DevPerferred.length() > 5 )
                            taddr = m_DevPerferred ;

                        if( m_iscompatible ) {
                            for (int i = 0; i < m_devlist.size(); i++) {
                                vBlueToothDev tbtdev = m_devlist.get(i);
                                if( tbtdev.GetName().startsWith("GRANB") ) {
                                    if( tbtdev.GetRSSI() > trssi ) {
                                        taddr = tbtdev.GetAddr();
                                        m_devtype = DEV_GB;
                                        trssi = tbtdev.GetRSSI();
                                    }
                                }
                            }
                        }
                    }

                    // Remembers the strongest COM device only when no preferred COM address is
                    // set, so the first scan's choice sticks.
                    if( m_ComPerferred.length() < 3 && com_addr.length() > 3 ) {
                        m_ComPerferred = com_addr ;
                    }
                }

                if( taddr.length() > 0 ) {
                    // A 6000 ms relay gives the connect attempt about 7000 ms before the watchdog
                    // restarts the scan; GranBoard connects in mode 1, VDarts boards in mode 0,
                    // and only the VDarts kinds count toward scanCounter.
                    m_bleRelay = 6000;
                    if( m_devtype == DEV_VDARTS ) {
                        m_blectrl.connect(taddr, 0);
                        scanCounter++;
                    } else if( m_devtype == DEV_VDARTSBLE ) {
                        m_blectrl.connect(taddr, 0);
                        scanCounter++;
                    } else if( m_devtype == DEV_GB ) {
                        m_blectrl.connect(taddr, 1);
                    }
                }
            }
            else if (msg.what == VBLEController.MSG_BLE_FOUND) {
                // Each report is appended, so a device heard more than once appears more than
                // once, and the RSSI comparison at scan stop effectively uses its strongest
                // reading.
                synchronized (m_devlist) {
                    AddLog("##  MSG_BLE_FOUND " + msg.getData().getString("NAME")
                             + " " + msg.getData().getInt("RSSI", 0) );
                    vBlueToothDev tbtdev = new vBlueToothDev(msg.getData().getString("NAME"), msg.getData().getString("ADDR"));
                    tbtdev.SetRSSI(msg.getData().getInt("RSSI", 0));

                    Log.e("【ble founded】", msg.getData().getString("NAME")
                            + " " + msg.getData().getString("ADDR")
                            + " " + String.valueOf( msg.getData().getInt("RSSI", 0) ) );
                    m_devlist.add(tbtdev);
                }
            }
            else if (msg.what == VBLEController.MSG_BLE_RECV) { // data received from the board
                String trecv = "";

                // DEV_VDARTS frames shorter than two bytes are ignored. The raw bytes go to
                // m_recvbuff, where thread_match and BLE_Getdata read them.
                if( m_devtype == DEV_VDARTS ) {
                    byte[] tarr = msg.getData().getByteArray("DATA");
                    if (tarr != null && tarr.length > 1) {
                        m_recvbuff.AddToBuff(tarr);

                        // After matching, the first two bytes of tarr are XORed with the key so
                        // the log shows decoded values.
                        if (m_matchstu == STU_MATCHED) {
                            tarr[0] ^= m_key;
                            tarr[1] ^= m_key;
                        }

                        // Only a first byte from 33 to 125, printable ASCII, is logged as text.
                        if (tarr[0] > 32 && tarr[0] < 126) {
                            trecv = new String(tarr);
                        } else {
                            trecv = "";
                            for (byte b : tarr)
                                trecv = trecv + String.format("", b);
                        }

                        Log.e("", trecv);
                    }
                } else if (m_devtype == DEV_VDARTSBLE) {
                    // BLE and GranBoard frames are decoded with the default charset and queued for
                    // BLE_Getdata; a missing DATA array throws and is logged by the outer catch.
                    trecv = new String(msg.getData().getByteArray("DATA"));
                    buff_add(trecv);
                    Log.e("", trecv);

                } else if( m_devtype == DEV_GB ) {
                    trecv = new String( msg.getData().getByteArray("DATA") );
                    buff_add( trecv );
                    Log.e("", trecv);
                }

                AddLog("" + trecv);
            }
            else if (msg.what == VBLEController.MSG_BLE_SERVICEFOUND) {
                // Discovering the service extends the watchdog's grace to 6000 ms.
                m_bleRelay = 6000;
                AddLog("##  MSG_BLE_SERVICEFOUND ");
                Log.e("【service founded】", msg.getData().getString("DATA"));
            }
            else if ( msg.what == VBLEController.MSG_BLE_COMRECV ) { // data received from the COM device
                // COM bytes are only buffered here; thread_business does the decoding.
                byte[] tarr = msg.getData().getByteArray("DATA");
                if (tarr != null && tarr.length > 0) {
                    m_businessrecvbuff.AddToBuff(tarr);
                    String trecv = new String( msg.getData().getByteArray("DATA") );
                    AddLog( String.format("", tarr.length, trecv ) );
                }
            }
            else if ( msg.what == VBLEController.MSG_BLE_COMCONNECTED ) { // COM device connected
                AddLog("##  CONNECTED COM : " + msg.getData().getString("DATA") );
                // Kept for Com_getMac and cleared when the COM link drops.
                m_businessMac = msg.getData().getString("DATA");
            }
            else if ( msg.what == VBLEController.MSG_BLE_COMDISCONNECTED ) { // COM device disconnected
                AddLog("##  DISCONNECTED COM : " + msg.getData().getString("DATA") );
                m_businessMac = "" ;
            }
        } catch ( Exception e ) {
            AddLog("## " + e.toString());
        }
    }

    /**
     * Returns 0 idle, 1 scanning or handshaking, 2 ready.
     */
    public int BLE_State() {
        int reValue = m_blestate;
        return reValue;
    }

    public String BLE_StateString() {
        // Every assignment in this class sets stateString to empty, so the result reads like " 2
        // 5" for two connect attempts and five handshake rounds.
        return stateString + " " + scanCounter + " " + pairCounter ;
    }

    /**
     * Returns an empty string unless ready; VDartsH2- and VDartsH3-prefixed names are cut to the
     * prefix and other names are returned as reported.
     */
    public String BLE_DeviceName() {
        String reValue = "" ;
        if ( m_blestate == 2 ) {
            String devname = m_blectrl.getDeviceName() ;
            if ( devname.startsWith("VDartsH2") ) {
                reValue = "VDartsH2" ;
            } else if ( devname.startsWith( "VDartsH3" ) ) {
                reValue = "VDartsH3" ;
            } else {
                reValue = devname ;
            }
        }

        return reValue ;
    }

    public void BLE_Start() {
        Log.d("","start");
        // Resets the attempt count and posts START through the handler, so the work happens on the
        // main thread in order with controller events.
        scanCounter = 0 ;
        sendsimplemsg(VBLEController.MSG_BLE_START);
    }

    public void BLE_Stop() {
        // Clearing daemon_loop first makes the watchdog leave its loop instead of posting its own
        // START after this stop.
        daemon_loop = 0;
        if ( 0 == daemon_loop )
            sendsimplemsg(VBLEController.MSG_BLE_STOP);
    }

    public String BLE_MAC() {
        String reValue = "" ;

        try {
            // The address is read only when ready; a controller error is logged and an empty
            // string returned.
            if (m_blestate == 2) {
                reValue = m_blectrl.getDeviceAddr();
            }
        } catch (Exception e) {
            AddLog("## " + e.toString() );
        }

        return reValue;
    }

    public String BLE_DATE() {
        String reValue = "" ;

        if ( m_blestate == 2 ) {
            reValue = m_FirstUsedDate;
        }

        return reValue ;
    }

    public String BLE_Serial() {
        String reValue = "" ;

        if ( m_blestate == 2 ) {
            reValue = m_Serial ;
        }

        return reValue ;
    }

    /**
     * Returns at most one event per call and an empty string when nothing valid is waiting. For
     * DEV_VDARTS it also moves serial and date replies forward through datarecv, so those values
     * arrive only while the caller keeps polling.
     */
    public String BLE_Getdata() {
        String reValue = "" ;

        if( m_devtype == DEV_VDARTS ) {
            byte[] tdata = new byte[2];

            // Each event is two buffered bytes XORed with the session key. Accepted pairs are: a
            // letter A to L followed by a digit 1 to 8, 'M' with any second byte, 'N' to 'Q', '+'
            // carrying one data byte, and '-' followed by a digit or 'C'.
            byte[] trecv = m_recvbuff.GetData(2);
            if (trecv != null && trecv.length > 1) {

                tdata[0] = (byte) (trecv[0] ^ m_key);
                tdata[1] = (byte) (trecv[1] ^ m_key);

                Log.e("BLE_Getdata", String.format("", tdata[0], tdata[1]));

                // Pairs whose bytes are both printable are logged as characters, others as
                // numbers.
                if (tdata[0] >= 32 && tdata[1] >= 32) {
                    AddLog(String.format("## BLE_Getdata '%c%c' ", tdata[0], tdata[1]));
                } else {
                    AddLog(String.format("## BLE_Getdata B@ %d %d ", tdata[0], tdata[1]));
                }

                if (tdata[0] > 0x40 && tdata[0] < 0x4d
                        && tdata[1] > 0x30 && tdata[1] < 0x39) {
                    reValue = String.format("%c%c", tdata[0], tdata[1]);
                    Log.e("BLE_Getdata", "Dart: " + reValue);
                } else if (tdata[0] == 0x4d) {
                    reValue = String.format("%c%c", tdata[0], tdata[1]);
                    Log.e("BLE_Getdata", "Key: " + reValue);
                } else if (tdata[0] > 0x4d && tdata[0] < 0x52) {
                    reValue = String.format("%c%c", tdata[0], tdata[1]);
                    Log.e("BLE_Getdata", "Analog: " + reValue);
                } else if (tdata[0] == 0x2b) {
                    // A '+' pair turns its data byte into two letters, one per nibble plus 65. For
                    // example, 0x3A gives high 3 ('D') and low 10 ('K'), so "DK". The byte is also
                    // handed to datarecv. Masking with 0xF0 removes sign extension, so 0x9C gives
                    // 'J' and 'M'.
                    int a = ((0x000000F0 & tdata[1]) >> 4) + 65;
                    int b = ((0x0000000F & tdata[1])) + 65;

                    reValue = String.format("%c%c", (char) (a & 0x0000007F), (char) (b & 0x0000007F));
                    datarecv(tdata[1]);
                    AddLog("## tdata " + tdata[1] + "" + ((0x000000F0 & tdata[1]) >> 4) + "_" + a + "_" + (char) (a & 0x0000007F)
                            + "" + (0x0000000F & tdata[1]) + "_" + b + "_" + (char) (b & 0x0000007F));
                } else if (tdata[0] == 0x2d && (tdata[1] > 0x2f && tdata[1] < 0x3a
                        || tdata[1] == 0x43)) {
                    reValue = String.format("%c%c", tdata[0], tdata[1]);
                    Log.e("BLE_Getdata", "Card: " + reValue);
                } else {
                    Log.e("BLE_Getdata", reValue );
                }

            }
        } else if( m_devtype == DEV_GB ) {
            // GranBoard frames are mapped to two-character codes; an empty queue or an unknown
            // frame gives an empty string.
            String trecv = buff_get();
            if( trecv != null && trecv.length() > 1 ) {
                trecv = ConvertBGstr(trecv);
            }

            if( null != trecv && trecv.length() > 1 ) {
                reValue = trecv ;
            }
        } else if( m_devtype == DEV_VDARTSBLE ) {
            // VDarts BLE frames are converted by ConvertBLEstr; results shorter than two
            // characters are dropped.
            String trecv = buff_get();
            if( trecv != null && trecv.length() > 1 ) {
                trecv = ConvertBLEstr(trecv) ;
            }

            if( null != trecv && trecv.length() > 1 ) {
                reValue = trecv ;
            }
        }

        return reValue;
    }

    /**
     * Sends only while connected and matched. The activity lock serializes it with BLE_SendCMD and
     * with the THREAD_MATCH guard. Errors are printed, not thrown.
     */
    public void BLE_SendData(byte[] bytes) {
        synchronized (this)
        {
            try
            {
                if( m_isconnected && m_matchstu == STU_MATCHED ) {
                    sendbytedata( bytes );
                }

            } catch (Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public void BLE_SendData( String text ) {
        // Each char keeps only its low 8 bits: 'A' becomes 0x41, and U+0141 also becomes 0x41.
        byte[] tbytes = new byte[text.length()] ;
        for( int i = 0; i < text.length(); i ++ ) {
            tbytes[i] = (byte) text.charAt(i);
        }

        BLE_SendData( tbytes );
    }

    /**
     * Puts 0x26 before each command byte: (0x2b, 0x19, 0x04, 0x00) becomes 26 2B 26 19 26 04 26
     * 00. Unlike BLE_SendData it does not check the handshake; sendbytedata still requires a
     * connection for DEV_VDARTS.
     */
    public void BLE_SendCMD(final int cmd1, final int cmd2, final int cmd3, final int cmd4)
    {
        synchronized (this)
        {
            try
            {
                byte[] tcmd = {0x26, (byte) cmd1,0x26, (byte) cmd2,
                        0x26, (byte) cmd3, 0x26, (byte) cmd4};
                sendbytedata(tcmd);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enables the GranBoard fallback in the scan-stop choice.
     */
    public void BLE_SetCompatible( boolean val ) {
        m_iscompatible = val ;
    }

    /**
     * The address takes effect only if it is longer than 5 characters, at the next scan stop.
     */
    public void BLE_SetPerferedDev( String text ) {
        Log.d("BLE_SetPerferedDev",text);
        m_DevPerferred = text ;
    }

    private void sendbytedata(byte tb1, byte tb2) {
        byte[] tb = new byte[2];
        tb[0] = tb1;
        tb[1] = tb2;
        sendbytedata(tb);
    }

    /**
     * Writes only for a connected DEV_VDARTSBLE board; failures are logged.
     */
    private void sendbytedatable(byte[] tb)
    {
        try {
            if( m_isconnected && m_devtype == DEV_VDARTSBLE ) {
                m_blectrl.writeVBLEData( tb );
            }
        } catch(Exception e ) {
            AddLog("## " + e.toString() );
        }
    }

    /**
     * Routes by device kind. DEV_VDARTS writes directly once connected, DEV_VDARTSBLE goes through
     * sendbytedatable, which checks the connection, and a DEV_GB board is sent nothing.
     */
    private void sendbytedata(byte[] tb) {
        try {
            if( m_isconnected && m_devtype == DEV_VDARTS ) {
                m_blectrl.writeVBLEData( tb );
            } else if(  m_devtype == DEV_VDARTSBLE ) {
                sendbytedatable( tb );
            }
        } catch(Exception e ) {
            AddLog("## " + e.toString() );
        }
    }

    /**
     * Takes one data byte per '+' pair. m_recvtype names the reply being collected;
     * thread_getDatas sets it and zeroes m_dataCounter before sending each request. Bytes arriving
     * under any other m_recvtype, THREAD_MAC included, are not stored.
     */
    private void datarecv(byte data) {
        if (m_recvtype == THREAD_SERIAL) {
            if (m_dataCounter < 4) {
                if (m_dataCounter == 0)
                    m_dataBuff = new byte[]{0x00, 0x00, 0x00, 0x00};

                m_dataBuff[m_dataCounter] = data;
                m_dataCounter++;

                if (m_dataCounter > 3) {
                    // Assembles four bytes big-endian, adding 256 to negative bytes. For example,
                    // {0x01, 0x02, 0x03, 0xFF} gives 16777216 + 131072 + 768 + 255 = 16909311. A
                    // first byte of 0x80 or more overflows int, so the serial reads as negative.
                    int recvserial = 0;

                    if (m_dataBuff[0] < 0)
                        recvserial = recvserial + (m_dataBuff[0] + 256) * 16777216;
                    else
                        recvserial = recvserial + (m_dataBuff[0]) * 16777216;

                    if (m_dataBuff[1] < 0)
                        recvserial = recvserial + (m_dataBuff[1] + 256) * 65536;
                    else
                        recvserial = recvserial + (m_dataBuff[1]) * 65536;

                    if (m_dataBuff[2] < 0)
                        recvserial = recvserial + (m_dataBuff[2] + 256) * 256;
                    else
                        recvserial = recvserial + (m_dataBuff[2]) * 256;

                    if (m_dataBuff[3] < 0)
                        recvserial = recvserial + m_dataBuff[3] + 256;
                    else
                        recvserial = recvserial + (m_dataBuff[3]);

                    m_Serial = String.valueOf(recvserial);

                    // Clears m_recvtype before requesting the date, so '+' bytes arriving in
                    // between are ignored.
                    m_recvtype = 0;

                    setSingleThreadOperation(THREAD_DATE, "");
                }
            }
        } else if (m_recvtype == THREAD_DATE) {
            if (m_dataCounter < 6) {
                if (m_dataCounter == 0)
                    m_dataBuff = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

                m_dataBuff[m_dataCounter] = data;
                m_dataCounter++;

                if (m_dataCounter > 5) {
                    // The date is kept only if all six bytes are '0' to '9' (48 to 57); otherwise
                    // it becomes "000000". The counter then stays at 6, so later bytes are ignored
                    // until the next request.
                    boolean tflag = true;
                    for (int i = 0; i < 6; i++) {
                        if (m_dataBuff[i] > 57 || m_dataBuff[i] < 48)
                            tflag = false;
                    }

                    if (tflag) {
                        m_FirstUsedDate = new String(m_dataBuff, 0, 6);
                    } else {
                        m_FirstUsedDate = "000000";
                    }
                }
            }
        }
    }

    /**
     * Runs the key handshake on a worker thread. It exits when the link drops, the match succeeds
     * or m_isMatching is cleared, and it swallows every exception, including interruption.
     */
    private void thread_match() {
        try {
            // For DEV_VDARTSBLE the handler has already marked the board matched, so this only
            // waits 200 ms and sends one frame.
            if( DEV_VDARTSBLE == m_devtype ) {
                Thread.sleep(200);
                sendbytedatable(new byte[]{} );
            } else {
                m_matchstu = STU_MATCH_START;

                m_recvbuff.Clear();

                // Each START round sends the greeting frames and increments pairCounter.
                while (m_isconnected && m_matchstu != STU_MATCHED && m_isMatching != 0) {
                    if (m_matchstu == STU_MATCH_START) {
                        stateString = "";
                        pairCounter++;

                        sendbytedata(new byte[]{});
                        Thread.sleep(400);
                        sendbytedata(new byte[]{});
                        Thread.sleep(100);
                        sendbytedata(new byte[]{});

                        Thread.sleep(300);

                        // Polls the two newest bytes up to 10 times, sleeping 200 ms only when
                        // fewer than two are buffered. An answer of 'A','T' (65, 84) or 'v','d'
                        // (118, 100) moves to the key stage and gives the watchdog 3000 ms.
                        for (int i = 0; i < 10; i++) {
                            byte[] tbyte = m_recvbuff.GetLastData(2);
                            if (tbyte != null && tbyte.length > 1) {
                                if ((tbyte[0] == 65 && tbyte[1] == 84)
                                        || (tbyte[0] == 118 && tbyte[1] == 100)) {
                                    m_matchstu = STU_MATCH_KEY;
                                    m_bleRelay = 3000;
                                    break;
                                }
                            } else {
                                Thread.sleep(200);
                            }
                        }

                        // Without an answer it waits 1700 ms more before the next greeting.
                        if (m_matchstu != STU_MATCH_KEY) {
                            Thread.sleep(1700);
                        }

                    } else if (m_matchstu == STU_MATCH_KEY) {
                        // Clears the buffer so only the reply to the key is examined.
                        m_recvbuff.Clear();

                        byte[] tbytes = new byte[]{(byte) (m_key & 0x000000FF), (byte) (~m_key & 0x000000FF)};
                        sendbytedata(tbytes);

                        // Falls back to START unless 'V','D' (86, 68) arrives within 20 polls of
                        // 30 ms, about 600 ms.
                        int i = 20;
                        m_matchstu = STU_MATCH_START;

                        while (i > 0) {
                            Thread.sleep(30);
                            byte[] tbyte = m_recvbuff.GetData(2);
                            if (tbyte != null && tbyte[0] == 86 && tbyte[1] == 68) {
                                m_matchstu = STU_MATCHED;
                                break;
                            }
                            i--;
                        }
                    }
                }

                // On success it marks the board ready, resets the counters, and clears serial and
                // date so old values are not reported before the new replies come in.
                if (m_matchstu == STU_MATCHED) {

                    m_recvbuff.Clear();

                    m_blestate = 2;
                    stateString = "";
                    scanCounter = 0;
                    pairCounter = 0;
                    m_Serial = "";
                    m_FirstUsedDate = "";

                    Thread.sleep(50);

                    // The follow-up frames depend on the board name prefix; names matching neither
                    // prefix get none.
                    if (m_blectrl.getDeviceName().startsWith("VDartsH3")) {
                        sendbytedata(new byte[]{});
                        Thread.sleep(50);
                        sendbytedata(new byte[]{});
                        Thread.sleep(50);
                        sendbytedata(new byte[]{});
                        Thread.sleep(50);
                        sendbytedata(new byte[]{});
                        Thread.sleep(50);
                        sendbytedata(new byte[]{});
                        Thread.sleep(50);
                        sendbytedata(new byte[]{});
                    } else if (m_blectrl.getDeviceName().startsWith("VDartsH2")) {
                        sendbytedata(new byte[]{});
                        Thread.sleep(50);
                        sendbytedata(new byte[]{});
                        Thread.sleep(50);
                        sendbytedata(new byte[]{});
                        Thread.sleep(50);
                        sendbytedata(new byte[]{});
                        Thread.sleep(50);
                        sendbytedata(new byte[]{});
                        Thread.sleep(50);
                        sendbytedata(new byte[]{});
                    }

                    // Starts the serial query; when complete, datarecv chains the date query.
                    setSingleThreadOperation(THREAD_SERIAL, "");
                }
            }

        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Waits 100 ms, then arms datarecv and sends the request. THREAD_MAC sends two requests, but
     * datarecv stores bytes only for the serial and date types.
     */
    private void thread_getDatas( int datatype ) {
        try {
            Thread.sleep(100);
            m_recvtype = datatype;
            m_dataCounter = 0 ;

            if ( m_recvtype == THREAD_SERIAL ) {
                BLE_SendCMD(0x2b, 0x19, 0x04, 0x00 );
            } else if ( m_recvtype == THREAD_MAC ) {
                BLE_SendCMD(0x2b, 0x0a, 0x05, 0x00 );
                BLE_SendCMD(0x2b, 0x0f, 0x07, 0x00 );
            } else if ( m_recvtype == THREAD_DATE ) {
                BLE_SendCMD(0x2b, 0x1f, 0x06, 0x00);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Watchdog that restarts scanning when no matched connection shows up in time. Only one loop
     * runs: a request made while daemon_loop is positive returns at once.
     */
    private void thread_daemon() {
        int state, timer, match, timeout ;

        if( daemon_loop <= 0 ) {
            daemon_loop = 1 ;
            state = VBLEController.MSG_BLE_DISCONNECTED;
            timer = 0 ;
            match = 0 ;
            timeout = 9000 ;

            AddLog("##  daemon thread start ");

            while(daemon_loop > 0) {
                try {
                    // While matched, the timer is held 500 ms below the timeout, so after the link
                    // drops a restart follows about 500 ms later unless a grace period arrives.
                    if ( m_matchstu == STU_MATCHED && m_isconnected ) {
                        timer = timeout - 500 ;

                        if ( match != m_matchstu ) {
                            AddLog("##  Daemon STU_MATCHED ");
                            match = m_matchstu ;
                            state = VBLEController.MSG_BLE_CONNECTED ;
                        }
                    } else {
                        if ( state != VBLEController.MSG_BLE_DISCONNECTED ) {
                            AddLog("##  Daemon MSG_BLE_DISCONNECTED ");
                            state = VBLEController.MSG_BLE_DISCONNECTED ;
                            match = 0 ;
                        }

                        // The grace period raises the remaining time to m_bleRelay + 1000 when
                        // less is left. For example, after a disconnect with timer 8500 and relay
                        // 1000: 1000 + 8500 + 1000 > 9000, so timer becomes 7000, leaving 2000 ms.
                        // A relay that would not add time stays pending.
                        if ( m_bleRelay > 0 && (m_bleRelay + timer + 1000) > timeout ) {
                            timer = timeout - (m_bleRelay + 1000);
                            AddLog(String.format("##  bleRelay %d ", m_bleRelay))  ;

                            m_bleRelay = 0;
                        }

                        // restart the scan when no matched connection shows up in time
                        if ( timer > timeout ) {
                            AddLog("## MSG_BLE_STOP bleRelay ");
                            sendsimplemsg(VBLEController.MSG_BLE_STOP);
                            timer = 0;
                            // START is posted after STOP, and handler messages run in order, so
                            // the controller is back at state 0 when START checks it.
                            Thread.sleep(100);
                            if ( daemon_loop > 0 )
                                sendsimplemsg(VBLEController.MSG_BLE_START);
                        }
                    }

                    // Each tick lets the controller run its delayed writes and adds 5 to the
                    // timer. The timer counts ticks, so real time between restarts is at least the
                    // nominal amount.
                    m_blectrl.writeVBLEDataDelay(5);
                    timer = timer + 5;
                    Thread.sleep(5);
                } catch( Exception e ) {
                    // Errors are logged and the loop continues; only daemon_loop ends it.
                    Log.d("",e.toString() );
                }
            }
        }
    }

    /**
     * Posts a message that carries only its type; onHandleMsg handles it on the main thread.
     */
    public void sendsimplemsg( int type ){
        Message tmsg = m_Handler.obtainMessage(type);
        m_Handler.sendMessage(tmsg);
    }

    private void thread_send() {
        // Clears m_sendbuff, then, while connected and matched, reads its two newest bytes every
        // 50 ms and discards them.
        m_sendbuff.Clear();
        while (m_isconnected && m_matchstu == STU_MATCHED) {
            try {
                Thread.sleep(50);
                m_sendbuff.GetLastData(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void buff_add( String tstr ) {
        m_strbuff.add(tstr);
    }

    /**
     * Takes the oldest frame first; an empty queue gives an empty string.
     */
    private String buff_get(){
        String reValue = "";

        if( m_strbuff.size() > 0 ) {
            reValue = m_strbuff.pop();
        }

        return reValue ;
    }

    private void buff_clear(){
        m_strbuff.clear();
    }

    /**
     * Runs one operation code, chosen at construction, on its own thread; super.run does nothing
     * because no Runnable was given, and exceptions are swallowed.
     */
    class SingleThread extends Thread
    {
        private int m_type;
        private String m_params;

        public SingleThread(int type, String params)
        {
            m_type = type;
            m_params = params;
        }

        @Override
        public void run() {
            try {
                onThreadOperation(m_type, m_params);
                super.run();
            }catch (Exception e)
            {
                e.toString();
            }
        }
    }

    /**
     * Tries each bonded device named mDeviceName over RFCOMM and falls back to discovery if none
     * connects; the receiver then bonds with and connects to the found device.
     */
    class ConnectThread extends Thread{
        @Override
        public void run()
        {
            try{

                if (mBluetoothAdapter == null) {
                    return;
                }

                // enable() only starts turning the adapter on, so the bonded list read next may
                // not reflect a fully enabled adapter.
                if (!mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.enable();

                Set<BluetoothDevice> setPairedDevices = mBluetoothAdapter.getBondedDevices();

                if( setPairedDevices.size() > 0 ) {
                    for( BluetoothDevice tBluetoothDev : setPairedDevices ) {
                        if( tBluetoothDev.getName().equals( mDeviceName ) ) {
                            try {
                                connectingState = true;
                                mBluetoothSocket = tBluetoothDev.createRfcommSocketToServiceRecord(mBluetoothUUID);
                                // connect() blocks this thread until it succeeds or fails; on
                                // success the streams are kept and a fresh ConnectThread is
                                // stored, so connectBT can start again after a later disconnect.
                                mBluetoothSocket.connect();
                                mOutputStream = mBluetoothSocket.getOutputStream();
                                mInputStream = mBluetoothSocket.getInputStream();

                                bluetoothState = true;
                                connectingState = false;
                                bluetoothMac = tBluetoothDev.getAddress();

                                connectThread = new ConnectThread();
                                return;
                            } catch (Exception e) {
                                // A failed attempt closes the socket and moves on to the next
                                // bonded device with the same name.
                                connectingState = false;
                                try {
                                    mBluetoothSocket.close();
                                } catch (Exception closeError) {
                                }
                            }
                        }
                    }
                }

                // With no bonded match, discovery starts and the receiver's ACTION_FOUND branch
                // continues the process; a fresh thread is stored so connectBT can retry.
                mBluetoothAdapter.startDiscovery();

                connectThread = new ConnectThread();
            }catch (Exception e ){
                e.toString();
            }
        }
    }

    class VDartsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A found device whose name equals mDeviceName ends discovery and starts bonding;
                // paringState blocks connectBT until the BOND_BONDED branch finishes.
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (device.getName().equals(mDeviceName)) {
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.cancelDiscovery();
                        }

                        device.createBond();

                        paringState = true;
                    }
                }else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                    // Answers the pairing request with a fixed PIN and confirms it.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    device.setPin("1608".getBytes());
                    device.setPairingConfirmation(true);
                }
                else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            break;
                        // Once bonded, the socket is opened on a new thread; success or failure
                        // clears paringState, and a failure closes the socket.
                        case BluetoothDevice.BOND_BONDED:
                            // connect() blocks until the board answers, so it runs off the main thread.
                            new Thread(() -> {
                                try {
                                   mBluetoothSocket = device.createRfcommSocketToServiceRecord(mBluetoothUUID);
                                   mBluetoothSocket.connect();
                                   mOutputStream = mBluetoothSocket.getOutputStream();
                                   mInputStream = mBluetoothSocket.getInputStream();
                                   bluetoothMac = device.getAddress();

                                   bluetoothState = true;
                                   paringState = false;
                                }catch (Exception e){
                                    paringState = false;
                                    try {
                                        mBluetoothSocket.close();
                                    } catch (Exception closeError) {
                                    }
                                }
                            }).start();
                    }
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())){
                    // Any ACL disconnect marks the classic link down, whichever device it
                    // concerns.
                    bluetoothState = false;
                }
            } catch (Exception e) {
                MainActivity.AddLog( e.toString() );
            }
        }
    }

    private String ConvertBLEstr(String text) {
        String reValue = "" ;

        if ( text.startsWith("") ) {
            // Splits on spaces; at least three fields are required, and a non-numeric second or
            // third field throws NumberFormatException to the caller.
            String[] tarr = text.split(" ") ;

            if( tarr.length > 2 ) {
                int loc0 = Integer.valueOf(tarr[1]);
                int loc1 = Integer.valueOf(tarr[2]);

                char t0, t1;
                t0 = 'A';
                t1 = '0';

                // Indexes 0 to 5 map to A, C, E, G, I, K and 6 to 11 to B, D, F, H, J, L; other
                // values keep 'A'.
                switch( loc0 ) {
                    case 0: t0 = 'A' ; break;
                    case 1: t0 = 'C' ; break;
                    case 2: t0 = 'E' ; break;
                    case 3: t0 = 'G' ; break;
                    case 4: t0 = 'I' ; break;
                    case 5: t0 = 'K' ; break;

                    case 6: t0 = 'B' ; break;
                    case 7: t0 = 'D' ; break;
                    case 8: t0 = 'F' ; break;
                    case 9: t0 = 'H' ; break;
                    case 10: t0 = 'J' ; break;
                    case 11: t0 = 'L' ; break;

                    default: break ;
                }

                // Indexes 0 to 7 map to digits, with 0 and 7 both giving '1'; other values keep
                // '0'. For example, second and third fields 7 and 3 produce "D4".
                switch( loc1 ) {
                    case 6: t1 = '3' ; break;
                    case 3: t1 = '4' ; break;
                    case 5: t1 = '5' ; break;
                    case 2: t1 = '6' ; break;
                    case 4: t1 = '7' ; break;
                    case 1: t1 = '8' ; break;
                    case 0: t1 = '1' ; break;
                    case 7: t1 = '1' ; break;

                    default: break ;
                }

                reValue = String.format("%c%c",t0,t1 ) ;
            }
        } else if ( text.startsWith("BTN") ) {
            reValue = "" ;
        } else if( text.startsWith("") ) {
            String[] tarr = text.split(" ") ;

            if( tarr.length > 2 ) {

                // The first field is halved and then divided by 43, and the quotient is added to
                // 'a': 200 becomes 100, 100 / 43 = 2, giving 'c'.
                int numbernow = Integer.valueOf(tarr[1]);
                numbernow = numbernow / 2 ;

                Integer.valueOf(tarr[2]);

                char tchar = 'a';
                tchar = (char) (tchar + (int) Math.floor(numbernow / 43));

                reValue = String.format("",tchar) ;
            }
        }

        Log.d("convert", reValue);

        return reValue ;
    }

    /**
     * Maps each "index.index@" frame through the same letter and digit tables as ConvertBLEstr:
     * "8.0@" gives "F1" and "11.4@" gives "L7". An unlisted frame, and "BTN@", give an empty
     * string.
     */
    private String ConvertBGstr(String text) {
        String reValue = "" ;

        if( text.compareTo("8.0@") == 0 ) {
            reValue = "F1" ;
        } else if( text.compareTo("4.0@") == 0 ) {
            reValue = "I1" ;
        }  else if( text.compareTo("3.6@") == 0 ) {
            reValue = "G3" ;
        }  else if( text.compareTo("3.5@") == 0 ) {
            reValue = "G5" ;
        }  else if( text.compareTo("3.4@") == 0 ) {
            reValue = "G7" ;
        }  else if( text.compareTo("3.3@") == 0 ) {
            reValue = "G4" ;
        }  else if( text.compareTo("2.6@") == 0 ) {
            reValue = "E3" ;
        }  else if( text.compareTo("2.5@") == 0 ) {
            reValue = "E5" ;
        }  else if( text.compareTo("2.4@") == 0 ) {
            reValue = "E7" ;
        }  else if( text.compareTo("2.3@") == 0 ) {
            reValue = "E4" ;
        }  else if( text.compareTo("1.6@") == 0 ) {
            reValue = "C3" ;
        }  else if( text.compareTo("1.5@") == 0 ) {
            reValue = "C5" ;
        }  else if( text.compareTo("1.4@") == 0 ) {
            reValue = "C7" ;
        }  else if( text.compareTo("1.2@") == 0 ) {
            reValue = "C6" ;
        }  else if( text.compareTo("0.6@") == 0 ) {
            reValue = "A3" ;
        }  else if( text.compareTo("0.5@") == 0 ) {
            reValue = "A5" ;
        }  else if( text.compareTo("0.3@") == 0 ) {
            reValue = "A4" ;
        }  else if( text.compareTo("0.1@") == 0 ) {
            reValue = "A8" ;
        }  else if( text.compareTo("4.5@") == 0 ) {
            reValue = "I5" ;
        }  else if( text.compareTo("0.4@") == 0 ) {
            reValue = "A7" ;
        }  else if( text.compareTo("0.2@") == 0 ) {
            reValue = "A6" ;
        }  else if( text.compareTo("0.0@") == 0 ) {
            reValue = "A1" ;
        }  else if( text.compareTo("4.4@") == 0 ) {
            reValue = "I7" ;
        }  else if( text.compareTo("1.3@") == 0 ) {
            reValue = "C4" ;
        }  else if( text.compareTo("1.1@") == 0 ) {
            reValue = "C8" ;
        }  else if( text.compareTo("1.0@") == 0 ) {
            reValue = "C1" ;
        }  else if( text.compareTo("4.3@") == 0 ) {
            reValue = "I4" ;
        }  else if( text.compareTo("2.2@") == 0 ) {
            reValue = "E6" ;
        }  else if( text.compareTo("2.1@") == 0 ) {
            reValue = "E8" ;
        }  else if( text.compareTo("2.0@") == 0 ) {
            reValue = "E1" ;
        }  else if( text.compareTo("4.2@") == 0 ) {
            reValue = "I6" ;
        }  else if( text.compareTo("3.2@") == 0 ) {
            reValue = "G6" ;
        }  else if( text.compareTo("3.1@") == 0 ) {
            reValue = "G8" ;
        }  else if( text.compareTo("3.0@") == 0 ) {
            reValue = "G1" ;
        }  else if( text.compareTo("8.2@") == 0 ) {
            reValue = "F6" ;
        }  else if( text.compareTo("9.2@") == 0 ) {
            reValue = "H6" ;
        }  else if( text.compareTo("9.0@") == 0 ) {
            reValue = "H1" ;
        }  else if( text.compareTo("9.1@") == 0 ) {
            reValue = "H8" ;
        }  else if( text.compareTo("8.3@") == 0 ) {
            reValue = "F4" ;
        }  else if( text.compareTo("10.2@") == 0 ) {
            reValue = "J6" ;
        }  else if( text.compareTo("10.0@") == 0 ) {
            reValue = "J1" ;
        }  else if( text.compareTo("10.1@") == 0 ) {
            reValue = "J8" ;
        }  else if( text.compareTo("8.4@") == 0 ) {
            reValue = "F7" ;
        }  else if( text.compareTo("7.2@") == 0 ) {
            reValue = "D6" ;
        }  else if( text.compareTo("7.0@") == 0 ) {
            reValue = "D1" ;
        }  else if( text.compareTo("7.1@") == 0 ) {
            reValue = "D8" ;
        }  else if( text.compareTo("8.5@") == 0 ) {
            reValue = "F5" ;
        }  else if( text.compareTo("6.3@") == 0 ) {
            reValue = "B4" ;
        }  else if( text.compareTo("6.0@") == 0 ) {
            reValue = "B1" ;
        }  else if( text.compareTo("6.1@") == 0 ) {
            reValue = "B8" ;
        }  else if( text.compareTo("8.6@") == 0 ) {
            reValue = "F3" ;
        }  else if( text.compareTo("11.4@") == 0 ) {
            reValue = "L7" ;
        }  else if( text.compareTo("11.2@") == 0 ) {
            reValue = "L6" ;
        }  else if( text.compareTo("11.1@") == 0 ) {
            reValue = "L8" ;
        }  else if( text.compareTo("11.6@") == 0 ) {
            reValue = "L3" ;
        }  else if( text.compareTo("11.5@") == 0 ) {
            reValue = "L5" ;
        }  else if( text.compareTo("11.3@") == 0 ) {
            reValue = "L4" ;
        }  else if( text.compareTo("11.0@") == 0 ) {
            reValue = "L1" ;
        }  else if( text.compareTo("6.6@") == 0 ) {
            reValue = "B3" ;
        }  else if( text.compareTo("6.5@") == 0 ) {
            reValue = "B5" ;
        }  else if( text.compareTo("6.4@") == 0 ) {
            reValue = "B7" ;
        }  else if( text.compareTo("6.2@") == 0 ) {
            reValue = "B6" ;
        }  else if( text.compareTo("7.6@") == 0 ) {
            reValue = "D3" ;
        }  else if( text.compareTo("7.5@") == 0 ) {
            reValue = "D5" ;
        }  else if( text.compareTo("7.4@") == 0 ) {
            reValue = "D7" ;
        }  else if( text.compareTo("7.3@") == 0 ) {
            reValue = "D4" ;
        }  else if( text.compareTo("10.6@") == 0 ) {
            reValue = "J3" ;
        }  else if( text.compareTo("10.5@") == 0 ) {
            reValue = "J5" ;
        }  else if( text.compareTo("10.4@") == 0 ) {
            reValue = "J7" ;
        }  else if( text.compareTo("10.3@") == 0 ) {
            reValue = "J4" ;
        }  else if( text.compareTo("9.6@") == 0 ) {
            reValue = "H3" ;
        }  else if( text.compareTo("9.5@") == 0 ) {
            reValue = "H5" ;
        }  else if( text.compareTo("9.4@") == 0 ) {
            reValue = "H7" ;
        }  else if( text.compareTo("9.3@") == 0 ) {
            reValue = "H4" ;
        }  else if( text.compareTo("5.6@") == 0 ) {
            reValue = "K3" ;
        }  else if( text.compareTo("5.5@") == 0 ) {
            reValue = "K5" ;
        }  else if( text.compareTo("5.3@") == 0 ) {
            reValue = "K4" ;
        }  else if( text.compareTo("5.0@") == 0 ) {
            reValue = "K1" ;
        }  else if( text.compareTo("4.6@") == 0 ) {
            reValue = "I3" ;
        }  else if( text.compareTo("5.4@") == 0 ) {
            reValue = "K7" ;
        }  else if( text.compareTo("5.2@") == 0 ) {
            reValue = "K6" ;
        }  else if( text.compareTo("5.1@") == 0 ) {
            reValue = "K8" ;
        }  else if( text.compareTo("BTN@") == 0 ) {
            reValue = "" ;
        }

        return reValue ;
    }

    public void Com_setSwitch( boolean val ) {
        SetBussinessFlag( val );
    }

    public boolean Com_getSwitch() {
        if( GetBusinessflag() )
            return true ;
        else
            return false ;
    }

    /**
     * m_businessStu is set to 0 each time thread_business starts a COM connect.
     */
    public int Com_getStu() {
        return m_businessStu ;
    }

    /**
     * Reports CB1_SCAN at first, then CB1_PERF, CB1_START, CB1_PAIR and CB1_SEND as the scan and
     * thread_business move on.
     */
    public String Com_stateString() {
        String reValue = m_businessState;

        return reValue ;
    }

    public String Com_getMac() {
        String reValue = "" ;

        if( m_businessMac != null && m_businessMac.length() > 0 )
            reValue = m_businessMac ;

        return reValue ;
    }

    public String Com_getSerial() {
        String reValue = "" ;

        if( m_businessSerial != null && m_businessSerial.length() > 0 )
            reValue = m_businessSerial ;

        return reValue ;
    }

    /**
     * A change from false to true starts thread_business only when no business thread is counted.
     * Setting false lets the running thread leave its loop and clear the counter. Turning it back
     * on before that leaves the old thread running, and no second one starts.
     */
    public void SetBussinessFlag( boolean flag ) {

        if( false == m_businessflag ) {
            if( flag ) {
                if( 0 == m_bussinessthreadcounter ) {
                    m_bussinessthreadcounter ++;
                    m_businessflag = flag ;
                    setSingleThreadOperation(THREAD_BUSINESS, null );
                }
            }
        }

        m_businessflag = flag ;
    }

    public boolean GetBusinessflag() {
        return m_businessflag ;
    }

    /**
     * Used only when longer than 3 characters, at the next COM connect attempt.
     */
    public void Com_setPerfered( String text ){
        Log.d("Com_setPerfered",text);
        m_ComPerferred = text ;
    }

    /**
     * Polls the COM link state in a loop while m_businessflag is true. It connects to the
     * preferred COM device, runs the same key handshake as thread_match, reads the COM device's
     * serial, and relays its other byte pairs into the board stream.
     */
    private void thread_business() {
        try {
            int tconnectcounter = 0 ;

            m_businessSerial = "";

            while( m_businessflag ) {
                int tstu = m_blectrl.com_getconnectstu();

                // A COM connect is tried only while the main board is connected and matched.
                if( VBLEController.STATE_DISCONNECTED == tstu && m_matchstu == STU_MATCHED && m_isconnected ) {
                    m_businessState = "CB1_START" ;
                    m_businessStu = 0 ;
                    m_businessismatching = false ;

                    m_businessSerial = "";
                    tconnectcounter = 0 ;

                    String taddr = "" ;

                    Thread.sleep(1000);

                    synchronized (m_devlist) {
                        // Read under the m_devlist lock because the scan-stop handler writes
                        // m_ComPerferred while holding it.
                        if (m_ComPerferred.length() > 3)
                            taddr = m_ComPerferred ;
                    }

                    if ( taddr.length() > 3 ) {
                        m_blectrl.com_connect( taddr );
                    }

                } else if( VBLEController.STATE_CONNECTING == tstu ) {
                    // After 50 polls of 100 ms, about 5 seconds, a stuck connect is dropped.
                    Thread.sleep(100);

                    tconnectcounter ++ ;
                    if( tconnectcounter > 50 ) {
                        m_blectrl.com_disconnect();
                    }

                } else if( VBLEController.STATE_CONNECTED == tstu ) {

                    // The handshake runs only on the change into CONNECTED, detected by comparing
                    // with the state from the previous pass.
                    if( m_businessconstu != tstu ) {

                        if (false == m_businessismatching) {
                            m_businessState = "CB1_PAIR" ;
                            m_businessismatching = true ;
                            m_businessmatchstu = STU_MATCH_START ;
                            m_businessrecvbuff.Clear();

                            while ( m_blectrl.com_getconnectstu() == VBLEController.STATE_CONNECTED && m_businessmatchstu != STU_MATCHED && m_businessismatching ) {
                                if (m_businessmatchstu == STU_MATCH_START) {

                                    // Sends the same greeting as the board handshake and retries
                                    // after 2000 ms without an answer.
                                    m_blectrl.com_send(new byte[]{});
                                    Thread.sleep(400);
                                    m_blectrl.com_send(new byte[]{});
                                    Thread.sleep(100);
                                    m_blectrl.com_send(new byte[]{});
                                    Thread.sleep(300);

                                    for ( int i=0; i<10; i++ ) {
                                        byte[] tbyte = m_businessrecvbuff.GetLastData(2);
                                        if (tbyte != null && tbyte.length >= 2 ) {
                                            if ((tbyte[0] == 65 && tbyte[1] == 84)
                                                    || (tbyte[0] == 118 && tbyte[1] == 100)) {
                                                m_businessmatchstu = STU_MATCH_KEY ;
                                                break;
                                            }
                                        } else {
                                            Thread.sleep(200);
                                        }
                                    }

                                    if( m_businessmatchstu != STU_MATCH_KEY )
                                        Thread.sleep(2000);

                                } else if (m_businessmatchstu == STU_MATCH_KEY) {

                                    // Uses the board's session key, so COM pairs decode with the
                                    // same XOR; it waits up to 30 polls of 30 ms, about 900 ms,
                                    // for 'V','D'.
                                    byte[] tsenddata = new byte[]{(byte) (m_key & 0x000000FF), (byte) (~m_key & 0x000000FF)};
                                    m_blectrl.com_send(tsenddata);

                                    int i = 30;
                                    while (i > 0) {
                                        Thread.sleep(30);
                                        byte[] tbyte = m_businessrecvbuff.GetData(2);
                                        if (tbyte != null && tbyte[0] == 86 && tbyte[1] == 68) {
                                            m_businessmatchstu = STU_MATCHED ;
                                            break;
                                        }
                                        i--;
                                    }

                                    if (m_businessmatchstu != STU_MATCHED) {
                                        m_businessmatchstu = STU_MATCH_START;
                                    } else if (m_blectrl.getDeviceName().startsWith("VDartsH2")) {
                                        m_blectrl.com_send(new byte[]{});
                                        Thread.sleep(50);
                                        m_blectrl.com_send(new byte[]{});
                                        Thread.sleep(50);
                                        m_blectrl.com_send(new byte[]{});
                                        Thread.sleep(50);
                                        m_blectrl.com_send(new byte[]{});
                                        Thread.sleep(50);
                                        m_blectrl.com_send(new byte[]{});
                                        Thread.sleep(50);
                                        m_blectrl.com_send(new byte[]{});
                                    } else if (m_blectrl.getDeviceName().startsWith("VDartsH3")) {
                                        m_blectrl.com_send(new byte[]{});
                                        Thread.sleep(50);
                                        m_blectrl.com_send(new byte[]{});
                                        Thread.sleep(50);
                                        m_blectrl.com_send(new byte[]{});
                                        Thread.sleep(50);
                                        m_blectrl.com_send(new byte[]{});
                                        Thread.sleep(50);
                                        m_blectrl.com_send(new byte[]{});
                                        Thread.sleep(50);
                                        m_blectrl.com_send(new byte[]{});
                                    }
                                }

                                // After a match, it requests the serial with the same bytes that
                                // BLE_SendCMD builds for THREAD_SERIAL.
                                if ( m_businessmatchstu == STU_MATCHED ) {
                                    m_businessState = "CB1_SEND" ;

                                    m_businessrecvbuff.Clear();
                                    m_businessismatching = false ;

                                    m_com_datatype = THREAD_SERIAL ;
                                    m_comserialcounter = 0 ;
                                    m_blectrl.com_send(new byte[]{0x26, 0x2b, 0x26, 0x19, 0x26, 0x04, 0x26, 0x00});
                                }
                            }
                        }
                    } else {
                        // In steady state it reads one pair per pass, with 50 ms between passes,
                        // and decodes a copy with the key.
                        if( m_businessconstu == VBLEController.STATE_CONNECTED && m_businessmatchstu == STU_MATCHED ) {
                            byte[] trecv = m_businessrecvbuff.GetData(2);
                            boolean sendflag = true ;

                            if (trecv != null && trecv.length > 1) {
                                byte[] tdata = {(byte) (trecv[0] ^ m_key), (byte) (trecv[1] ^ m_key)};

                                // '+' replies carry the serial number, one byte each
                                if( tdata[0] == 0x2b && m_com_datatype == THREAD_SERIAL ) {
                                    // The 4-byte buffer is allocated on first use and zeroed when
                                    // a new serial starts.
                                    if (m_comsetialbuffer == null)
                                        m_comsetialbuffer = new byte[]{0x00, 0x00, 0x00, 0x00};

                                    if (m_comserialcounter == 0) {
                                        for( int i=0; i<m_comsetialbuffer.length; i++ )
                                            m_comsetialbuffer[i] = 0 ;
                                    }

                                    m_comsetialbuffer[m_comserialcounter] = tdata[1] ;
                                    m_comserialcounter ++ ;
                                    sendflag = false ;

                                    // Uses the same big-endian assembly as datarecv: {0x00, 0x00,
                                    // 0x01, 0x00} gives 256.
                                    if (m_comserialcounter == m_comsetialbuffer.length) {
                                        int recvserial = 0 ;

                                        if (m_comsetialbuffer[0] < 0)
                                            recvserial = recvserial + (m_comsetialbuffer[0] + 256) * 16777216;
                                        else
                                            recvserial = recvserial + (m_comsetialbuffer[0]) * 16777216;

                                        if (m_comsetialbuffer[1] < 0)
                                            recvserial = recvserial + (m_comsetialbuffer[1] + 256) * 65536;
                                        else
                                            recvserial = recvserial + (m_comsetialbuffer[1]) * 65536;

                                        if (m_comsetialbuffer[2] < 0)
                                            recvserial = recvserial + (m_comsetialbuffer[2] + 256) * 256;
                                        else
                                            recvserial = recvserial + (m_comsetialbuffer[2]) * 256;

                                        if (m_comsetialbuffer[3] < 0)
                                            recvserial = recvserial + m_comsetialbuffer[3] + 256;
                                        else
                                            recvserial = recvserial + (m_comsetialbuffer[3]);

                                        m_businessSerial = String.valueOf(recvserial);
                                        m_com_datatype = 0 ;
                                    }
                                }

                                // Any other pair goes into m_recvbuff still encoded, so
                                // BLE_Getdata decodes it like a board event; that happens only
                                // while m_devtype is DEV_VDARTS.
                                if ( sendflag )
                                    m_recvbuff.AddToBuff(trecv);
                            }
                        }

                        Thread.sleep(50);
                    }
                }

                // Remembers this pass's link state so the next pass can detect a new connection.
                m_businessconstu = tstu ;
            }

        } catch( Exception e ) {
            e.printStackTrace();
        }

        // Clearing the counter lets SetBussinessFlag start a new business thread.
        m_bussinessthreadcounter = 0 ;
    }

}
