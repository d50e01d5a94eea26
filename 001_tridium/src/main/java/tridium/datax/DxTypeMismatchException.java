package tridium.datax;

/**
 * DxTypeMismatchException is thrown when a value of one type
 * is accessed as another type.
 */
public class DxTypeMismatchException
  extends DxException
{

  public DxTypeMismatchException(int from, int to)
  {
    // Both codes index TC_TYPES, so an unknown code throws ArrayIndexOutOfBoundsException instead
    // of building the message.
    super(DxConst.TC_TYPES[from] + " -> " + DxConst.TC_TYPES[to]);
  }

}
