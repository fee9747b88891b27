/*
 * Runs the app's Bluetooth Low Energy side: a timed scan, one main GATT link to a dart board, and
 * a second independent GATT link kept in the m_com_ fields. Every event goes out to each
 * registered Handler as a Message, with a what code from the MSG_BLE_ constants and a Bundle
 * holding the data. The main link runs btsearch_start, then onDeviceFounded posting MSG_BLE_FOUND,
 * then connect. The GATT callback then runs service discovery, and ServiceDiscovered caches the
 * read and write characteristics, turns on notifications and posts MSG_BLE_CONNECTED. Outgoing
 * packets are queued by writeVBLEData and only reach the device when the caller keeps calling
 * writeVBLEDataDelay. Connection state is guarded by locking this, and the handler list by locking
 * m_handlers.
 */
package tw.com.lansarix.vdartsgame_android_plugin;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import tw.com.lansarix.vdartsgame.MainActivity;

/**
 * One instance owns both links. Methods that change GATT objects or the write queue lock the
 * instance, and every fan-out to listeners locks m_handlers.
 */
public class VBLEController
{
	// All Bluetooth Message
	public final static String ACTION_GATT_CONNECTED 			= "ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED 		= "ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED 	= "ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE 			= "ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA 						= "EXTRA_DATA";

	// BLUETOOTH COMMON MSG .
    public final static int MSG_BLE_START						= 10000+29;
    /**
     * These codes, starting at 10029 on the line above, are the Message.what values handed to
     * listeners; only some are sent by this class.
     */
    public final static int MSG_BLE_STOP						= 10000+30;
    /**
     * Posted when the SCAN_PERIOD timeout set up in btsearch_start fires, even if the scan had
     * failed to start.
     */
    public final static int MSG_BLE_SCANSTOP					= 10000+31;
    /**
     * Posted once per reported scan result, with Bundle keys NAME, ADDR and RSSI.
     */
    public final static int MSG_BLE_FOUND						= 10000+32;
    /**
     * Posted only after both characteristics are found in ServiceDiscovered, not at link-up. Its
     * "DATA" holds the device address.
     */
    public final static int MSG_BLE_CONNECTED					= 10000+33;		// 連接到裝置
    public final static int MSG_BLE_DISCONNECTED				= 10000+34;
    /**
     * Posted by SendDeviceServers once per discovered service, with the service UUID string under
     * "DATA".
     */
    public final static int MSG_BLE_SERVICEFOUND				= 10000+35;		// 找到裝置服務
    public final static int MSG_BLE_CHARASTICFOUND				= 10000+36;		// 找到裝置特徵
    public final static int MSG_BLE_SERVICEDISCOVER				= 10000+37;		// 找到裝置服務
    /**
     * Its "DATA" is the raw byte array from a notification or read on the main link.
     */
    public final static int MSG_BLE_RECV						= 10000+38;		// 接收到資料
    public final static int MSG_BLE_SENDBYTE					= 10000+39;		// 發送資料
    public final static int MSG_BLE_DISCONNECT					= 10000+40;		// 終止連線
    public final static int MSG_BLE_COMCONNECTED				= 10000+41;		// 連接匣子
    public final static int MSG_BLE_COMRECV						= 10000+42;		// 接收到匣子資料
    public final static int MSG_BLE_COMDISCONNECTED				= 10000+43;		// 匣子斷線
	
    // Vdart机型
	public final static int UUID_SERVERICE = 0x18F0; 
	/**
	 * Compared against UUidtoNum's result, which is the UUID's first 32 bits. For a 16-bit id
	 * written into a base UUID, as with 0x2AF0, those bits equal the short id.
	 */
	public final static int UUID_CWRITE = 0x2AF1; 
	public final static int UUID_CREAD = 0x2AF0; 
	/**
	 * In this family the read and write ids are both 0xFFE1, so a single characteristic satisfies
	 * both matches in the discovery loops.
	 */
	public final static int UUID_SERVERICE1 = 0xFFE0; 
	public final static int UUID_CWRITE1 = 0xFFE1; 
	public final static int UUID_CREAD1 = 0xFFE1; 
	/**
	 * These are full 32-bit first groups rather than 16-bit short ids. They still match the same
	 * way because only the first group is compared.
	 */
	public final static int UUID_SERVERICE3 = 0x6E400001; 
	public final static int UUID_CWRITE3 = 0x6E400002; 
	public final static int UUID_CREAD3 = 0x6E400003; 

	// Connection states
	public static final int STATE_DISCONNECTED = 0;
	/**
	 * Used for m_connectstate, and as plain ints for m_com_connectstu, whose 0, 1 and 2 mean the
	 * same.
	 */
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	
	// VBlt
	private BluetoothAdapter m_btadapter;

	/**
	 * Created on the first btsearch_start call. new Handler() binds to the calling thread's
	 * Looper, so that thread must have one, and the scan timeout runs on it.
	 */
	private volatile Handler m_btHandler;
	/**
	 * Scan length in milliseconds; after it, the posted runnable stops the scan and posts
	 * MSG_BLE_SCANSTOP.
	 */
	private static final long SCAN_PERIOD = 4000;
	public static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Set before startLeScan and cleared on failure or stop. btsearch_start and btsearch_stop read
	 * it to refuse a second start or a stop with no scan running.
	 */
	private volatile boolean m_btScanning;
	
	/**
	 * Write gate for the main link: cleared when a packet is written, set again by a successful
	 * onCharacteristicWrite or by connect.
	 */
	private boolean m_writeOnOK = true;
	
	private String m_devaddr;
	private String m_devname;
	private int m_connectstate;
	/**
	 * 0 means the three fixed UUID families are searched; 1 means the first characteristic with
	 * the notify property in any service is taken as the read side.
	 */
	private int m_devtype = 0;
	
	/**
	 * Only used when m_devtype is 1: the first 32 bits of the chosen notify characteristic's UUID,
	 * which onCharacteristicChanged uses as its filter.
	 */
	private int m_uuid_read =0;
	
