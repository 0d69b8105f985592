/*
 * Reads a properties-style resource into a Hashtable once in load(); get() then answers lookups,
 * trying "alt." + key first when the alternative flag is set. Keys and values are trimmed, and a
 * key that appears twice keeps its last value.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
* Texts of the game, read from a UTF-8 resource of <code>key=value</code> lines.
*/
public class LocalizedStrings {
    /**
	* Texts by key.
	*/
    private Hashtable texts = new Hashtable();

    /**
	* Indicates whether values under "alt." + key replace the key's own.
	*/
    private boolean alternative;

    /**
	* Loads the strings resource.
	* 
	* @param name resource name, read as /name.properties.
	* @param alternative whether alternative values are preferred.
	*/
    public static LocalizedStrings load(String name, boolean alternative) {
        LocalizedStrings strings = new LocalizedStrings();
        strings.alternative = alternative;
        LineReader reader = null;
        try {
            InputStream is = LocalizedStrings.class.getResourceAsStream("/" + name + ".properties");
            // A missing resource gives a null stream. The resulting exception is swallowed and an
            // empty table is returned, so every get then answers null.
            reader = new LineReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines starting with '#' are comments; lines without '=' are skipped.
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0)
                    continue;
                // Only the first '=' splits the line, so "a=b=c" maps a to "b=c". Values are
                // stored as written; no escape such as \n is decoded here.
                strings.texts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (Throwable t) {
        } finally {
            try {
                // reader is still null when opening failed; the exception this raises is caught
                // just below.
                reader.close();
            } catch (Throwable t1) {}
        }
        return strings;
    }

    /**
	* Returns the text for a key.
	* 
	* @return the text, or null when the key is absent.
	*/
    public String get(String key) {
        // With alternative set, get("title") returns the value of "alt.title" when that key exists
        // and otherwise falls back to "title".
        if (alternative && texts.containsKey("alt." + key))
            return (String) texts.get("alt." + key);
        return (String) texts.get(key);
    }
}
