/*
 * Base applet that seals the Applet lifecycle methods and forwards each one to an empty do-hook,
 * reading the link-target and language parameters before doInit runs. Typed parameter readers fall
 * back to a default. URL specs resolve against the document base, and a special host name is
 * swapped for the document's host. The showDocument overloads pick a frame target by whether a URL
 * contains a scheme. Static helpers test a packed permission mask and escape names into a
 * letter-led identifier form with '$' hex codes that unescape reverses.
 */
package tridium.web.pub;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * TApplet.
 * <pre>
 * Base applet class.
 * Current features:
 * < override doInit(),doStart(),doStop(),doDestroy()
 * < showDocument picks a relative or absolute target
 * < parameter helper methods: getParameter(), getParameterInt(),
 *   getParameterBoolean() and getParameterUrl()
 **/
public class TApplet extends Applet {
    /**
     * Reads the target and language parameters, then calls doInit().
     **/
    public final void init() {
        // Both targets are read before doInit so overrides can rely on them; a missing one stays
        // null, which makes showDocument fall back to the context's untargeted call.
        relTarget = getParameter("relativeTarget");
        absTarget = getParameter("absoluteTarget");
        // fetch the language attribute
        lang = getParameter("lang", lang);
        doInit();
    }

    /**
     * Override this instead of the Applet init method.
     **/
    public void doInit() {
    }


    /**
     * start, stop and destroy are final like init, so subclasses hook in only through the
     * do-methods.
     */
    public final void start() {
        doStart();
    }

    public void doStart() {
    }


    public final void stop() {
        doStop();
    }

    public void doStop() {
    }


    public final void destroy() {
        doDestroy();
    }

    public void doDestroy() {
    }


    public void refresh() {
    }


    public void setClearOnUpdate(boolean clear) {
        this.shouldClear = clear;
    }


    public void update(Graphics g) {
        // With clearing off, paint draws over whatever the previous frame left; with it on, the
        // fill uses the background colour and the foreground colour is restored before paint.
        if (shouldClear) {
            Dimension s = getSize();
            g.setColor(getBackground());
            g.fillRect(0, 0, s.width, s.height);
            g.setColor(getForeground());
        }

        paint(g);
    }

    /**
     * Relative URLs open in the relative target, absolute ones
     * in the absolute target.
     **/
    public void showDocument(String url)
            throws MalformedURLException {
        showDocument(url, (url.indexOf("://") == -1) ? relTarget : absTarget);
    }

    public void showDocument(String url, String target)
            throws MalformedURLException {
        showDocument(getUrl(url), target);
    }

    public void showDocument(URL url, String target) {
        // A null target means no target parameter was given.
        if (target != null)
            getAppletContext().showDocument(url, target);
        else
            getAppletContext().showDocument(url);
    }

    private String relTarget = null;
    private String absTarget = null;
    private boolean shouldClear = true;

    /**
     * Get a string parameter or value if not set
     * or set to "null".
     **/
    public String getParameter(String name, String value) {
        String s = getParameter(name);
        // The literal string "null" is treated as unset, so a page can blank out a value
        // explicitly.
        return ((s == null) || s.equals("null")) ? value : s;
    }

    /**
     * Get a string integer parameter or defaultValue
     * if not set.
     **/
    public int getParameterInt(String name, int defaultValue) {
        return getParameterInt(name, defaultValue, 10);
    }

