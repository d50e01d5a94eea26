package tridium.foundation.dataspecies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import tridium.foundation.DataSpecies;
import tridium.foundation.DataSpeciesInfo;
import tridium.foundation.FacetValues;
import tridium.foundation.util.TextUtil;

/**
 * The DecimalFormat class represents how a number or decimal will be displayed.
 * The major attributes of this class include:<ul>
 * <li><b>forceSign</b>   show the sign even if it is plus</li>
 * <li><b>precision</b>   actual number of digits to be displayed</li>
 * </ul>
 */
public class DsDecimalFormat extends DataSpecies
{
    /**
     * The constructor.
     */
    public DsDecimalFormat()
    {
    }
    
    /**
     * The constructor.
     *
     * @param precision the precision for the decimal points.
     */
    public DsDecimalFormat(int precision)
    {
        // The value is cast to a byte, so values outside -128..127 wrap around.
        this.precision = (byte)precision;
    }
    
    public DsDecimalFormat(boolean forceSign, int precision)
    {
        this.setForceSign(forceSign);
        this.precision = (byte)precision;
    }
    
    /**
     * Format the given float using this format.
     */
    public String format(float val)
    {
        return TextUtil.formatFloat(this, val);
    }
    
    /**
     * Format the given double using this format.
     */
    public String format(double val)
    {
        return TextUtil.formatDouble(this, val);
    }
    
    /**
     * Return true is the sign is to be shown even if it is plus.
     */
    public boolean isForceSign()
    {
        return (flags & FORCE_SIGN) != 0;
    }
    
    /**
     * If forceSign is true, the sign will be shown, even if it is plus.
     */
    public void setForceSign(boolean b)
    {
        // Only the FORCE_SIGN bit is changed; any other flag bits are kept.
        if (b)
            flags |= FORCE_SIGN;
        else
            flags &= ~FORCE_SIGN;
    }
    
    /**
     * Answer the number of decimal points displayed.
     */
    public int getPrecision()
    {
        return precision;
    }
    
    /**
     * Set the number of decimal points displayed.
     */
    public void setPrecision(int precision)
    {
        this.precision = (byte)precision;
    }
    
    /**
     * Return compact form(1) typecode of this DataSpecies.
     */
    public int getTypeCode()
    {
        return 33;
    }
    
    /**
     * Answer true if o is equal to this DataSpecies object,
     * otherwise answer false.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof DsDecimalFormat)) return false;
        DsDecimalFormat that = (DsDecimalFormat) o;
        // Only flags and precision decide equality, matching what clone, copyFrom and
        // serialization carry.
        return that.flags == flags &&
               that.precision == precision;
    }

    /**
     * Create and return a copy (clone) of this object.
     */
    public Object clone()
    {
        DsDecimalFormat that = new DsDecimalFormat();
        that.flags     = this.flags;
        that.precision = this.precision;
        return that;
    }

    /**
     * Copy the data from that to this.
     */
    public void copyFrom(Object o)
    {
        DsDecimalFormat that = (DsDecimalFormat) o;
        flags = that.flags;
        precision = that.precision;
    }

    /**
     * Answer string rep of the current obj.
     */
    public String toString(FacetValues facets)
    {
        String sign = isForceSign() ? "+" : "";
        // The text form is "+.2" or ".2".
        return sign + "." + precision;
    }
    
    /**
     * Return name of editor class to use.
     * @return the editor class name.
     */
    public String getEditorClassName()
    {
        return "tridium.ui.editors.DsDecimalFormatEditor";
    }
    
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The byte order here must match the order readExternal reads.
        output.writeByte(flags);
        output.writeByte(precision);
    }

    public void readExternal(ObjectInput input) throws IOException
    {
        flags = input.readByte();
        precision = input.readByte();
    }
    
    public DataSpeciesInfo getInfo() { return info; }
    
    // Class variables
    private static Class dsDecimalFormatClass;
    protected static final DataSpeciesInfo info = new DataSpeciesInfo(dsDecimalFormatClass != null ? dsDecimalFormatClass : (dsDecimalFormatClass = classForName("tridium.foundation.dataspecies.DsDecimalFormat")));
    
    // Class initialization
    static 
    {
        info.setProgramAccessible(false);
        info.add("forceSign",  1, 0);
        info.add("precision",  5, 0);
    }
    
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    

    
    // Instance Variables
    private byte flags;
    private byte multiplier;
    /**
     * A precision of 2 applies when none is given.
     */
    private byte precision = 2;
    
    // Class Variables
    private static final int FORCE_SIGN = 1 << 0;
}
