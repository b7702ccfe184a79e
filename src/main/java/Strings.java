import java.util.Hashtable;
import java.util.Vector;

/**
 * Localised texts, loaded from a UTF-8 resource.
 *
 * <p>The resource starts with a byte order mark.  A line without '='
 * starts a language: its locale code and its name, as in "en English";
 * the lines that follow are that language's "key=text" pairs.</p>
 */
public final class Strings {

    /** Names of the languages, in resource order. */
    private static Vector names = new Vector();

    /** Locale codes of the languages, in resource order. */
    private static Vector codes = new Vector();

    /** One key-to-text table per language, in resource order. */
    private static Vector tables = new Vector();

    /** Entry for the phone's language, or 0. */
    public static int startIndex;

    /** Index of the chosen language; -1 until one is chosen. */
    private static int current = -1;

    /**
     * Loads the texts and finds the entry for the phone's language.
     *
     * @param path resource path
     */
    public Strings(String path) {
        // The byte order mark comes back as a space, and trim below removes it.
        String data = GraphicsUtil.readLengthPrefixedString(GraphicsUtil.readResource(path));
        StringBuffer line = new StringBuffer();
        Hashtable table = null;
        int n = 0;
        while (n < data.length()) {
            n = GraphicsUtil.readLine(line, data, n);
            String text = line.toString().trim();
            int equals = text.indexOf('=');
            // equals > 0 needs a key before the '='. A line starting with '=' is taken as a
            // language line. A pair before any language line finds table null and throws.
            if (equals > 0) {
                table.put(text.substring(0, equals), text.substring(equals + 1));
            } else if (text.length() > 0) {
                // A language line needs a space. Without one, indexOf gives -1 and substring
                // throws.
                int space = text.indexOf(' ');
                codes.addElement(text.substring(0, space));
                names.addElement(text.substring(space + 1));
                table = new Hashtable();
                tables.addElement(table);
            }
        }

        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < codes.size(); i++) {
            // This is a prefix match: a locale of "en-US" matches code "en". The first matching
            // language wins, and with no match startIndex stays 0.
            if (locale.startsWith((String) codes.elementAt(i))) {
                startIndex = i;
                break;
            }
        }
    }

    /** @return the number of languages */
    public static int getCount() {
        return names.size();
    }

    /** @return the language names, as the list screen shows them */
    public static Vector getList() {
        return names;
    }

    /**
     * @param i entry index
     * @return the name of entry {@code i}, or null out of range
     */
    public static String getName(int i) {
        return i >= 0 && i < names.size() ? (String) names.elementAt(i) : null;
    }

    /**
     * Chooses the language with the given name.
     *
     * @param name the language name
     */
    public static void setCurrent(String name) {
        // An unknown name gives -1, and getString then falls back to startIndex.
        current = names.indexOf(name);
    }

    /** @return the name of the chosen language, or null before a choice */
    public static String getCurrent() {
        return getName(current);
    }

    /**
     * Returns a text of the chosen language, or of the
     * {@link #startIndex} language before a choice.
     *
     * @param key the text's key
     * @return the text
     */
    public static String getString(String key) {
        // A missing key returns null. With no languages loaded, elementAt throws.
        return (String) ((Hashtable) tables.elementAt(current < 0 ? startIndex : current)).get(key);
    }
}
