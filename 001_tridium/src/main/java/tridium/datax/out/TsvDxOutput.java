package tridium.datax.out;

/**
 * TsvDxOutput implements an tab-separated without metadata format.
 *
 */
public class TsvDxOutput
  extends DelimitedDxOutput
{
  public String getFileExtension()
  {
    // Used as the file extension for the tab-delimited format.
    return "tsv";
  }

  public TsvDxOutput()
  {
    // A tab separates cells, and rows end with a newline.
    super("\t");
  }
}
