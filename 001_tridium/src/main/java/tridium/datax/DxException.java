/*
 * Checked exception for DataX failures, carrying only a message.
 */
package tridium.datax;

/**
 * DataX platform exception.
 */

public class DxException extends Exception
{
    public DxException(String msg)
    {
        super(msg);
    }
}