	// 發送緩衝
	private volatile int m_writeDelayCounter=0;			// 延遲檢查
	private volatile int m_wirteSpaceCounter=0;			// 預留空間
	/**
	 * Raw FIFO of byte[] packets waiting for the main link. It is only touched while holding this.
	 */
	private Queue writeList = new LinkedList();

	// handler 
	private ArrayList<Handler> m_handlers = new ArrayList<Handler>();
	
	// bluetooth
	private BluetoothGatt m_btGatt;
	/**
	 * Set by ServiceDiscovered and cleared by every teardown path; readVBLEData and the write
	 * methods do nothing while they are null.
	 */
	private BluetoothGattCharacteristic m_cairead;
	private BluetoothGattCharacteristic m_caiwrite;
	/**
	 * Counts characteristics found during discovery. It is reset to 0 on link-up, and a value of 2
	 * or more means discovery is done.
	 */
	private int m_characteristicCounter=0;
	/**
	 * Callback for the main link only; the other link uses m_com_gattcallback, so events from the
	 * two links never mix.
	 */
	private BluetoothGattCallback m_GattCallback = new VDartsBluetoothGattCallback();
	
	// ble scan
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback m_LeScanCallback =  new VDartsLeScanCallback();

	// 匣子連線
	private String m_com_devaddr;
	/**
	 * Handle for the second link, opened by com_connect and released by com_disconnect,
	 * independent of m_btGatt.
	 */
	private BluetoothGatt m_com_btGatt;
	private BluetoothGattCharacteristic m_com_characterWrite;
	private BluetoothGattCharacteristic m_com_characterRead;
	private int m_com_connectstu=0;			// 0 未連接  1 連接中 2 已連接
	/**
	 * Same role as m_characteristicCounter, for the second link. com_connect resets it, and
	 * onServicesDiscovered only searches while it is 0.
	 */
	private int m_com_characterCounter=0;
	/**
	 * True from a com_send write until a successful write callback. com_send waits briefly on it
	 * before writing again.
	 */
	private boolean m_com_isSending;

	// Gatt CallBack
	private final BluetoothGattCallback m_com_gattcallback = new VDartsComBluetoothGattCallback();
	
	/**
	 * Used for system services and connectGatt; both GATT connections are opened with it.
	 */
	public volatile Context m_context;
	
	/**
	 * The constructor does not fail when BLE is missing. btinit only logs, leaving m_btadapter
	 * null, and later calls that need the adapter end in a caught exception that is logged.
	 */
	public VBLEController(Context context)
	{
		m_context = context;
		btinit();
	}

