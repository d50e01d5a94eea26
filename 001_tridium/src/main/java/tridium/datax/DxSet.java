/*
 * Holds a table of DxSetRow objects with shared column metadata and a name-to-DxObject attribute
 * map. It writes and reads the table as attributes, then metadata, then a row count, then the
 * rows. The rows array can carry spare capacity, so count, not rows.length, marks how many entries
 * are live rows. Rows can be appended, appended into a fixed-size window, replaced, deleted and
 * sorted by a column. Given r or R and a file name, main reads a set from that file and prints it.
 */
package tridium.datax;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tridium.datax.io.DxIOUtil;
import tridium.datax.io.DxInputStream;
import tridium.datax.io.DxOutputStream;

public class DxSet
    implements DxConst
{

    /////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////

    public DxSet()
    {
    }

    protected void init(DxSetMetaData meta, DxSetRow[] rows)
    {
        // A null meta keeps the current metaData, which for a new set is an empty-constructed
        // DxSetMetaData. The given array is kept rather than copied, and every slot in it counts
        // as a row.
        if (meta != null)
            this.metaData = meta;
        this.rows = rows;
        this.count = rows.length;
    }

    public DxSet(DxSetMetaData meta, Vector rows)
    {
        // Copies the Vector's elements into an array of exactly its size, so the set starts with
        // no spare capacity.
        DxSetRow[] arrayRows = new DxSetRow[rows.size()];
        rows.copyInto(arrayRows);
        init(meta, arrayRows);
    }

    public DxSet(DxSetMetaData meta, DxSetRow[] rows)
    {
        init(meta, rows);
    }

    public DxSet(DxSetMetaData meta, DxSetRow row)
    {
        DxSetRow[] rows = { row };
        init(meta, rows);
    }

    public DxSet(int[] types, String[] names, Vector rows)
    {
        this(new DxSetMetaData(types, names), rows);
    }

    public DxSet(int[] types, String[] names, DxSetRow[] rows)
    {
        init(new DxSetMetaData(types, names), rows);
    }

    public DxSet(int[] types, String[] names, DxSetRow row)
    {
        DxSetRow[] rows = { row };
        init(new DxSetMetaData(types, names), rows);
    }

    /////////////////////////////////////////////////////////////////
    // Public Methods
    /////////////////////////////////////////////////////////////////

    public final DxSetMetaData getMetaData()
    {
        return this.metaData;
    }

    public final int getRowCount()
    {
        return count;
    }

    public final DxSetRow getRow(int i)
    {
        return rows[i];
    }

    public DxSetRow[] getRows()
    {
        return rows;
    }

    public void append(DxSetRow row)
    {
        // When the array is full, capacity becomes 10 if there are fewer than 5 rows, else it
        // doubles. For example, 0 rows grows to 10 and 10 rows grows to 20; a full array with
        // fewer than 5 rows is shorter than 10, so it always grows.
        if (rows.length == count)
        {
            int newSize;
            if (count < 5)
                newSize = 10;
            else
                newSize = count * 2;

            DxSetRow[] newrows = new DxSetRow[newSize];
            System.arraycopy(rows, 0, newrows, 0, count);

            rows = newrows;
        }
        rows[count++] = row;
    }

    /**
     * Keeps a sliding window of n rows. Below n it appends normally; otherwise it drops rows[0],
     * copies rows 1 to n-1 into a new array of exactly n, and puts the new row last. For example,
     * with n=3 and rows A,B,C, adding D gives B,C,D.
     */
    public void appendShift(DxSetRow row, int n)
    {
        // if we've got room, then append
        if (count < n)
        {
            append(row);
            return;
        }

        // otherwise, make a new array
        DxSetRow[] newRows = new DxSetRow[n];
        System.arraycopy(rows, 1, newRows, 0, n - 1);
        rows = newRows;
        count = n;

        // now append the new row
        rows[n - 1] = row;
    }

    public void append(DxSetRow[] rows, int add)
    {
        // The parameter rows shadows the field, hence this.rows. When room is short, the array
        // grows to exactly count + add with no spare space, then the first add entries of the
        // argument are copied after the live rows.
        if (this.rows.length < count + add)
        {
            DxSetRow[] newRows = new DxSetRow[count + add];
            System.arraycopy(this.rows, 0, newRows, 0, count);
            this.rows = newRows;
        }
        System.arraycopy(rows, 0, this.rows, count, add);
        count = count + add;
    }

    public void replace(int ix, DxSetRow row)
    {
        rows[ix] = row;
    }

    public void delete(int ix)
    {
        // Later rows shift down one slot to close the gap. Deleting the last row skips the copy,
        // and the old last slot keeps its reference but lies beyond count.
        count--;
        if (ix < count)
            System.arraycopy(rows, (ix + 1), rows, ix, count - ix);
    }

    /**
     * Sort the rows of the DxSet by the given column.
     *
     * Will only work if the DxObject type of colNum
     * supports compareTo.
     */
    public void sort(int colNum)
        throws DxTypeMismatchException
    {
        sort(colNum, false); // ascending sort
    }

    /**
     * Sort the rows of the DxSet by the given column.
     *
     * Will only work if the DxObject type of colNum
     * supports compareTo.
     */
    public void sort(int colNum, boolean descending)
        throws DxTypeMismatchException
    {
        // Compares each row i with every row j from i onward and swaps whenever row j should come
        // first, so after pass i the smallest key (or, if descending, the largest) sits at i. This
        // takes quadratic time, and equal keys need not keep their order.
        DxSetRow rowHold;
        boolean swapFlag;
        for (int i = 0; i < count; ++i)
        {
            for (int j = i; j < count; ++j)
            {
                rowHold = rows[i];
                if (descending)
                    swapFlag = rows[i].getDxObject(colNum).compareTo(rows[j].getDxObject(colNum)) < 0;
                else
                    swapFlag = rows[i].getDxObject(colNum).compareTo(rows[j].getDxObject(colNum)) > 0;
                if (swapFlag)
                {
                    rows[i] = rows[j];
                    rows[j] = rowHold;
                }
            }
        }
    }

    public final DxObject getAttribute(String name)
    {
        // Returns null when no attribute has that name, as Hashtable.get does.
        return (DxObject)this.attributes.get(name);
    }

    public String[] getAttributeNames()
    {
        // Names come back in Hashtable enumeration order, which is not sorted.
        String[] ret = new String[this.attributes.size()];
        Enumeration keys = this.attributes.keys();
        int i = 0;
        while (keys.hasMoreElements())
        {
            ret[i] = (String)keys.nextElement();
            i++;
        }
        return ret;
    }

    public void putAttribute(String name, DxObject value)
    {
        this.attributes.put(name, value);
    }

    public Object clone()
    {
        // Copies only the live row references into an array of exact size. The row objects, the
        // metadata and the attributes Hashtable are shared with the original, so putAttribute on
        // either set affects both.
        DxSetRow[] rowsClone = new DxSetRow[this.count];
        System.arraycopy(this.rows, 0, rowsClone, 0, this.count);
        DxSet dsClone = new DxSet();
        dsClone.init(this.metaData, rowsClone);
        dsClone.attributes = this.attributes;
        return dsClone;
    }

    public void writeExternal(DxOutputStream dos) throws DxException, IOException
    {
        // This order must match readExternal: attributes, metadata, row count, then each row's
        // elements written against the metadata.
        dos.writeAttributes(this.attributes);
        this.metaData.writeExternal(dos);
        dos.writeInt(this.count);
        int size = this.count;
        for (int i = 0; i < size; i++)
            dos.writeRow(this.metaData, this.rows[i].getElements());
    }

    public void readExternal(DxInputStream dis) throws IOException
    {
        // Reads into the existing attribute table and metaData object. A negative row count is
        // rejected with IOException, and rows are gathered in a Vector, then copied to an array of
        // exact size.
        dis.readAttributes(this.attributes);
        this.metaData.readExternal(dis);
        int n = dis.readInt();
        if (n < 0)
            throw new IOException("Invalid row count: " + n);
        Vector rowList = new Vector();
        for (int i = 0; i < n; i++)
            rowList.addElement(new DxSetRow(dis.readRow(this.metaData)));
        this.rows = new DxSetRow[rowList.size()];
        rowList.copyInto(this.rows);
        this.count = this.rows.length;
    }

    public void dump()
    {
        System.out.println("--- DataSet ---");

        String[] attrNames = this.getAttributeNames();

        if (attrNames.length > 0)
        {
            System.out.println("Attributes");
            for (int i = 0; i < attrNames.length; ++i)
            {
                System.out.println("  " + attrNames[i] + "=\"" + this.getAttribute(attrNames[i]) + "\"");
            }
        }

        System.out.println("MetaData");
        this.metaData.dump();
        System.out.println("Rows");
        for (int i = 0; i < count; ++i)
        {
            System.out.println("  " + rows[i]);
        }
        System.out.println("---------------");
    }

    /////////////////////////////////////////////////////////////////
    // Static Methods
    /////////////////////////////////////////////////////////////////

    public static void main(String[] argv) throws Exception
    {
        // Needs a mode letter and a file name. For r or R it reads the file through
        // DxIOUtil.readSet, prints it with dump, then closes the stream.
        if (argv.length < 2)
        {
            System.out.println("usage: <r|w> <filename>");
            return;
        }

        switch (argv[0].charAt(0))
        {
            case 'w':
                break;
            case 'W':
                break;
            case 'r':
            case 'R':
                {
                    FileInputStream is = new FileInputStream(argv[1]);
                    DxSet ds = DxIOUtil.readSet(is);
                    ds.dump();
                    is.close();
                }
                break;
        }
    }


    /////////////////////////////////////////////////////////////////
    // Instance Fields
    /////////////////////////////////////////////////////////////////

    private DxSetMetaData metaData = new DxSetMetaData();
    /**
     * Starts as a zero-length array, so the first single-row append grows it to 10.
     */
    private DxSetRow[] rows = new DxSetRow[0];
    private int count = 0;
    private Hashtable attributes = new Hashtable(21);

}
