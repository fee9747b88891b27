/*
 * Fixed-capacity byte queue where data is appended at the end and taken from the front. Every
 * operation goes through one synchronized method, so concurrent callers never see a half-finished
 * change. Read lengths travel as a single byte, so any requested length is reduced modulo 256.
 */
package tw.com.lansarix.vdartsgame_android_plugin;

public class LansarixBuffer {
	
    private byte[] m_buffer;
    private int m_counter, m_size;
	
    private static final int TYPE_ADD = 0x01;
    private static final int TYPE_GET = 0x02;
    private static final int TYPE_GETLAST = 0x03;
    private static final int TYPE_CLEAR = 0x04;
    
    public LansarixBuffer(int size)
    {
    	m_buffer = new byte[size];
    	m_counter = 0;
    	m_size = size;
    }
    
    /**
     * Returns a two-byte status for add and the requested bytes for get and get-last. It returns
     * null for clear, for unknown types, and for any read longer than the stored count.
     */
    synchronized private byte[] bufferchg(int type, byte[] buff)
    {
    	byte[] reValue = null;
    	if(type == TYPE_ADD)
    	{
    		// Data that fits the free space is stored; with size 10 and 6 stored, a 4-byte add
    		// fills it and a 5-byte add is rejected.
    		if(buff.length + m_counter <= m_size)
    		{
    			for(int i = 0; i < buff.length; i++)
    			{
    				m_buffer[m_counter+i] = buff[i];
    			}
    			m_counter += buff.length;
    			reValue = new byte[2];
    			reValue[0] = 1;
    			reValue[1] = 0;
    		}
    		else
    		{
    			reValue = new byte[2];
    			reValue[0] = 0;
    			reValue[1] = 0;
    		}
    	}
    	else if(type == TYPE_GET)
    	{
    		// length is passed as an unsigned byte
    		int getlen = buff[0];
    		if(getlen < 0)
    			getlen += 256;
    		if(getlen <= m_counter)
    		{
        		reValue = new byte[getlen];
        		for(int i = 0; i < getlen; i++)
        			reValue[i] = m_buffer[i];
        		// The remaining bytes are shifted to the front so the oldest data always starts at
        		// index 0.
        		m_counter -= getlen;
        		for(int i = 0; i < m_counter; i++)
        			m_buffer[i] = m_buffer[i+getlen];
    		}
    	}
    	else if(type == TYPE_GETLAST)
    	{
    		int getlen = buff[0];
    		if(getlen < 0)
    			getlen += 256;
    		if(getlen <= m_counter)
    		{
    			reValue = new byte[getlen];
    			// Get-last copies the newest bytes without removing them; with 8 stored and a
    			// length of 3, it returns indices 5 to 7.
    			int offset = m_counter - getlen;
    			for(int i = 0; i < getlen; i++)
    				reValue[i] = m_buffer[i + offset];
    		}
    	}
    	else if(type == TYPE_CLEAR)
    	{
    		m_counter = 0;
    	}
    	
    	return reValue;
    }
    
    public int AddToBuff(byte[] data)
    {
    	// Returns 1 when all of the data was stored and 0 when it would exceed the capacity, in
    	// which case nothing is written.
    	int reValue = bufferchg(TYPE_ADD, data)[0];
    	return reValue;
    }
    
    public byte[] GetData(int len)
    {
    	byte tb = 0;
    	// Narrowing to a byte wraps larger lengths, so 300 becomes 44 and the read returns 44
    	// bytes.
    	tb += len;
    	return bufferchg(TYPE_GET, new byte[]{tb});
    }
    
    public byte[] GetLastData(int len)
    {
    	byte[] tb = new byte[1];
    	tb[0] += len;
    	return bufferchg(TYPE_GETLAST, tb);
    }
    
    public void Clear()
    {
    	// Only the count is reset, and the old bytes are overwritten by later adds.
    	bufferchg(TYPE_CLEAR, null);
    }
    

}