    public int getParameterInt(String name, int defaultValue, int radix) {
        String s = getParameter(name);
        if ((s == null) || (s.length() == 0))
            return defaultValue;

        // strip quotes around the number
        int startPos = 0;
        int endPos = s.length();
        // At most one quote is removed from each end, so "\"ff\"" with radix 16 leaves "ff" and
        // yields 255.
        if (s.charAt(0) == '\"')
            startPos++;
        if (s.charAt(endPos - 1) == '\"')
            endPos--;

        String substring = s.substring(startPos, endPos);
        try {
            // Any value that does not parse in the given radix gives defaultValue instead of an
            // exception.
            return Integer.parseInt(substring, radix);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Get a string boolean parameter or defaultValue
     * if not set.
     **/
    public boolean getParameterBoolean(String name, boolean defaultValue) {
        String s = getParameter(name);
        if (s == null)
            return defaultValue;
        // Only a missing parameter uses defaultValue; any present value other than "true" in any
        // case, including an empty one, yields false.
        return s.equalsIgnoreCase("true");
    }

    /**
     * Get a string URL parameter or defaultValue
     * if not set.
     **/
    public URL getParameterUrl(String name, URL defaultValue) {
        URL url = null;
        String spec = getParameter(name);
        if (spec == null) {
            return defaultValue;
        } else {
            try {
                // The spec goes through getUrl, so relative specs and the "relative" host are
                // handled like every other URL here.
                url = getUrl(spec);
            } catch (MalformedURLException mfe) {
                System.out.println(mfe);
                return defaultValue;
            }
        }

        return url;
    }

    /**
     * Get a string URL parameter or defaultValue
     * if not set.
     **/
    public URL getParameterUrl(String name, String defaultValue) {
        try {
            // The default is resolved against the document base before the parameter is read, so a
            // malformed default returns null even when the parameter itself is valid.
            return getParameterUrl(name, new URL(getDocumentBase(), defaultValue));
        } catch (MalformedURLException mfe) {
            mfe.printStackTrace();
            return null;
        }
    }

    /**
     * Resolve a URL spec. The host "relative" is replaced by the
     * document base host; specs that are not absolute URLs are
     * resolved against the document base.
     **/
    public URL getUrl(String spec)
            throws MalformedURLException {

        URL url;

        try {
            // Specs without a known protocol, such as "img/a.gif", throw here and are resolved in
            // the catch block instead.
            url = new URL(spec);
            if (url.getHost().equals("relative")) {
                URL du = getDocumentBase();
                String file = url.getFile();

                String ref = url.getRef();
                // The URL constructor used below takes no separate ref, so the fragment is
                // appended to the file part to keep it.
                if (ref != null)
                    file += "#" + ref;

                // The spec's own port is kept, not the document's; -1 means the protocol's default
                // port.
                url = new URL(url.getProtocol(), du.getHost(),
                        url.getPort(), file);
            }
        } catch (MalformedURLException mfe) {
            // If this resolution also fails, the exception propagates to the caller.
            url = new URL(getDocumentBase(), spec);
        }
        return url;
    }

    /**
     * Returns true if this applet is instantiated within an IE web browser.
     */
    public boolean isIE() {
        Component applet = this;
        // if any parents is IE return true
        while (applet != null) {
            // The applet and each ancestor container are checked by class-name prefix until the
            // top, where getParent returns null.
            if (applet.getClass().getName().startsWith("com.ms.")) {
                return true;
            }
            applet = applet.getParent();
        }
        return false;
    }

    /**
     * Returns true if this applet is instantiated within a netscape web browser.
     */
    public boolean isNetscape() {
        Component applet = this;
        // if any parents is Netscape return true
        while (applet != null) {
            if (applet.getClass().getName().startsWith("netscape.")) {
                return true;
            }
            applet = applet.getParent();
        }
        return false;
    }

    public Frame getFrame() {
        Component f = this;
        // Returns the nearest enclosing Frame, or null when no ancestor is one.
        while ((f != null) && !(f instanceof Frame))
            f = f.getParent();
        return (Frame) f;
    }


    /**
     * Paint a splash screen.
     **/
    public void paintSplash(Graphics g, String msg) {
        Dimension s = getSize();
        int w = s.width;
        int h = s.height;

        g.setColor(Color.gray);
        g.fillRect(0, 0, w, h);

        Font f = new Font("Dialog", Font.BOLD, 16);
        String logo = LOGO;

        // The logo is centred horizontally by its width in the bold font and drawn on the vertical
        // midpoint as its baseline.
        int x = (w - g.getFontMetrics(f).stringWidth(logo)) / 2;

        g.setFont(f);
        g.setColor(Color.blue);
        g.drawString(logo, x, h / 2);

        g.setFont(new Font("Dialog", Font.PLAIN, 14));
        g.setColor(Color.black);
        // The message sits at a fixed top-left baseline whatever its length.
        g.drawString(msg, 10, 20);
    }

    /**
     * Load a lexicon for the given class and file.
     **/
    public Lexicon lexicon(Class context, String fileName) {
        // Passes this applet along with the class and file name to Lexicon.make.
        return Lexicon.make(this, context, fileName);
    }

    /**
     * Each set bit k of flags selects byte k of perms, and the result is true if p shares any bit
     * with a selected byte; for example perms 0x0300, flags 2 and p 1 give byte 1 = 0x03, and 1 &
     * 3 is non-zero, so true.
     */
    public static boolean checkPermission(long perms, byte flags, int p) {
        if (((flags & 1) != 0) && ((p & (int) (perms & 0x00ffL)) != 0))
            return true;
        if (((flags & 2) != 0) && ((p & (int) ((perms & 0xff00L) >>> 8)) != 0))
            return true;
        if (((flags & 4) != 0) && ((p & (int) ((perms & 0x00ff0000L) >>> 16)) != 0))
            return true;
        if (((flags & 8) != 0) && ((p & (int) ((perms & 0xff000000L) >>> 24)) != 0))
            return true;
        if (((flags & 16) != 0) && ((p & (int) ((perms & 0xff00000000L) >>> 32)) != 0))
            return true;
        if (((flags & 32) != 0) && ((p & (int) ((perms & 0xff0000000000L) >>> 40)) != 0))
            return true;
        if (((flags & 64) != 0) && ((p & (int) ((perms & 0xff000000000000L) >>> 48)) != 0))
            return true;
        if (((flags & 128) != 0) && ((p & (int) ((perms & 0xff00000000000000L) >>> 56)) != 0))
            return true;
        return false;
    }

    //////////////////////////////////////////////////////////////////////////
    // Tag/Path Name Escaping
    //////////////////////////////////////////////////////////////////////////

    public static String escape(String s) {
        // A name is returned as is when its first character is an ASCII letter and every later one
        // is a letter, digit or underscore; otherwise each other character becomes a '$' code, so
        // "1a" becomes "$31a".
        int length = s.length();
        if (length == 0) return s;

        char[] cs = null;
        // Six is the longest code, "$u" plus four hex digits, so length times six always fits.
        int extra = 6;
        int j = 0;

        char c = s.charAt(0);
        if ((c >= 128) || ((charMap[c] & CM_START) == 0)) {
            cs = new char[length * extra];
            j = escape(c, cs, j);
        }

        for (int i = 1; i < length; ++i) {
            c = s.charAt(i);
            if ((c < 128) && ((charMap[c] & CM_PART) != 0)) {
                if (cs != null) cs[j++] = c;
            } else {
                if (cs == null) {
                    cs = new char[length * extra];
                    // The buffer is created only at the first character that needs escaping,
                    // copying the untouched prefix, so names needing no escape allocate nothing.
                    s.getChars(0, i, cs, 0);
                    j = i;
                }
                j = escape(c, cs, j);
            }
        }

        if (cs == null) return s;
        return new String(cs, 0, j);
    }

    /**
     * Characters below 256 take two lowercase hex digits ('\n' gives "$0a"); others take 'u' and
     * four digits, zero-padded below 4096, so 'é' gives "$e9" and 'Ω' gives "$u03a9".
     */
    private final static int escape(char c, char[] cs, int i) {
        String hex = Integer.toHexString(c);
        cs[i++] = '$';
        if (c < 16) {
            cs[i++] = '0';
            cs[i++] = hex.charAt(0);
        } else if (c < 256) {
            cs[i++] = hex.charAt(0);
            cs[i++] = hex.charAt(1);
        } else if (c < 4096) {
            cs[i++] = 'u';
            cs[i++] = '0';
            cs[i++] = hex.charAt(0);
            cs[i++] = hex.charAt(1);
            cs[i++] = hex.charAt(2);
        } else {
            cs[i++] = 'u';
            cs[i++] = hex.charAt(0);
            cs[i++] = hex.charAt(1);
            cs[i++] = hex.charAt(2);
            cs[i++] = hex.charAt(3);
        }
        return i;
    }

    /**
     * Each '$' is read as either 'u' plus four hex digits or two hex digits, matching escape's
     * output; text after a '$' too short for its code throws StringIndexOutOfBoundsException.
     */
    public static String unescape(String s) {
        char[] cs = null;
        int j = 0;
        int length = s.length();
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if (c == '$') {
                if (cs == null) {
                    // Decoded output is never longer than the input, so a buffer of the input
                    // length suffices.
                    cs = new char[length];
                    s.getChars(0, i, cs, 0);
                    j = i;
                }
                c = s.charAt(++i);
                if (c == 'u') {
                    int val = (hexCharToInt(s.charAt(++i)) << 12);
                    val |= (hexCharToInt(s.charAt(++i)) << 8);
                    val |= (hexCharToInt(s.charAt(++i)) << 4);
                    val |= hexCharToInt(s.charAt(++i));
                    cs[j++] = (char) val;
                } else {
                    int val = (hexCharToInt(c) << 4);
                    val |= hexCharToInt(s.charAt(++i));
                    cs[j++] = (char) val;
                }
            } else {
                if (cs != null) cs[j++] = c;
            }
        }
        if (cs == null) return s;
        return new String(cs, 0, j);
    }

    /**
     * Accepts upper- and lowercase hex digits and throws IllegalArgumentException naming any other
     * character.
     */
    public static int hexCharToInt(char c) {
        // '0'..'9'
        int v = c - 0x30;
        if ((v >= 0) && (v <= 9)) return v;
        // 'A'..'F'
        v = (c - 0x41) + 10;
        if ((v >= 10) && (v <= 15)) return v;
        // 'a'..'f'
        v = (c - 0x61) + 10;
        if ((v >= 10) && (v <= 15)) return v;
        throw new IllegalArgumentException("'" + c + "'");
    }

    private static final int CM_LENGTH = 128;
    private static final int CM_START = 1 << 0;
    private static final int CM_PART = 1 << 1;
    private static final int CM_HEX = 1 << 2;
    /**
     * Flags for each ASCII code: letters may start or continue a name, digits and underscore only
     * continue it, and 0-9, a-f and A-F also carry CM_HEX.
     */
    private static byte[] charMap = new byte[CM_LENGTH];

    static {
        for (int c = 97; c <= 122; ++c)
            charMap[c] = CM_START | CM_PART;

        for (int c = 65; c <= 90; ++c)
            charMap[c] = CM_START | CM_PART;

        for (int c = 48; c <= 57; ++c)
            charMap[c] = CM_PART | CM_HEX;

        for (int c = 97; c <= 102; ++c)
            charMap[c] |= CM_HEX;

        for (int c = 65; c <= 70; ++c)
            charMap[c] |= CM_HEX;

        charMap[95] = CM_PART;
    }

    /**
     * Codes of 128 and above fall outside the table and always give false here.
     */
    static boolean isStart(int c) {
        return (c < CM_LENGTH) && ((charMap[c] & CM_START) != 0);
    }

    static boolean isPart(int c) {
        return (c < CM_LENGTH) && ((charMap[c] & CM_PART) != 0);
    }


    /**
     * Internationalization language.
     **/
    String lang = Locale.getDefault().getLanguage();

    public static final String LOGO = " ";

}
