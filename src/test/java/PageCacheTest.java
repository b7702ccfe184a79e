/*
 * Checks PageCache's ordering, its fixed size and its save and reload through a named record
 * store; Phone.start first brings up the emulator that provides the record stores.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** PageCache's rules, which the hi-score tables rest on. */
public class PageCacheTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static String pages(PageCache cache) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cache.getCount(); i++) {
            sb.append(cache.getPage(i)).append(cache.getPriority(i)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void pagesAreOrderedByPriorityAndEqualOnesGoAfter() {
        PageCache cache = new PageCache("order", 5);
        cache.insertPage("b", 5);
        cache.insertPage("a", 9);
        // findPosition counts from 1: with a9 and b5, priority 7 would be second.
        assertEquals(2, cache.findPosition(7));
        cache.insertPage("c", 7);
        // d has the same priority as c, so it goes after it.
        cache.insertPage("d", 7);
        assertEquals("a9 c7 d7 b5", pages(cache));
    }

    @Test
    public void fullTableDropsTheLowestAndRefusesLowerPages() {
        PageCache cache = new PageCache("full", 2);
        cache.insertPage("a", 9);
        cache.insertPage("b", 5);
        // 0 means no place: a 5 goes after the equal b5, third in a table of two.
        assertEquals(0, cache.findPosition(5));
        cache.insertPage("c", 1);
        assertEquals("a9 b5", pages(cache));
        cache.insertPage("d", 6);
        assertEquals("a9 d6", pages(cache));
    }

    @Test
    public void savedTableIsReadBackFromItsRecordStore() {
        PageCache cache = new PageCache("kept", 3);
        cache.insertPage("a", 9);
        cache.insertPage("b", 5);
        cache.save();
        assertEquals("a9 b5", pages(new PageCache("kept", 3)));
        // Reopened with room for one, only the top entry is read back.
        assertEquals("a9", pages(new PageCache("kept", 1)));
        // A table of 130 entries must also save and read back whole.
        PageCache big = new PageCache("big", 130);
        for (int i = 0; i < 130; i++) {
            big.insertPage("p", i);
        }
        big.save();
        assertEquals(130, new PageCache("big", 130).getCount());
    }
}
