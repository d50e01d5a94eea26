/*
 * Starts a standalone window showing a Chart filled with random data: five float series and one
 * enum series, each of 25 records spaced 20 minutes apart from the time of class load. The series
 * go into a Data object with the default time zone, the chart lexicons are read from class
 * resources, images come through a classpath loader, and the chart is shown in a TFrame.
 */
package tridium.web.cx.pub;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

import tridium.ui.swing.TFrame;
import tridium.web.cx.pub.data.Data;
import tridium.web.cx.pub.data.EnumRecord;
import tridium.web.cx.pub.data.FloatRecord;
import tridium.web.cx.pub.data.Series;
import tridium.web.pub.Lexicon;

//////////////////////////////////////////////////////////////////////////
// Test
//////////////////////////////////////////////////////////////////////////

/**
 * Standalone harness that shows a Chart filled with generated data.
 */
public class Test
{

////////////////////////////////////////////////////////////////
// Record Generation
////////////////////////////////////////////////////////////////

  public static Series genFloat(String name, String unit, double base, double range)
  {
    // Each record is timeMult (20 minutes) after the previous one, so 25 records span 8 hours from
    // Test.base; values are uniform in [base, base+range). The parameter base shadows the static
    // field, hence Test.base.
    FloatRecord[] r = new FloatRecord[25];
    for (int i = 0; i < r.length; ++i)
      r[i] = new FloatRecord(Test.base + Test.timeMult*i, (float)(rand.nextFloat()*range + base));
    return new Series(name, unit, r);
  }

  public static Series genEnum(String name, String[] tags)
  {
    EnumRecord[] r = new EnumRecord[25];
    for (int i = 0; i < r.length; ++i)
      r[i] = new EnumRecord(Test.base + Test.timeMult*i, Math.abs(rand.nextInt()) % tags.length);
    return new Series(name, tags, r);
  }

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  public static void main(String[] args)
    throws IOException
  {
    String uf = "\u00baF";
    String[] tags1 = { "Inactive", "Active" };
    String[] tags2 = { "Off", "On", "Fast" };

    // A range of 0.001 makes an almost flat series.
    Series s1 = genFloat("alpha 1",   uf, 30,   0.001);
    // s2 reuses s1's record array under another name.
    Series s2 = new Series("alpha 2", uf, (FloatRecord[])s1.records);
    Series s3 = genFloat("beta",      "kWh", 900,  50);
    Series s4 = genFloat("gamma",     "kWh", 1100, 1000);
    Series s5 = genFloat("delta",     "kWh", 1000, 1000);
    Series s6 = genEnum ("epislon",   tags2);

    Data data = new Data("My Test Chart",
                    new Series[] { s1, s2, s3, s4, s5, s6 },
                    TimeZone.getDefault());

    // The harness runs outside any host container, so it reads the chart's lexicons itself.
    Chart chart = new Chart(Lexicon.merge(lexicon("chart.properties"), lexicon("calendar.properties")),
      new TestImageLoader(), data);

    TFrame f = new TFrame("Test");
    chart.setSize(600,400);
    f.getContentPane().add(chart);
    f.setLocation(100, 100);
    f.pack();
    f.setVisible(true);
  }

  static Lexicon lexicon(String file)
    throws IOException
  {
    Properties p = new Properties();
    // The file is looked up relative to this class's package.
    InputStream in = Test.class.getResourceAsStream(file);
    p.load(in);
    in.close();
    // The Lexicon is given an empty second Properties.
    return new Lexicon(p, new Properties());
  }

////////////////////////////////////////////////////////////////
// TestImageLoader
////////////////////////////////////////////////////////////////

  static class TestImageLoader implements ImageLoader
  {
    public Image getImage(String res)
    {
      // Images are read from a fixed absolute classpath directory.
      URL url = getClass().getResource("/tridium/web/cx/pub/images/"+res);
      return Toolkit.getDefaultToolkit().getImage(url);
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static long SECOND = 1000L;
  public static long MINUTE = SECOND*60L;
  public static long HOUR   = MINUTE*60L;
  public static long DAY    = HOUR*24L;
  /**
   * MONTH is a fixed 30 days, so YEAR is 360 days.
   */
  public static long MONTH  = DAY*30L;
  public static long YEAR   = MONTH*12L;

  /**
   * All generated timestamps start at the time the class loads.
   */
  static long base = System.currentTimeMillis();
  /**
   * HOUR/3 gives a 20-minute spacing between records.
   */
  static long timeMult = HOUR/3L;

////////////////////////////////////////////////////////////////
// Static Fields
////////////////////////////////////////////////////////////////

  public static Random rand = new Random();

}
