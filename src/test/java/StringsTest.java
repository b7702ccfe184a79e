/*
 * Starts on a German locale and checks that the language list opens on German, that German strings
 * serve before any choice, and that choosing English switches them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Strings on a German phone: the start entry, the fallback before a choice, the choice. */
public class StringsTest {

    @Test
    public void phoneLanguageIsOfferedAndUsedUntilAChoice() {
        // The locale must be set before the start for the program to read it.
        System.setProperty("microedition.locale", "de-DE");
        Phone.start();
        assertEquals(12, Phone.state());
        assertEquals(2, Strings.getCount());
        assertEquals(1, Strings.startIndex);
        assertEquals("list starts on the phone's language", 1, Phone.num("selectedItem"));
        assertNull(Strings.getCurrent());
        assertEquals("Beenden", Strings.getString("mqu"));
        assertEquals("English", Strings.getName(0));
        // With only two languages, index 2 gives null.
        assertNull(Strings.getName(2));

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 1);
        assertEquals("English", Strings.getCurrent());
        assertEquals("Quit", Strings.getString("mqu"));
    }
}
