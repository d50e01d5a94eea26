/*
 * Builds random session ids and maps them to HttpSessionImpl objects in a Hashtable. The
 * constructor resolves the local host address once and stores it in a byte template. Each new id
 * copies that template, overwrites its first 8 bytes with SecureRandom output and encodes the 14
 * bytes as base-32 text. setSession keeps drawing ids until one is not already a key, then stores
 * the session under it.
 */
package sun.servlet.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class SessionContextImpl implements HttpSessionContext
{

    public SessionContextImpl()
    {
        sessions = new Hashtable();
        // Must run after the map exists, and it resolves the host address, so construction can
        // block on a name lookup.
        initializeSessionIdTemplate();
    }

    public HttpSession getSession(String s)
    {
        return (HttpSession)sessions.get(s);
    }

    public Enumeration getIds()
    {
        return sessions.keys();
    }

    public synchronized String setSession(HttpSessionImpl httpsessionimpl)
    {
        String s = generateSessionId();
        // On a collision a fresh random id is drawn; being synchronized, two callers cannot both
        // claim the same free id.
        while(sessions.containsKey(s))
            s = generateSessionId();
        sessions.put(s, httpsessionimpl);
        return s;
    }

    public void removeSession(String s)
    {
        if(getSession(s) != null)
            sessions.remove(s);
    }

    public InetAddress getLocalHost()
    {
        // Lazy, checked again under the lock so the lookup runs once; when the host name cannot be
        // resolved the loopback literal is used instead.
        if(mLocalHost == null)
            synchronized(this)
            {
                if(mLocalHost == null)
                    try
                    {
                        mLocalHost = InetAddress.getLocalHost();
                    }
                    catch(UnknownHostException unknownhostexception)
                    {
                        try
                        {
                            mLocalHost = InetAddress.getByName("127.0.0.1");
                        }
                        catch(UnknownHostException unknownhostexception1) { }
                    }
            }
        return mLocalHost;
    }

    protected void initializeSessionIdTemplate()
    {
        int i = 8;
        // Template layout: bytes 0-7 are left for random data, 8-11 take the first four address
        // bytes, 12-13 a two-byte counter.
        mSessionIdTemplate = new byte[i + 6];
        System.arraycopy(getLocalHost().getAddress(), 0, mSessionIdTemplate, i, 4);
        i += 4;
        int j = 0;
        // j is 0, so both counter bytes are written as zero.
        mSessionIdTemplate[i++] = (byte)(j >> 8 & 0xff);
        mSessionIdTemplate[i++] = (byte)(j & 0xff);
    }

    synchronized int generateSessionIdCount()
    {
        return mSessionIdCounter++;
    }

    String generateSessionId()
    {
        byte abyte0[] = new byte[mSessionIdTemplate.length];
        System.arraycopy(mSessionIdTemplate, 0, abyte0, 0, mSessionIdTemplate.length);
        byte abyte1[] = new byte[8];
        sRandom.nextBytes(abyte1);
        // Only the first 8 bytes vary per id; the rest come from the shared template.
        System.arraycopy(abyte1, 0, abyte0, 0, abyte1.length);
        return convertSessionIdBytesToSessionId(abyte0);
    }

    String convertSessionIdBytesToSessionId(byte abyte0[])
    {
        // For 14 bytes: 112 / 5 = 22, and 22 % 5 = 2, so the array gets 23 chars, which matches
        // the 23 five-bit steps the loop takes.
        int i = (abyte0.length * 8) / 5;
        if(i % 5 != 0)
            i++;
        char ac[] = new char[i];
        int j = 0;
        int k = 0;
        int l = 0;
        for(l = 0; j < abyte0.length; l++)
        {
            int i1 = 0;
            // k is the bit offset in the current byte; up to offset 3 all five bits lie in this
            // byte, and masking with 0x1f drops sign-extended bits.
            if(k <= 3)
            {
                i1 = abyte0[j] >> (3 - k) & 0x1f;
            } else
            {
                // Otherwise the group straddles two bytes; for k = 6 the low 2 bits of this byte
                // shift up and the top 3 bits of the next byte fill in; past the last byte the
                // missing bits stay zero.
                i1 = abyte0[j] << 5 - (8 - k);
                if(j + 1 < abyte0.length)
                    i1 |= abyte0[j + 1] >> 8 - (5 - (8 - k)) & sSecondByteMasks[5 - (8 - k)];
                i1 &= 0x1f;
            }
            ac[l] = sBitChars[i1];
            k += 5;
            if(k >= 8)
            {
                j++;
                k -= 8;
            }
        }

        return new String(ac);
    }

    private int mSessionIdCounter;
    private InetAddress mLocalHost;
    private byte mSessionIdTemplate[];
    private static final SecureRandom sRandom = new SecureRandom();
    /**
     * 32 symbols, indexed by each 5-bit value.
     */
    private static final char sBitChars[] = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 
        'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 
        'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', 
        '4', '5'
    };
    private static final int sSecondByteMasks[] = {
        0, 1, 3, 7, 31
    };
    private Hashtable sessions;

}
