/*
 * Looks up strings in two Properties tables. The master table is read from a class resource. The
 * locale table is fetched from the applet's server, with Accept-Language set to the applet's
 * language. Lookups check the locale table first, then the master table. make caches each lexicon
 * by resource name in a static table, and a failed load is printed and leaves that table empty
 * rather than throwing. merge chains two lexicons.
 */
package tridium.web.pub;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;

/**
 *  Define a set of name=value pairs, where have a merged set of default
 *  properties and localized properties.
 *
 *
 */
public class Lexicon {
    /**
     * The cache key is only the resource name; the class and language passed to make play no part
     * in it.
     */
    static Hashtable cache = new Hashtable();

    Properties mp;  //Master Properties
    Properties lp;  //Locale Properties

    public static
    Lexicon make(TApplet applet, Class c, String sub) {

        Lexicon loc = (Lexicon)cache.get(sub);
        if (loc == null) {
            System.out.println("Lexicon.load(" + sub + ")");
            Properties mp = new Properties();
            Properties lp = new Properties();

            // Any failure here, such as a missing resource, is caught and printed, and the master
            // table stays empty.
            try {
                InputStream i = c.getResourceAsStream(sub);
                mp.load(i);
                i.close();
            }
            catch(Throwable e) {
                e.printStackTrace();
            }

            URL url = null;

            try {
                // When the applet has no language set, the server is not contacted and the locale
                // table stays empty.
                if (applet.lang != null) {
                    url = applet.getUrl("/lexicon/"+sub);
                    URLConnection conn = url.openConnection();
                    conn.setRequestProperty("Accept-Language", applet.lang);
                    conn.connect();
                    InputStream i = conn.getInputStream();
                    lp.load(i);
                    i.close();
                }
            }
            catch(Throwable e) {
                System.out.println("  Not found on server: " + url);
                // A file missing on the server gets only a short message; any other error also
                // prints a stack trace.
                if (!(e instanceof FileNotFoundException)) e.printStackTrace();
            }

            // The lexicon is cached even if both loads failed, so later calls with the same name
            // do not try again.
            cache.put(sub, loc = new Lexicon(mp, lp));
        }

        return loc;

    }

    static public Lexicon merge(Lexicon l1, Lexicon l2) {return new MergedLexicon(l1, l2);} 

    public String get (String key, String df) {String ret = get(key); if (ret == null) return df; else return ret;}

    public String get (String key) {
        // Locale values override master values for the same key.
        String ret = (String)lp.get(key);
        if (ret == null)
            ret = (String)mp.get(key);

        return ret;
    }

    public String getText(String key) {
        // Falls back to the key itself: getText("ok") returns "ok" when neither table has it.
        return get(key, key);
    }

    public Lexicon (Properties mp, Properties lp) {
        this.mp = mp;
        this.lp = lp;
    }

    public Lexicon () {}

    /**
     * Built with the no-argument constructor, so its own tables stay null. It overrides
     * get(String), and the inherited get(key, df) and getText reach this override.
     */
    static private class MergedLexicon extends Lexicon {
        public String get (String key) {
            // The first lexicon wins; the second is asked only when the first returns null.
            String ret = firstLex.get(key);
            if (ret == null)
                ret = secondLex.get(key);

            return ret;
        }

        private Lexicon firstLex;
        private Lexicon secondLex;
        public MergedLexicon(Lexicon l1, Lexicon l2) {
            firstLex = l1;
            secondLex = l2;
        }
    }
}
