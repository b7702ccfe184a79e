/*
 * Checks GraphicsUtil's resource helpers against small test resources: text decoding, image
 * loading by name, the bitmap font's measures and drawing, palette changes and saving records. The
 * font test switches the custom font on and turns it off in finally, since that switch is shared
 * by other tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;

/** GraphicsUtil's resources: text decoding, image names, the bitmap font, palette recolouring, records. */
public class GraphicsUtilTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static int pixel(Image img, int x) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, 0, 1, 1);
        // Reads one pixel of row 0 and drops the alpha byte, so results compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void textResourceDecodesUtf8AfterItsByteOrderMark() throws Exception {
        byte[] text = "\uFEFFZur\u00fcck".getBytes("UTF-8");
        assertEquals(" Zur\u00fcck", GraphicsUtil.readLengthPrefixedString(text));
        // A missing resource gives null text, not an exception.
        assertNull(GraphicsUtil.readLengthPrefixedString(GraphicsUtil.readResource("/missing")));
    }

    @Test
    public void imageNameFallsBackToPngThenNothing() {
        // No extension is given; the ".png" file is found, as its 16-pixel width shows.
        Image water = GraphicsUtil.loadImage("/water");
        assertNotNull(water);
        assertEquals(16, water.getWidth());
        assertNull(GraphicsUtil.loadImage("/missing"));
    }

    @Test
    public void bitmapFontLoadsMeasuresAndDraws() {
        assertEquals(-1, GraphicsUtil.loadFont("/missing.png"));
        assertEquals(0, GraphicsUtil.loadFont("/tinyfont.png"));
        GraphicsUtil.setCustomFontEnabled(true);
        try {
            // height 4 + offsets 0 and 1; glyph widths 3 and 2 plus spacing 1; '?' is unknown: 3
            assertEquals(5, GraphicsUtil.getFontHeight(MainCanvas.mainFont));
            assertEquals(4 + 4 + 3 + 3, GraphicsUtil.stringWidth(MainCanvas.mainFont, "AB?C"));

            Image img = Image.createImage(6, 4);
            Graphics g = img.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 6, 4);
            // The white 6 by 4 image shows which columns the glyph touches: column 0 is the
            // spacing, columns 1 and 2 the glyph of width 2, column 3 lies outside its clip.
            GraphicsUtil.drawString(g, "C", 0, 0, 0);
            assertEquals("spacing left blank", 0xFFFFFF, pixel(img, 0));
            assertEquals("glyph C comes from x 3 of the font", 0x00FF00, pixel(img, 1));
            assertEquals("clipped to the glyph", 0xFFFFFF, pixel(img, 3));
        } finally {
            GraphicsUtil.setCustomFontEnabled(false);
        }
    }

    @Test
    public void paletteColoursAreReplaced() {
        Image img = GraphicsUtil.loadPaletteImage("/pal.png", new short[] {255, 0, 0, 0, 0, 255});
        assertEquals(0x0000FF, pixel(img, 0));
        assertEquals(0x00FF00, pixel(img, 1));
        // Loading without a palette keeps pixel 0 red, so the blue above comes from the
        // replacement.
        assertEquals(0xFF0000, pixel(GraphicsUtil.loadPaletteImage("/pal.png", null), 0));
        // a truecolour PNG has no palette to change
        assertEquals(16, GraphicsUtil.loadPaletteImage("/water.png", new short[] {255, 0, 0, 0, 0, 255}).getWidth());
    }

    @Test
    public void failedSaveKeepsTheOldRecordAndSaysSo() throws Exception {
        GraphicsUtil.saveRecord("rec", new byte[] {1});
        GraphicsUtil.saveRecord("rec", new byte[] {2});
        try {
            // 2 << 20 is 2,097,152 bytes, more than the store's room, and the failed save must
            // leave the earlier one-byte record {2} in place.
            GraphicsUtil.saveRecord("rec", new byte[2 << 20]);
            fail("a record larger than the store's room was saved");
        } catch (RecordStoreFullException expected) {
            assertArrayEquals(new byte[] {2}, GraphicsUtil.loadRecord("rec"));
        }
    }
}