	/**
	 * Returns true only when the device reports the BLE feature and a BluetoothAdapter exists. Any
	 * exception is logged and gives false.
	 */
	@SuppressLint("NewApi")
	public boolean btinit()
	{
		boolean reValue=false;
		
		try
		{
	        // The feature check comes first, so a device without BLE never asks for the Bluetooth
	        // service.
	        if (!m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
	        {
	            Log.e("VBLEController","BLE not support!");
	            return reValue;
	        }

	        BluetoothManager btmanager = (BluetoothManager)m_context.getSystemService(Context.BLUETOOTH_SERVICE);
	        m_btadapter = btmanager.getAdapter();
	        
	        if (m_btadapter == null)
	        {
	        	Log.e("VBLEController","BlueTooth not support!");
	        	return reValue;
	        }
	        reValue =true;
	         Log.e("VBLEController","BLE init OK");
		}
		catch(Exception ex)
		{
			MainActivity.AddLog("## " + ex.toString());
		}
		return reValue;
	}
	
	/**
	 * A missing adapter reads as disabled instead of throwing.
	 */
	public boolean isBluetoothEnabled() 
	{
		return m_btadapter == null ? false : m_btadapter.isEnabled();
	}
	
	public boolean isBLEscanning()
	{
		return m_btScanning;
	}
	
	/**
	 * Null is ignored and duplicates are not checked, so a handler added twice gets every message
	 * twice.
	 */
	public void AddBtMsgHandler(Handler handler)
	{
		try
		{
			synchronized (m_handlers)
			{
				if(handler != null)
					m_handlers.add(handler);
			}
		}
		catch(Exception ex)
		{
			MainActivity.AddLog("## " + ex.toString());
		}
	}

	/**
	 * Starts one scan that ends by itself after SCAN_PERIOD. It shares the instance lock with
	 * btsearch_stop, so start and stop cannot interleave.
	 */
	@SuppressLint("NewApi")
	public void btsearch_start()
	{
		try
		{
			synchronized (this)
			{
				// A second start while scanning only logs; the running scan and its timeout stay
				// as they are.
				if(m_btScanning)
				{
					MainActivity.AddLog("## VBLE btsearch_start * 2 ");
				}
				else
				{
					if(m_btHandler ==null)
						m_btHandler = new Handler();
					// A timeout left from an earlier scan would stop this one early.
					m_btHandler.removeCallbacksAndMessages(null);
					// The timeout stops the scan first and then tells listeners. If startLeScan
					// fails below, the timeout stays posted, so MSG_BLE_SCANSTOP still arrives
					// after SCAN_PERIOD.
					m_btHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							btsearch_stop();
							OnScanTimeOut();
						}
					}, SCAN_PERIOD);

					// The flag is raised before startLeScan so that results arriving at once find
					// a consistent state. It is lowered again if the start is refused.
					m_btScanning = true;

					boolean startstu = m_btadapter.startLeScan(m_LeScanCallback);
					if (!startstu)
					{
						MainActivity.AddLog("##  VBLEController BLE scan start fail");
						m_btScanning = false;
					}
				}

			}
		}
		catch(Exception ex)
		{
			MainActivity.AddLog("## " + ex.toString());
		}
	}

	/**
	 * Ends the scan. It also drops the cached characteristics and closes any main GATT link, while
	 * leaving m_connectstate unchanged and sending no disconnect message.
	 */
	@SuppressLint("NewApi")
	public void btsearch_stop()
	{
		try
		{
			synchronized (this)
			{
				if(!m_btScanning)
				{
					MainActivity.AddLog("## VBLE stopLeScan --- ");
				}
				else
				{
					m_cairead = null;
					m_caiwrite = null;

					if (m_btGatt != null )
					{
						m_btGatt.disconnect();
						m_btGatt.close();
						m_btGatt = null;
					}
					m_btScanning = false;
					// The same callback object given to startLeScan must be passed here for the
					// stack to match the scan.
					m_btadapter.stopLeScan(m_LeScanCallback);
				}
			}
		}
		catch(Exception ex)
		{
			MainActivity.AddLog("## "+ ex.toString());
		}
	}
	
	/**
	 * Posts a bare MSG_BLE_SCANSTOP, with no Bundle, to each handler under the handler lock.
	 */
	private void OnScanTimeOut()
	{
		try
		{
			synchronized (m_handlers)
			{
				if(m_handlers.size()>0)
				{
		    		for(int i=0;i<m_handlers.size();i++)
		    		{
						Message tmsg = m_handlers.get(i).obtainMessage(VBLEController.MSG_BLE_SCANSTOP);
						m_handlers.get(i).sendMessage(tmsg);
		    		}
				}
			}
		}
		catch(Exception ex)
		{
			MainActivity.AddLog("## " + ex.toString());
		}
	}
	
	/**
	 * Filters one scan result and fans it out as MSG_BLE_FOUND. Exceptions, such as those raised
	 * by the name and bond queries, are only logged.
	 */
	private void onDeviceFounded(BluetoothDevice device,int rssi)
	{
		try
		{
			// Bonded devices are never reported.
			if(device.getBondState()==BluetoothDevice.BOND_BONDED)
			{
				return;
			}
			// A result with no name or address is dropped, so the NAME and ADDR listeners read are
			// never null.
			if(device.getName()==null || device.getAddress() ==null)
			{
				return;
			}
	
			Log.e("[onDevicefounded]", device.getName() +" "+ device.getAddress() + " " + String.valueOf(rssi));	
			
			synchronized (m_handlers)
			{
				if(m_handlers.size()>0)
				{
		    		for(int i=0;i<m_handlers.size();i++)
		    		{
		    			sendDeviceMsg(device.getName(), device.getAddress(), rssi, m_handlers.get(i));
		    		}
				}
			}

		}
		catch(Exception ex)
		{
			MainActivity.AddLog(ex.toString());
		}
	}
	/**
	 * Builds the MSG_BLE_FOUND message for one handler. A failure here is logged and does not stop
	 * delivery to the other handlers.
	 */
	private void sendDeviceMsg(String devname,String devaddr,int rssi,Handler handler)
	{
		try
		{							
			Message tmsg = handler.obtainMessage(VBLEController.MSG_BLE_FOUND);
			Bundle tbundle = new Bundle();
			tbundle.putString("NAME", devname);
			tbundle.putString("ADDR", devaddr);
			tbundle.putInt("RSSI", rssi);
			tmsg.setData(tbundle);
			handler.sendMessage(tmsg);
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	/**
	 * Adapter between the platform scan callback and onDeviceFounded; the advertisement bytes in
	 * scanRecord are not used.
	 */
	class VDartsLeScanCallback implements BluetoothAdapter.LeScanCallback
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			onDeviceFounded(device, rssi);
		}
	}
	
	/**
	 * True while connecting as well as when connected, so it does not mean the link is ready for
	 * writes.
	 */
	public boolean getconnectstu()
	{
		return m_connectstate !=STATE_DISCONNECTED;
	}

	/**
	 * Starts a connection and returns true as soon as connectGatt gives a handle. The real outcome
	 * arrives later as MSG_BLE_CONNECTED after discovery, or as MSG_BLE_DISCONNECTED. devicetype
	 * picks the discovery strategy, 0 or 1, as described at m_devtype.
	 */
	public boolean connect(final String address, int devicetype)
	{
		boolean reValue=false;
		try
		{
			synchronized (this)
			{

				// getRemoteDevice rejects a malformed address with an exception, which is caught
				// below and gives false.
				final BluetoothDevice device = m_btadapter.getRemoteDevice(address);
				if (device == null)
				{
					return reValue;
				}

				m_devtype = devicetype;
				MainActivity.AddLog("##  BLE connect " + address + " "+String.valueOf(devicetype));

				m_cairead = null;
				m_caiwrite = null;

				// Any earlier main link is closed first, so only one m_btGatt exists at a time.
				if (m_btGatt != null )
				{
					m_btGatt.disconnect();
					m_btGatt.close();
					m_btGatt = null;
				}

				// autoConnect is false, so this is a direct connection attempt rather than a
				// background reconnect.
				m_btGatt = device.connectGatt(m_context, false, m_GattCallback);
				if (m_btGatt != null )
				{
					m_devname = device.getName();
					m_devaddr = address;
					m_connectstate = STATE_CONNECTING;
					// Opening the write gate lets the first queued packet go out on the first
					// writeVBLEDataDelay call after connecting.
					m_writeOnOK = true;
					reValue=true;
				} 
			}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
		return reValue;
	}
	/**
	 * disconnect and close do the same teardown. close() unregisters the callback, so the
	 * disconnect callback never comes; disconnect reports the link's end itself, as
	 * com_disconnect does.
	 */
	public void disconnect()
	{
		synchronized (this)
		{
			m_cairead = null;
			m_caiwrite = null;
			if (m_btGatt != null )
			{
				try
				{
					m_btGatt.disconnect();
					m_btGatt.close();
				}
				catch(Exception ex)
				{
					AddLog(ex.toString());
				}
				finally
				{
					m_btGatt = null;
				}
			}
		}
		// Checked after leaving the lock. Listeners get MSG_BLE_DISCONNECTED only if the state was
		// not already disconnected, so repeated calls report once.
		if (m_connectstate != STATE_DISCONNECTED)
		{
			m_connectstate = STATE_DISCONNECTED;
			DevDisconnected();
		}
	}
	/**
	 * m_connectstate keeps its old value here, so getconnectstu can still return true after close.
	 */
	public void close() 
	{
		synchronized (this)
		{
			m_cairead = null;
			m_caiwrite = null;
			if (m_btGatt != null )
			{
				try
				{
					m_btGatt.disconnect();
					m_btGatt.close();
					m_btGatt = null;
				}
				catch(Exception ex)
				{
					AddLog(ex.toString());
				}
				finally
				{
					m_btGatt = null;
				}
			}
		}
	}
	
	/**
	 * Delivers received bytes to each handler as MSG_BLE_RECV. Each handler gets its own Message,
	 * with the array under "DATA".
	 */
	public void RecvMsg(byte[] data)
	{
		try
		{
			synchronized (m_handlers)
			{
				if(m_handlers.size()>0)
				{
		    		for(int i=0;i<m_handlers.size();i++)
		    		{
		    			SendRecvedData(data,m_handlers.get(i));
		    		}
				}
			}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}

	/**
	 * Delivery to one handler; an exception is logged and swallowed.
	 */
	public void SendRecvedData(byte[] data,Handler handler)
	{
		try
		{							
			Message tmsg = handler.obtainMessage(VBLEController.MSG_BLE_RECV);
			Bundle tbundle = new Bundle();
			tbundle.putByteArray("DATA", data);
			tmsg.setData(tbundle);
			handler.sendMessage(tmsg);
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}

	/**
	 * Tells each handler the main link is usable, sending m_devaddr as "DATA". ServiceDiscovered
	 * calls it once both characteristics are known.
	 */
	public void DevConnected()
	{
		try
		{								
			synchronized (m_handlers)
			{
				if(m_handlers.size()>0)
				{
		    		for(int i=0;i<m_handlers.size();i++)
		    		{
		    			sendDevConnected(m_devaddr,m_handlers.get(i));
		    		}
				}
			}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	
	/**
	 * Sends m_devaddr, which still holds the last connected address, to each handler as
	 * MSG_BLE_DISCONNECTED.
	 */
	public void DevDisconnected()
	{
		try
		{
			synchronized (m_handlers)
			{
				if(m_handlers.size()>0)
				{
		    		for(int i=0;i<m_handlers.size();i++)
		    		{
		    			sendDevDisconnected(m_devaddr,m_handlers.get(i));
		    		}
				}
			}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	
	public void sendDevConnected(String addr,Handler handler)
	{
		try
		{							
			Message tmsg = handler.obtainMessage(VBLEController.MSG_BLE_CONNECTED);
			Bundle tbundle = new Bundle();
			tbundle.putString("DATA", addr);
			tmsg.setData(tbundle);
			handler.sendMessage(tmsg);
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	public void sendDevDisconnected(String addr,Handler handler)
	{
		try
		{							
			Message tmsg = handler.obtainMessage(VBLEController.MSG_BLE_DISCONNECTED);
			Bundle tbundle = new Bundle();
			tbundle.putString("DATA", addr);
			tmsg.setData(tbundle);
			handler.sendMessage(tmsg);
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
		
	/**
	 * Runs after a successful discovery on the main link. It scans services for the read and write
	 * characteristics, enables notifications on the read one, and posts MSG_BLE_CONNECTED once the
	 * counter passes 1. It then lists every service to listeners.
	 */
	public void ServiceDiscovered()
	{
		// When discovery already finished, the method returns at once, so no characteristic is
		// picked or enabled again and no service list is sent. The counter only goes back to 0 on
		// the next link-up.
		if (m_characteristicCounter>1)
		{
			return;	
		}
	  	
		try
		{
			// With no listener registered, nothing is searched, so the characteristics stay null
			// and writes and reads do nothing.
			if(m_handlers.size()>0)
			{
				int tlen = m_btGatt.getServices().size();
				for(int i=0;i<tlen;i++)
		    	{
					MainActivity.AddLog("##  service discovered "+m_btGatt.getServices().get(i).getUuid().toString());

		    		// Type 0: only the three fixed service families are considered, each matched
		    		// on the first 32 bits of its UUID.
		    		if (m_devtype == 0)
		    		{
		    			int serviceuuid = UUidtoNum(m_btGatt.getServices().get(i).getUuid().toString());
		    			if (UUID_SERVERICE==serviceuuid)
				    	{
	    					List<BluetoothGattCharacteristic> tlist = m_btGatt.getServices().get(i).getCharacteristics();
				    		for (int j = 0; j < tlist.size(); j++)
				    		{
				    			if (UUID_CREAD == UUidtoNum(tlist.get(j).getUuid().toString()) )
				    			{
				    				// 開啟讀取特徵的通知
				    				m_cairead = tlist.get(j);
				    				m_btGatt.setCharacteristicNotification(m_cairead,true);
				    				// The 0x2902 descriptor is the standard client characteristic
				    				// configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
				    				// to it makes the device push changes, which arrive in
				    				// onCharacteristicChanged.
				    				BluetoothGattDescriptor descriptor = m_cairead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
				    				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				    				m_btGatt.writeDescriptor(descriptor);
				    				
				    				m_characteristicCounter++;
				    			}
				    			else if (UUID_CWRITE == UUidtoNum(tlist.get(j).getUuid().toString()))
				    			{
				    				// 获得了写入的  characteristic
			    					m_caiwrite = tlist.get(j);
			    					m_characteristicCounter++;
				    			}
				    			// Two hits mean both read and write are known. The break ends the
				    			// search of this service's characteristics only.
				    			if (m_characteristicCounter>1)
				    			{
									// 发送连接成功消息
				    				DevConnected();
				    				break;
				    			}
				    		}
		    			}
		    			else if (UUID_SERVERICE1==serviceuuid)
		    			{
	    					List<BluetoothGattCharacteristic> tlist = m_btGatt.getServices().get(i).getCharacteristics();
				    		for (int j = 0; j < tlist.size(); j++)
				    		{
				    			if (UUID_CREAD1 == UUidtoNum(tlist.get(j).getUuid().toString()) )
				    			{
				    				m_cairead = tlist.get(j);
				    				m_btGatt.setCharacteristicNotification(m_cairead,true);
				    				BluetoothGattDescriptor descriptor = m_cairead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
				    				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				    				m_btGatt.writeDescriptor(descriptor);

				    				m_characteristicCounter++;
				    			}

		    					
				    			// A plain if, not else-if, because both ids are 0xFFE1. For one
				    			// 0xFFE1 characteristic the counter goes 0 to 1 in the read branch
				    			// and 1 to 2 here, and the check below posts MSG_BLE_CONNECTED.
				    			if (UUID_CWRITE1==UUidtoNum(tlist.get(j).getUuid().toString()))
				    			{
			    					m_caiwrite = tlist.get(j);
			    					m_characteristicCounter++;
				    			}
				    			if (m_characteristicCounter>1)
				    			{
									// 发送连接成功消息
				    				DevConnected();
				    				break;
				    			}
				    		}
		    			}
		    			else if (UUID_SERVERICE3==serviceuuid)
		    			{
	    					// Same steps as the other two families, for the 32-bit service id
	    					// 0x6E400001 with read 0x6E400003 and write 0x6E400002.
	    					List<BluetoothGattCharacteristic> tlist = m_btGatt.getServices().get(i).getCharacteristics();
				    		for (int j = 0; j < tlist.size(); j++)
				    		{
				    			if (UUID_CREAD3 == UUidtoNum(tlist.get(j).getUuid().toString()) )
				    			{
				    				m_cairead = tlist.get(j);
				    				m_btGatt.setCharacteristicNotification(m_cairead,true);
				    				BluetoothGattDescriptor descriptor = m_cairead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
				    				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				    				m_btGatt.writeDescriptor(descriptor);

				    				m_characteristicCounter++;
				    			}

		    					
				    			if (UUID_CWRITE3==UUidtoNum(tlist.get(j).getUuid().toString()))
				    			{
			    					m_caiwrite = tlist.get(j);
			    					m_characteristicCounter++;
				    			}
				    			if (m_characteristicCounter>1)
				    			{
									// 发送连接成功消息
				    				DevConnected();
				    				break;
				    			}
				    		}
		    			}
		    		}
		    		else if (m_devtype == 1)
		    		{
    					// Type 1 searches every service, whatever its UUID.
    					List<BluetoothGattCharacteristic> tlist = m_btGatt.getServices().get(i).getCharacteristics();
			    		for (int j = 0; j < tlist.size(); j++)
			    		{
			    			Log.e("Characteristics", tlist.get(j).getUuid().toString());
			    			// The first characteristic with the notify property wins. Its id is
			    			// kept in m_uuid_read because notifications for type 1 are filtered on
			    			// it rather than on the fixed constants.
			    			if ((tlist.get(j).getProperties()&BluetoothGattCharacteristic.PROPERTY_NOTIFY) !=0)
			    			{
			    				m_cairead = tlist.get(j);
			    				m_uuid_read = UUidtoNum(tlist.get(j).getUuid().toString());
			    				m_btGatt.setCharacteristicNotification(m_cairead,true);
			    				BluetoothGattDescriptor descriptor = m_cairead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			    				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			    				m_btGatt.writeDescriptor(descriptor);

			    				// Forced to 2 so the guard at the top of this method sees
			    				// discovery as finished.
			    				m_characteristicCounter = 2;
			    				DevConnected();
			    				break;
			    			}
			    		}
		    		}
		    	}
				// Runs whether or not a characteristic was found, so listeners always get the
				// service list after a successful discovery.
				synchronized (m_handlers)
				{
					for(int i=0;i<m_handlers.size();i++)
			    	{
						SendDeviceServers(m_handlers.get(i));
			    	}
				}
			}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}		
	}
	/**
	 * Posts MSG_BLE_SERVICEFOUND once per service of m_btGatt, in the order getServices returns
	 * them.
	 */
	public void SendDeviceServers(Handler handler)
	{
		try
		{	
			int tlen = m_btGatt.getServices().size();
			for(int i=0;i<tlen;i++)
	    	{
				Message tmsg = handler.obtainMessage(VBLEController.MSG_BLE_SERVICEFOUND);
				Bundle tbundle = new Bundle();
				tbundle.putString("DATA", m_btGatt.getServices().get(i).getUuid().toString());
				tmsg.setData(tbundle);
				handler.sendMessage(tmsg);
	    	}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	/**
	 * Null when there is no main link; otherwise the services as cached by the last discovery.
	 */
	public List<BluetoothGattService> getSupportedGattServices()
	{
		if (null == m_btGatt) return null;
		
		return m_btGatt.getServices();
	}
	
	/**
	 * Callbacks for the main link only. They update m_connectstate and drive discovery, reception
	 * and the write gate.
	 */
	class VDartsBluetoothGattCallback extends BluetoothGattCallback
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			try 
			{
				// Link-up marks the state connected but posts nothing. Listeners hear of the
				// connection only once ServiceDiscovered finds both characteristics.
				if (newState == BluetoothProfile.STATE_CONNECTED) 
				{
					// Attempts to discover services after successful connection.
					m_connectstate = STATE_CONNECTED;
					Log.e("onConnectionStateChange", "STATE_CONNECTED");
					
					// Resetting the counter lets ServiceDiscovered run again on this new link.
					m_characteristicCounter = 0;
					
					m_btGatt.discoverServices();

				} 
				else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
				{
					// Link loss, whether remote or from m_btGatt.disconnect() before close, sets
					// the state and tells listeners.
					m_connectstate = STATE_DISCONNECTED;
					DevDisconnected();
				} 
			}
			catch(Exception ex)
			{
				AddLog(ex.toString());
			}

		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			// A failed discovery is ignored, so no MSG_BLE_CONNECTED is ever posted for that link.
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				ServiceDiscovered();
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
		{
			try
			{
				if (status == BluetoothGatt.GATT_SUCCESS) 
				{
		    		// Read results are passed on only when both the service and the characteristic
		    		// match one of the three fixed families. This filter does not use m_uuid_read.
		    		if (UUidtoNum(characteristic.getService().getUuid().toString()) == UUID_SERVERICE ||
		    			UUidtoNum(characteristic.getService().getUuid().toString()) == UUID_SERVERICE1 ||
		    			UUidtoNum(characteristic.getService().getUuid().toString()) == UUID_SERVERICE3)
		    		{
		    			if (UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD ||
		    				UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD1 ||
		    				UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD3)
		    			{
		    				byte[] data =characteristic.getValue();
		    				if (data != null && data.length > 0) 
			    			{
		    					RecvMsg(data);
			    			}
		    			}
		    		}
				}
			}
			catch(Exception ex)
			{
				AddLog(ex.toString());
			}	
			super.onCharacteristicRead(gatt, characteristic, status);

		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
		{
			// Only a successful write reopens the gate. After a failure, writeVBLEDataDelay sends
			// the next packet only once its delay counter reaches 200.
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				synchronized (VBLEController.this)
				{
					m_writeOnOK = true;
				}
			}
			else
			{
				MainActivity.AddLog("## onCharacteristicWrite "+status);
			}
			super.onCharacteristicWrite(gatt, characteristic, status);

		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
		{

			try
			{
				// Notifications are filtered the same way as reads for type 0, and by the saved
				// notify id for type 1. Everything else is dropped.
				if (m_devtype == 0)
				{
		    		if (UUidtoNum(characteristic.getService().getUuid().toString()) == UUID_SERVERICE ||
		    			UUidtoNum(characteristic.getService().getUuid().toString()) == UUID_SERVERICE1  ||
		    			UUidtoNum(characteristic.getService().getUuid().toString()) == UUID_SERVERICE3 )
		    		{
		    			if (UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD ||
	    				 	UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD1  ||
	    				 	UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD3 )
		    			{
		    				byte[] data =characteristic.getValue();
		    				if (data != null && data.length > 0) 
			    			{
		    					RecvMsg(data);
			    			}	

		    			}
		    		}
				}
				else if (m_devtype ==1)
				{
					// m_uuid_read is 0 until a type 1 discovery sets it.
					if (m_uuid_read ==UUidtoNum(characteristic.getUuid().toString()))
					{
			    		byte[] data =characteristic.getValue();
			    		if (data != null && data.length > 0) {
			    			RecvMsg(data);
			    		}	
					}
				}
			}
			catch(Exception ex)
			{
				AddLog(ex.toString());
			}
			super.onCharacteristicChanged(gatt, characteristic);
		}
		
	}
	
	/**
	 * Starts an asynchronous read when the link is connected and a read characteristic is known.
	 * The value comes back through onCharacteristicRead as MSG_BLE_RECV.
	 */
	public void readVBLEData() 
	{
		if (m_cairead != null && m_connectstate == STATE_CONNECTED) 
		{
    		m_btGatt.readCharacteristic(m_cairead);
		}
	}
	
	/**
	 * Only queues; nothing is sent until writeVBLEDataDelay runs. A null data causes an exception
	 * that is caught and logged.
	 */
	public void writeVBLEData(byte[] data) 
	{
		try
		{
			synchronized (this)
			{
				// 检测link
				if (m_caiwrite != null && m_btGatt != null && m_connectstate ==STATE_CONNECTED)
				{
					
					// Packets of 400 bytes or more are dropped without notice.
					if (data.length<400)
						writeList.add(data);
				}
				else
				{
					// While the link is not ready, the whole queue is cleared and this packet is
					// dropped, so nothing carries over from an old link to the next one.
					writeList.clear();
				}
			}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	/**
	 * Meant to be called repeatedly, with msec as the time since the last call. Each call sends at
	 * most one queued packet: immediately if the last write was acknowledged, otherwise once the
	 * waiting time reaches 200 ms. For example, with msec 20 and no acknowledgement, the counter
	 * reaches 200 on the tenth call and the eleventh call writes.
	 */
	public void writeVBLEDataDelay(int msec) 
	{
		try
		{
			synchronized (this)
			{
				// 检测link
				if (m_caiwrite != null && m_btGatt != null && m_connectstate ==STATE_CONNECTED)
				{
					// 检测队列
					if (writeList.size()>0)
					{
						// 检测延时
						if (m_writeOnOK ||m_writeDelayCounter >=200 )
				    	{
							// Dequeuing happens only here, in FIFO order.
							byte[] data = (byte[])writeList.remove();
							MainActivity.AddLog("##  APP --> BLE : " +new String(data) + "  delay: "+m_writeDelayCounter);
							// Closing the gate and zeroing the counter before the write means the
							// next packet waits for this write's callback, or for 200 ms of calls.
							m_writeOnOK = false;
							m_writeDelayCounter = 0;
							
					    	m_caiwrite.setValue(data);
					        m_btGatt.writeCharacteristic(m_caiwrite); 
				    	}
						else
							m_writeDelayCounter+=msec;
						
						m_wirteSpaceCounter = 0;
					}
					else
					{
						if (m_wirteSpaceCounter>999900)
						{
							m_wirteSpaceCounter = -1000;
							byte[] data = new byte[8];
							MainActivity.AddLog("##  APP --> BLE : [space x 4]");
							data[6] = ((byte)'&');
							data[4] = ((byte)'&');
							data[2] = ((byte)'&');
							data[0] = ((byte)'&');
							data[7] = ((byte)' ');
							data[5] = ((byte)' ');
							data[3] = ((byte)' ');
							data[1] = ((byte)' ');
							m_caiwrite.setValue(data);
					        m_btGatt.writeCharacteristic(m_caiwrite); 
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	/**
	 * Parses only the first dash-separated group of the UUID text as hex, so all UUID comparisons
	 * in this class match on the first 32 bits alone. For example,
	 * "00002af0-0000-1000-8000-00805f9b34fb" gives 0x2AF0 and "6e400003-..." gives 0x6E400003. A
	 * first group above 7fffffff keeps its 32 bits and comes out negative, so it matches none of
	 * the UUID constants.
	 */
	public static int UUidtoNum(String uuidstr) 
	{
		return (int) Long.parseLong(uuidstr.split("-")[0],16);
	}
	public String getDeviceAddr() 
	{
		return m_devaddr;
	}
	public String getDeviceName()
	{
		return m_devname;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////

	public int com_getconnectstu()
	{
		return m_com_connectstu;
	}
	/**
	 * Opens the second link and returns true once connectGatt has been called.
	 * MSG_BLE_COMCONNECTED follows only after discovery finds both characteristics.
	 */
	public boolean com_connect(String addr)
	{
		boolean reValue=false;

		try
		{
			synchronized (this)
			{
				// The status is set to connecting before the address is checked. A rejected
				// address, caught below, returns false with the status left at connecting.
				m_com_connectstu = STATE_CONNECTING;
				m_com_characterCounter=0;
				m_com_isSending = false;
				
				BluetoothDevice comdev = m_btadapter.getRemoteDevice(addr);
				if (comdev ==null)
					return false;
				
				// Any earlier second link is closed first, so at most one m_com_btGatt exists.
				if (m_com_btGatt !=null)
				{
					m_com_btGatt.disconnect();
					m_com_btGatt.close();
					m_com_btGatt =null;
				}

				// This passes m_com_gattcallback, so events from this link never reach the main
				// link's callback.
				m_com_btGatt = comdev.connectGatt(m_context, false, m_com_gattcallback);
				m_com_devaddr = addr;
				reValue = true;
			}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
		return reValue;
	}
	/**
	 * Closes the second link and always posts MSG_BLE_COMDISCONNECTED with the last address, even
	 * if nothing was open. It also runs from the second link's callback when the link drops.
	 */
	public void com_disconnect()
	{
		try
		{
			synchronized (this)
			{
				if (m_btadapter != null && m_com_btGatt !=null)
				{
					m_com_btGatt.disconnect();
					m_com_btGatt.close();
					m_com_btGatt =null;
				}
				m_com_connectstu = STATE_DISCONNECTED;
			}
			// Sent after leaving the lock, so listener code never runs while this instance is
			// locked.
			SendOutHandlesMsg(MSG_BLE_COMDISCONNECTED , m_com_devaddr);
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	/**
	 * Writes immediately instead of queuing. The blocking wait below runs on the calling thread.
	 */
	public void com_send(byte[] data)
	{
		if (m_com_characterWrite != null && m_com_connectstu ==STATE_CONNECTED)					
		{
			try
			{
				// Waits at most five 10 ms sleeps, about 50 ms, for the previous write to be
				// acknowledged, and then writes anyway. Each sleep happens while holding the
				// instance lock.
				for(int i=0;i<5;i++)
				{
					synchronized (this)
					{
						if (m_com_isSending)
						{
							Thread.sleep(10);
						}
					}
				}

				// The flag is set after the write is issued, and the callback clears it again on
				// success.
				synchronized (this)
				{
					m_com_characterWrite.setValue(data);
					m_com_btGatt.writeCharacteristic(m_com_characterWrite);
					m_com_isSending = true;
				}
			}
			catch(Exception ex)
			{
				AddLog(ex.toString());
			}
		}
	}
	
	/**
	 * Callbacks for the second link. It searches only the three fixed families, with no type 1
	 * path, and reports through SendOutHandlesMsg with the COM message codes.
	 */
	class VDartsComBluetoothGattCallback extends BluetoothGattCallback
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			try 
			{
				// discoverServices is called on the gatt passed in, so it applies to the link that
				// changed.
				if (newState == BluetoothProfile.STATE_CONNECTED) 
				{
					gatt.discoverServices();
				} 
				else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
				{
					// A drop sends the link through the same teardown as an explicit
					// com_disconnect.
					com_disconnect();
				} 
			}
			catch(Exception ex)
			{
				AddLog(ex.toString());
			}

		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			// Only runs while no characteristic has been found, and the counter is reset only by
			// com_connect. A later discovery on a link that already found characteristics is
			// skipped.
			if (status == BluetoothGatt.GATT_SUCCESS && m_com_characterCounter < 1) 
			{
				try
				{
					int tlen = gatt.getServices().size();
					for(int i=0;i<tlen;i++)
			    	{
			    			int serviceuuid = UUidtoNum(gatt.getServices().get(i).getUuid().toString());
			    			if (UUID_SERVERICE==serviceuuid)
					    	{
		    					List<BluetoothGattCharacteristic> tlist = gatt.getServices().get(i).getCharacteristics();
					    		for (int j = 0; j < tlist.size(); j++)
					    		{
					    			if (UUID_CREAD == UUidtoNum(tlist.get(j).getUuid().toString()) )
					    			{
					    				// 開啟讀取特徵的通知
					    				m_com_characterRead = tlist.get(j);
					    				gatt.setCharacteristicNotification(m_com_characterRead,true);
					    				BluetoothGattDescriptor descriptor = m_com_characterRead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
					    				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					    				gatt.writeDescriptor(descriptor);
					    				
					    				m_com_characterCounter++;
					    			}
					    			else if (UUID_CWRITE == UUidtoNum(tlist.get(j).getUuid().toString()))
					    			{
					    				// 获得了写入的  characteristic
				    					m_com_characterWrite = tlist.get(j);
				    					m_com_characterCounter++;
					    			}
					    			
					    			// The second link counts as connected only here, when both
					    			// characteristics are known, and listeners get its address as
					    			// MSG_BLE_COMCONNECTED.
					    			if (m_com_characterCounter>1)
					    			{
					    				m_com_connectstu = STATE_CONNECTED;

										// 发送连接成功消息
					    				SendOutHandlesMsg(MSG_BLE_COMCONNECTED,m_com_devaddr);
					    				break;
					    			}
					    		}
			    			}
			    			else if (UUID_SERVERICE1==serviceuuid)
			    			{
		    					List<BluetoothGattCharacteristic> tlist = gatt.getServices().get(i).getCharacteristics();
					    		for (int j = 0; j < tlist.size(); j++)
					    		{
					    			if (UUID_CREAD1 == UUidtoNum(tlist.get(j).getUuid().toString()) )
					    			{
					    				m_com_characterRead = tlist.get(j);
					    				gatt.setCharacteristicNotification(m_com_characterRead,true);
					    				BluetoothGattDescriptor descriptor = m_com_characterRead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
					    				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					    				gatt.writeDescriptor(descriptor);

					    				m_com_characterCounter++;
					    			}

			    					
					    			// As with the main link, 0xFFE1 matches both the read and the
					    			// write checks, so one characteristic brings the counter from
					    			// 0 to 2.
					    			if (UUID_CWRITE1==UUidtoNum(tlist.get(j).getUuid().toString()))
					    			{
				    					m_com_characterWrite = tlist.get(j);
				    					m_com_characterCounter++;
					    			}
					    			if (m_com_characterCounter>1)
					    			{
					    				m_com_connectstu = STATE_CONNECTED;
										// 发送连接成功消息
					    				SendOutHandlesMsg(MSG_BLE_COMCONNECTED,m_com_devaddr);
					    				break;
					    			}
					    		}
			    			}
			    			else if (UUID_SERVERICE3==serviceuuid)
			    			{
		    					List<BluetoothGattCharacteristic> tlist = gatt.getServices().get(i).getCharacteristics();
					    		for (int j = 0; j < tlist.size(); j++)
					    		{
					    			if (UUID_CREAD3 == UUidtoNum(tlist.get(j).getUuid().toString()) )
					    			{
					    				m_com_characterRead = tlist.get(j);
					    				gatt.setCharacteristicNotification(m_com_characterRead,true);
					    				BluetoothGattDescriptor descriptor = m_com_characterRead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
					    				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					    				gatt.writeDescriptor(descriptor);

					    				m_com_characterCounter++;
					    			}

			    					
					    			if (UUID_CWRITE3==UUidtoNum(tlist.get(j).getUuid().toString()))
					    			{
				    					m_com_characterWrite = tlist.get(j);
				    					m_com_characterCounter++;
					    			}
					    			if (m_com_characterCounter>1)
					    			{
					    				m_com_connectstu = STATE_CONNECTED;
										// 发送连接成功消息
					    				SendOutHandlesMsg(MSG_BLE_COMCONNECTED,m_com_devaddr);
					    				break;
					    			}
					    		}
			    			}
			    	}
				}
				catch(Exception ex)
				{
					AddLog(ex.toString());
				}
			}
			super.onServicesDiscovered(gatt, status);
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicRead(gatt, characteristic, status);
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				try
				{
		    		// This link filters reads on the characteristic id alone; the service id is
		    		// not checked.
		    		if (UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD ||
		    			UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD1 ||
		    			UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD3 )
		    		{
	    				byte[] data =characteristic.getValue();
	    				if (data != null && data.length > 0) 
		    			{
	    					SendOutHandlesMsg(MSG_BLE_COMRECV,data);	    					
				    		}

		    			
		    		}
				}
				catch(Exception ex)
				{
					AddLog(ex.toString());
				}
		    	
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicWrite(gatt, characteristic, status);
			
			synchronized (this)
			{
				// Only a successful write clears the sending flag. After a failure, com_send waits
				// its full 50 ms before writing again.
				if (status == BluetoothGatt.GATT_SUCCESS) 
					m_com_isSending = false;
			}
			
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
		{
			super.onCharacteristicChanged(gatt, characteristic);			
			
			// The same id filter as reads. Matching non-empty values are posted as MSG_BLE_COMRECV
			// with the bytes under "DATA".
			if(UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD ||
	   			UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD1 ||
	   			UUidtoNum(characteristic.getUuid().toString()) == UUID_CREAD3 )
			{
				try
				{
					byte[] data =characteristic.getValue();
		    		if (data != null && data.length > 0) 
		    			SendOutHandlesMsg(MSG_BLE_COMRECV,data);	    					
				}
				catch(Exception ex)
				{
					AddLog(ex.toString());
				}
	    	}
		}
		
	}
	
	/**
	 * Broadcasts a message code with a string under "DATA" to each handler. The byte[] overload
	 * uses the same key, so listeners must tell the value's type from the message code.
	 */
	public void SendOutHandlesMsg(int type, String data)
	{
		try
		{
			synchronized (m_handlers)
			{
				if(m_handlers.size()>0)
				{
		    		for(int i=0;i<m_handlers.size();i++)
		    		{
		    			SendHandleMsg(m_handlers.get(i),type ,data);
		    		}
				}
			}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	/**
	 * Byte-array variant of the broadcast, used for data from the second link.
	 */
	public void SendOutHandlesMsg(int type,byte[] data)
	{
		try
		{
			synchronized (m_handlers)
			{
				if(m_handlers.size()>0)
				{
		    		for(int i=0;i<m_handlers.size();i++)
		    		{
		    			SendHandleMsg(m_handlers.get(i), type,data);
		    		}
				}
			}
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	/**
	 * Delivery to one handler. An exception is logged so the loop in the caller carries on with
	 * the rest.
	 */
	private void SendHandleMsg(Handler handler, int type, String data)
	{
		try
		{							
			Message tmsg = handler.obtainMessage(type);
			Bundle tbundle = new Bundle();
			tbundle.putString("DATA", data);
			tmsg.setData(tbundle);
			handler.sendMessage(tmsg);
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}
	private void SendHandleMsg(Handler handler, int type, byte[] data)
	{
		try
		{							
			Message tmsg = handler.obtainMessage(type);
			Bundle tbundle = new Bundle();
			tbundle.putByteArray("DATA", data);
			tmsg.setData(tbundle);
			handler.sendMessage(tmsg);
		}
		catch(Exception ex)
		{
			AddLog(ex.toString());
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	void AddLog(String s)
	{
		// All errors and traces in this class, except a few Log.e calls, go to the activity's log
		// through MainActivity.AddLog.
		MainActivity.AddLog(s);
	}
	
}
