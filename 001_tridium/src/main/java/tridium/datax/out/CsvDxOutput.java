package tridium.datax.out;

/**
 * CsvDxOutput implements an comma-separated without metadata format.
 *
 */
public class CsvDxOutput
  extends DelimitedDxOutput
{
  public String getFileExtension()
  {
    // Used as the file extension for the comma-delimited format.
    return "csv";
  }
  
  public CsvDxOutput()
  {
    // A comma separates cells, and rows end with a newline.
    super(",");
  }
}
