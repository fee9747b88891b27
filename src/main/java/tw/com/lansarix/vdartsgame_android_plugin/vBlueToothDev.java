/*
 * Bluetooth device record holding a name, an address, a signal strength and a BLE flag. It can
 * also be rebuilt from a string that joins the name and address with DEV_DEVIDER.
 */
package tw.com.lansarix.vdartsgame_android_plugin;

public class vBlueToothDev {
	
	private String m_name, m_addr;
	private int m_rssi; 
	private boolean m_isble;
	
	public final static String DEV_DEVIDER = "</vBlueToothDev>";
	
	public boolean isBLE()
	{
		return m_isble;
	}
	
	public void setBLE(boolean val)
	{
		m_isble = val;
	}
	
	public vBlueToothDev()
	{
		m_name = "";
		m_addr = "";
		m_rssi = -100;
		m_isble = false;
	}
	
	/**
	 * This constructor leaves m_rssi at 0, unlike the -100 set by the no-argument constructor.
	 */
	public vBlueToothDev(String name, String addr)
	{
		if(name != null)
		{
			m_name = name;
		}
		else
		{
			m_name = "";
		}
		m_addr = addr;
		m_isble = false;
	}
	
	public vBlueToothDev(String devString)
	{
		m_name = "";
		m_addr = "";
		m_isble = false;
		
		// A string without the divider leaves the name and address empty, and any parts after the
		// address are ignored.
		String[] devtemp = devString.split(DEV_DEVIDER);
		if(devtemp.length > 1)
		{
			m_name = devtemp[0];
			m_addr = devtemp[1];
		}
	}
	
	
	public String GetName()
	{
		if(m_name != null)
			return m_name;
		else
			return "";
	}
	
	public String GetAddr()
	{
		return m_addr;
	}
	
	public void SetName(String name)
	{
		m_name = name;
	}
	
	public void SetAddr(String addr)
	{
		m_addr = addr;
	}
	
	public void SetRSSI(int rssi)
	{
		m_rssi = rssi;
	}
	
	public int GetRSSI()
	{
		return m_rssi;
	}

}
