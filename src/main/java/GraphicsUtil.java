import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Drawing, bitmap font, resource and RecordStore helpers. */
public final class GraphicsUtil
{
	/** Canvas used to locate resources and center simple drawing operations. */
	private static Canvas canvas = null;

	/** Default colour used for optional text shadows. */
	private static int shadowColor = 0x606060;

	/** Packed resource file searched when a resource is not found directly. */
	private static String jarPath;

	/** Maps resource paths to "offset,length" entries inside the packed resource file. */
	private static Hashtable offsets;

	/** Length of the most recently opened resource, or -1 when unknown. */
	private static int expectedLength;

	/** True when the optional bitmap font path is active. */
	private static boolean customFontEnabled;

	/** Bitmap font image loaded by loadFont. */
	private static Image fontImage;

	/** Character metric table loaded from the bitmap font descriptor. */
	private static Hashtable glyphs;

	/** Glyph cell height in source bitmap pixels. */
	private static byte charHeight;

	/** Horizontal spacing inserted before each bitmap glyph. */
	private static byte charOffsetX;

	/** Horizontal spacing appended after each bitmap glyph. */
	private static byte charSpacingX;

	/** Vertical spacing inserted above each bitmap glyph. */
	private static byte charOffsetY;

	/** Extra space below bitmap glyphs, counted in the line height. */
	private static byte charSpacingY;

	/** Width reported for characters absent from the bitmap font. */
	private static byte missingGlyphWidth;

	/** True when bitmap glyph backgrounds are cleared before drawing. */
	private static boolean clearsBg;

	/**
	 * Attaches the canvas used to locate resources and center simple drawing operations.
	 * @param canvas  the canvas.
	 */
	public static void setCanvas(Canvas canvas)
	{
		GraphicsUtil.canvas = canvas;
	}

	/**
	 * Sets the drawing colour.
	 * @param g  graphics context.
	 * @param nRGB  colour as 0xRRGGBB.
	 */
	public static void setColor(Graphics g, int nRGB)
	{
		g.setColor(nRGB);
	}

	/**
	 * Sets the drawing colour from its components.
	 * @param g  graphics context.
	 * @param r  red component.
	 * @param green  green component.
	 * @param b  blue component.
	 */
	public static void setColorRgb(Graphics g, int r, int green, int b)
	{
		g.setColor((r & 255), (green & 255), (b & 255));
	}

	/**
	 * Returns the system font with the given attributes.
	 * @param face  face parameter.
	 * @param style  style parameter.
	 * @param type  size parameter.
	 * @return the font.
	 */
	public static Font createFont(int face, int style, int type)
	{
		return Font.getFont(face, style, type);
	}

	/**
	 * Sets the font of the graphics context.
	 * @param g  graphics context.
	 * @param font  the font value.
	 */
	public static void setFont(Graphics g, Font font)
	{
		g.setFont(font);
	}

	/**
	 * Returns the font of the graphics context.
	 * @param g  graphics context.
	 * @return the current font.
	 */
	public static Font getFont(Graphics g)
	{
		return g.getFont();
	}

	/**
	 * Returns the line height of the bitmap font when active, otherwise of the given font.
	 * @param font  the font value.
	 * @return the line height.
	 */
	public static int getFontHeight(Font font)
	{
		if (customFontEnabled)
		{
			// This is the same sum drawString uses for vertical centring. A height of 10, offset 1
			// and spacing 2 give 13.
			return ((charHeight + charOffsetY) + charSpacingY);
		}
		return font.getHeight();
	}

	/**
	 * Draws a string. Anchor bit 1 centres horizontally and bit 2 vertically, around the
	 * canvas centre unless bit 4 is set; bit 128 adds a shadow when the system font is used.
	 * @param g  graphics context.
	 * @param str  text to draw.
	 * @param x  x coordinate.
	 * @param y  y coordinate.
	 * @param anchor  anchor flags.
	 */
	public static void drawString(Graphics g, String str, int x, int y, int anchor)
	{
		// An anchor of 0, or of only the shadow bit 128, draws with x, y as the top-left corner.
		if (((anchor != 0) && (anchor != 128)))
		{
			if ((!((anchor & 1) == 0)))
			{
				// Bit 1 without bit 4 centres on the canvas and ignores x; with bit 4, x is the
				// centre. On a 176 pixel wide canvas, a 40 pixel string starts at 88 - 20 = 68.
				if (((anchor & 5) == 1))
				{
					x = (canvas.getWidth() / 2);
				}
				x -= ((customFontEnabled)?measureString(null, str, 0, 0):g.getFont().stringWidth(str)) / 2;
			}
			if ((!((anchor & 2) == 0)))
			{
				if (((anchor & 6) == 2))
				{
					y = (canvas.getHeight() / 2);
				}
				y -= ((customFontEnabled)?(charHeight + charOffsetY) + charSpacingY:g.getFont().getHeight()) / 2;
			}
		}

		if ((((!customFontEnabled) && (!((anchor & 128) == 0)))))
		{
			int n = g.getColor();

			// The shadow is drawn first, one pixel up and left, so the text covers it. The
			// caller's colour is then restored for the text.
			g.setColor(shadowColor);
			g.drawString(str, x - 1, y - 1, 0);
			g.setColor(n);
		}

		if (customFontEnabled)
		{
			// With a context, measureString draws the text; its returned width is not needed here.
			measureString(g, str, x, y);
			return;
		}
		g.drawString(str, x, y, 0);
	}

	/**
	 * Draws a single character; bit 128 of the anchor adds a shadow when the system font is used.
	 * @param g  graphics context.
	 * @param ch  character to draw.
	 * @param x  x coordinate.
	 * @param y  y coordinate.
	 * @param anchor  anchor flags.
	 */
	public static void drawChar(Graphics g, char ch, int x, int y, int anchor)
	{
		if ((((!customFontEnabled) && (!((anchor & 128) == 0)))))
		{
			int n = g.getColor();

			g.setColor(shadowColor);
			g.drawChar(ch, x - 1, y - 1, 0);
			g.setColor(n);
		}

		if (((customFontEnabled) && (g != null)))
		{
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();

			drawCharWithGlyph(g, ch, x, y, clipX, clipY, clipX + clipW, clipY + clipH);
			// Restores the clip narrowed by drawCharWithGlyph.
			g.setClip(clipX, clipY, clipW, clipH);
			return;
		}
		g.drawChar(ch, x, y, 0);
	}

	/**
	 * Returns the advance width of a character in the active font.
	 * @param font  the font value.
	 * @param ch  the character.
	 * @return the width.
	 */
	public static int charWidth(Font font, char ch)
	{
		// A null graphics context makes drawCharWithGlyph measure without drawing.
		return (((customFontEnabled)?drawCharWithGlyph(null, ch, 0, 0, 0, 0, 0, 0):font.charWidth(ch)));
	}

	/**
	 * Returns the width of a string in the active font.
	 * @param font  the font value.
	 * @param str  the string.
	 * @return the width.
	 */
	public static int stringWidth(Font font, String str)
	{
		return (((customFontEnabled)?measureString(null, str, 0, 0):font.stringWidth(str)));
	}

	/**
	 * Draws an image using the same anchor flags as drawString; does nothing when image or context is null.
	 * @param g  graphics context.
	 * @param img  image to draw.
	 * @param x  x coordinate.
	 * @param y  y coordinate.
	 * @param anchor  anchor flags.
	 */
	public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
	{
		if (((img == null) || (g == null)))
		{
			return;
		}
		if (((anchor != 0) && (anchor != 128)))
		{
			if ((!((anchor & 1) == 0)))
			{
				if (((anchor & 5) == 1))
				{
					x = (canvas.getWidth() / 2);
				}
				x -= img.getWidth() / 2;
			}
			if ((!((anchor & 2) == 0)))
			{
				if (((anchor & 6) == 2))
				{
					y = (canvas.getHeight() / 2);
				}
				y -= img.getHeight() / 2;
			}
		}
		g.drawImage(img, x, y, 0);
	}

	/**
	 * Draws a rectangle outline covering exactly w by h pixels.
	 * @param g  graphics context.
	 * @param x  x coordinate.
	 * @param y  y coordinate.
	 * @param w  width.
	 * @param h  height.
	 */
	public static void drawRect(Graphics g, int x, int y, int w, int h)
	{
		// MIDP drawRect covers width + 1 by height + 1 pixels, hence the subtraction.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Fills a rectangle.
	 * @param g  graphics context.
	 * @param x  x coordinate.
	 * @param y  y coordinate.
	 * @param w  width.
	 * @param h  height.
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	/**
	 * Stores the given data as the only record of the named RecordStore, in place of the old data.
	 * @param szName  RecordStore name.
	 * @param b  data to store.
	 * @throws RecordStoreException when the data cannot be stored; the old data then stays.
	 */
	public static void saveRecord(String szName, byte[] b) throws RecordStoreException
	{
		if ((szName == null) || (b == null))
		{
			return;
		}
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore(szName, true);

			// The store holds a single record. The first record added to a new store gets ID 1,
			// which later saves overwrite.
			if ((rs.getNumRecords() != 0))
			{
				rs.setRecord(1, b, 0, b.length);
			}
			else
			{
				rs.addRecord(b, 0, b.length);
			}
		}
		finally
		{
			// Close failures are ignored so they never replace an exception from the write.
			try
			{
				if ((rs != null))
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception ignored)
			{
				/* NOP */
			}
		}
	}

	/**
	 * Loads the first record of the named RecordStore.
	 * @param szName  RecordStore name.
	 * @return the record data, or null when there is none.
	 */
	public static byte[] loadRecord(String szName)
	{
		byte[] ret = null;
		RecordStore rs = null;

		try
		{
			// Opening with create set to true turns a missing store into an empty one, so the
			// result is null rather than an error. Any other failure also gives null.
			rs = RecordStore.openRecordStore(szName, true);

			if ((rs.getNumRecords() != 0))
			{
				ret = rs.getRecord(1);
			}
		}
		catch (Exception ignored)
		{
			/* NOP */
		}

		try
		{
			if ((rs != null))
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception ignored)
		{
			/* NOP */
		}
		return ret;
	}

	/**
	 * Passes the panel placement for a screen of the given size to the Boot: an 8 pixel inset
	 * on screens larger than 100 pixels (last value 8, 0 or 16 as the screen grows), otherwise none.
	 * @param p  target of the placement.
	 * @param width  screen width.
	 * @param height  screen height.
	 */
	public static void placePanel(Boot p, int width, int height)
	{
		int corner = 0;
		int x = 0;
		int y = 0;
		// Width always loses 8, while height loses 8 only when both sides exceed 100 pixels. A 240
		// by 320 screen gets (8, 8, 232, 312, 16), and a 96 by 96 screen gets (0, 0, 88, 95, 8).
		int widthminus = width - 8;
		int heightminus = height - 8;
		if ((((height > 100) && (width > 100))))
		{
			if ((((height > 120) && (width > 120))))
			{
				if ((((height > 230) && (width > 230))))
				{
					corner = 16;
					x = 8;
					y = 8;
				}
				else
				{
					corner = 0;
					x = 8;
					y = 8;
				}
			}
			else
			{
				corner = 8;
				x = 8;
				y = 8;
			}
		}
		else
		{
			corner = 8;
			heightminus = height - 1;
		}
		p.setBounds(x, y, widthminus, heightminus, corner);
	}

	/**
	 * Reads a bundled resource completely.
	 * @param szFileName  resource path.
	 * @return the resource bytes, or null when it cannot be opened.
	 */
	public static byte[] readResource(String szFileName)
	{
		InputStream in = null;

		if (((in = openResource(szFileName)) == null))
		{
			return null;
		}
		byte[] ret = null;

		try
		{
			// openResource sets expectedLength. It is -1 for a direct resource, which is read to
			// the end of the stream. Otherwise it is the entry length inside the packed file,
			// where reading must stop before the next entry.
			if ((!(expectedLength > 0)))
			{
				ByteArrayOutputStream byteData = null;

				try
				{
					byteData = (new ByteArrayOutputStream());
					int b = 0;

					while (((b = in.read()) >= 0))
					{
						byteData.write(b);
					}
					ret = byteData.toByteArray();
				}
				catch (Exception ignored)
				{
					/* NOP */
				}

				try
				{
					if ((byteData != null))
					{
						byteData.close();
					}
				}
				catch (Exception ignored)
				{
					/* NOP */
				}
			}
			else
			{
				ret = new byte[expectedLength];
				int b = 0;

				for (; ((b < expectedLength)); b++)
				{
					// read returns 0..255; 200 is stored as -56.
					ret[b] = makeSignedByte((in.read()));
				}
			}
		}
		catch (Exception ignored)
		{
			/* NOP */
		}

		try
		{
			if ((in != null))
			{
				in.close();
			}
		}
		catch (Exception ignored)
		{
			/* NOP */
		}
		System.gc();
		return ret;
	}

	/**
	 * Tells whether a bundled resource can be opened.
	 * @param szFileName  resource path.
	 * @return true when the resource exists.
	 */
	public static boolean resourceExists(String szFileName)
	{
		InputStream in = null;

		if (((in = openResource(szFileName)) != null))
		{
			try
			{
				if ((in != null))
				{
					in.close();
				}
			}
			catch (Exception ignored)
			{
				/* NOP */
			}
			return true;
		}
		return false;
	}

	/**
	 * Opens a bundled resource stream, falling back to an entry inside the packed resource file.
	 * @param szFileName  resource path.
	 * @return the stream, or null when not found.
	 */
	public static InputStream openResource(String szFileName)
	{
		InputStream in = null;

		// Class.getResourceAsStream resolves names without a leading slash relative to the class's
		// package, so a slash is added. Keys in offsets therefore also need the leading slash.
		if ((((szFileName.length() > 0) && (szFileName.charAt(0) != '/'))))
		{
			szFileName = ("/" + szFileName);
		}
		try
		{
			if (((in = canvas.getClass().getResourceAsStream(szFileName)) != null))
			{
				// Marks a direct resource so readResource reads to the end of the stream.
				expectedLength = -1;
				return in;
			}
		}
		catch (Exception ignored)
		{
			/* NOP */
		}

		if ((jarPath == null))
		{
			return null;
		}
		String data = null;

		if (((data = ((String)offsets.get(szFileName))) == null))
		{
			return null;
		}
		int i = (data.indexOf(','));

		if ((!(i >= 0)))
		{
			return null;
		}
		// An entry "1024,300" means skip 1024 bytes of the packed file and read 300. A non-numeric
		// entry throws NumberFormatException to the caller.
		int offsetStart = Integer.parseInt(data.substring(0, i));
		expectedLength = Integer.parseInt(data.substring((i + 1)));

		try
		{
			if (((in = canvas.getClass().getResourceAsStream(jarPath)) != null))
			{
				in.skip(offsetStart);
			}
		}
		catch (Exception ignored)
		{
			/* NOP */
		}
		return in;
	}

	/**
	 * Loads an image, also trying the ".png" and ".jpg" extensions and raw resource bytes.
	 * @param szPath  image path.
	 * @return the image, or null when none could be loaded.
	 */
	public static Image loadImage(String szPath)
	{
		Image img = null;

		try
		{
			img = Image.createImage(szPath);
		}
		catch (Exception ignored)
		{
			/* NOP */
		}

		try
		{
			if ((img == null))
			{
				img = Image.createImage((szPath + ".png"));
			}
		}
		catch (Exception ignored)
		{
			/* NOP */
		}

		try
		{
			if ((img == null))
			{
				img = Image.createImage((szPath + ".jpg"));
			}
		}
		catch (Exception ignored)
		{
			/* NOP */
		}

		try
		{
			byte[] result;
			// Raw bytes go through readResource, which also searches the packed file, whereas
			// Image.createImage(String) only finds direct resources.
			if (((img == null) && (((((szPath.endsWith(".png"))||(szPath.endsWith(".jpg"))) && ((result = readResource(szPath)) != null))||((result = readResource((szPath + ".png"))) != null)||((result = readResource((szPath + ".jpg"))) != null)))))
			{
				img = Image.createImage(result, 0, result.length);
				System.gc();
			}
		}
		catch (Exception ignored)
		{
			/* NOP */
		}
		return img;
	}

	/**
	 * Converts an unsigned value 0..255 to a signed byte.
	 * @param val  value to convert.
	 * @return the byte.
	 */
	private static byte makeSignedByte(int val)
	{
		if ((val < 128))
		{
			return (byte)val;
		}
		// Same result as a cast to byte: 200 gives -(256 - 200) = -56.
		return (byte)(-(256 - val));
	}

	/**
	 * Converts an unsigned value 0..255 to a signed byte.
	 * @param val  value to convert.
	 * @return the byte.
	 */
	private static byte makeSignedByteLong(long val)
	{
		if ((val < 128L))
		{
			return (byte)val;
		}
		return (byte)(-(256L - val));
	}

	/**
	 * Loads an image with palette colour substitutions.
	 * @param szPath  image path.
	 * @param newColors  groups of six values: old r, g, b followed by new r, g, b.
	 * @return the image.
	 */
	public static Image loadPaletteImage(String szPath, short[] newColors)
	{
		return loadRecoloredImage(szPath, newColors);
	}

	/**
	 * Loads an image plainly when no colours are given, otherwise recolours its PNG palette.
	 * @param szPath  image path.
	 * @param newColors  colour substitutions, or null.
	 * @return the image, or null when the resource cannot be read.
	 */
	private static Image loadRecoloredImage(String szPath, short[] newColors)
	{
		Image ret = null;

		if ((newColors == null))
		{
			return loadImage(szPath);
		}

		byte[] bytes = null;

		if (((bytes = readResource(szPath)) == null))
		{
			return null;
		}
		ret = recolorPng(bytes, newColors);
		return ret;
	}

	/**
	 * Replaces matching entries of the PNG palette chunk and rewrites its CRC.
	 * @param imageData  PNG file data, modified in place.
	 * @param newColors  groups of six values: old r, g, b followed by new r, g, b.
	 * @return the image.
	 */
	private static Image recolorPng(byte[] imageData, short[] newColors)
	{
		int i = 0;
		int paletteStart = 0;
		int entry = 0;
		int paletteLen = 0;

		for (i = 0; i < (imageData.length - 4); i++)
		{
			if ((((((imageData[i] == 80) && (imageData[(i + 1)] == 76))&&(imageData[(i + 2)] == 84))&&(imageData[(i + 3)] == 69))))
			{
				break;
			}
		}
		// step back to the low two bytes of the chunk length
		i -= 2;

		// Only the low 16 bits of the big-endian chunk length are read. After this, i points at
		// the chunk type, which paletteStart records.
		paletteLen = (((imageData[i++] & 255) * 256) + (imageData[i++] & 255));

		// When no PLTE type is found, the scan stops at length - 4. Stepping back 2 and then
		// reading 2 bytes brings i back to length - 4, so this test means there is no palette
		// chunk, and the data is decoded unchanged.
		if ((i != (imageData.length - 4)))
		{
			paletteStart = i;
			i += 4;

			// Entries are 3-byte RGB triples. When the loop ends by length, entry sits on the
			// 4-byte CRC that follows the palette data.
			for (entry = i; ((entry < (i + paletteLen)) && (entry < (imageData.length - 3))); entry += 3)
			{
				// Only whole groups of six are used, and a trailing partial group is ignored.
				// Groups are tried in order on the same entry, so a group mapping A to B followed
				// by one mapping B to C turns A into C.
				for (int n = 0; (((n / 6) < (newColors.length / 6))); n += 6)
				{
					if (((((imageData[entry] == makeSignedByte(newColors[n])) && (imageData[(entry + 1)] == makeSignedByte(newColors[(n + 1)])))&&(imageData[(entry + 2)] == makeSignedByte(newColors[(n + 2)])))))
					{
						imageData[entry] = makeSignedByte(newColors[(n + 3)]);
						imageData[(entry + 1)] = makeSignedByte(newColors[(n + 4)]);
						imageData[(entry + 2)] = makeSignedByte(newColors[(n + 5)]);
					}
				}
			}

			// CRC covers the chunk type and the palette data
			long crc = crc32(imageData, paletteStart, paletteLen + 4);
			// The CRC is stored big-endian, so 0xCBF43926 becomes CB F4 39 26.
			imageData[entry] = makeSignedByteLong(((crc >> 24) & 255));
			imageData[entry + 1] = makeSignedByteLong(((crc >> 16) & 255));
			imageData[entry + 2] = makeSignedByteLong(((crc >> 8) & 255));
			imageData[entry + 3] = makeSignedByteLong((crc & 255));
		}
		return Image.createImage(imageData, 0, imageData.length);
	}

	/**
	 * Computes the CRC-32 of a byte range.
	 * @param buf  data.
	 * @param off  start offset.
	 * @param len  number of bytes.
	 * @return the CRC.
	 */
	public static long crc32(byte[] buf, int off, int len)
	{
		// Kept in a long so the 32-bit register stays unsigned.
		long crc = 4294967295L;
		int i = 0;

		for (; (i < len); i++)
		{
			crc ^= (buf[(off + i)] & 255);

			int j = 0;

			while ((j < 8))
			{
				// 3988292384 is 0xEDB88320, the reflected CRC-32 polynomial used for PNG chunk
				// CRCs. The check value for "123456789" is 0xCBF43926.
				crc = (((crc & 1) == 0))?crc >> 1:(3988292384L ^ (crc >> 1));
				j++;
			}
		}
		return crc ^ 0xffffffffL;
	}

	/**
	 * Runs the garbage collector and pauses briefly.
	 */
	private static void collectAndPause()
	{
		System.gc();
		try
		{
			Thread.sleep(50);
		}
		catch (Exception ignored)
		{
			/* NOP */
		}
	}

	/**
	 * Reads the next non-empty line into the buffer, dropping carriage returns.
	 * @param sb  buffer receiving the line.
	 * @param msg  text to read from.
	 * @param i  start position.
	 * @return the position after the line.
	 */
	static int readLine(StringBuffer sb, String msg, int i)
	{
		sb.setLength(0);

		while (true)
		{
			if (((i < msg.length()) && (msg.charAt(i) != '\n')))
			{
				if ((msg.charAt(i) != '\r'))
				{
					sb.append(msg.charAt(i));
				}
				i++;
				continue;
			}
			if ((sb.length() != 0))
			{
				// Returns the position after the newline, which is length + 1 when the last line
				// has no newline. For "a\r\n\nb", a call from 0 gives "a" and returns 3; the next
				// gives "b" and returns 6, skipping the blank line.
				return ++i;
			}
			// skip blank lines, stop at the end of the text
			if ((i >= msg.length()))
			{
				return i;
			}
			i++;
		}
	}

	/**
	 * Decodes a UTF-8 buffer whose first three bytes (such as a byte order mark) are
	 * overwritten with a length prefix and a space.
	 * @param buf  data, modified in place.
	 * @return the decoded string, or null.
	 */
	public static String readLengthPrefixedString(byte[] buf)
	{
		if ((buf == null))
		{
			return null;
		}
		// readUTF reads a 2-byte big-endian length and then that many bytes, so the prefix covers
		// everything from byte 2 on. A 10-byte buffer gets prefix 8 and yields a string starting
		// with a space, which callers trim. The buffer needs at least 3 bytes.
		buf[0] = ((byte)((((buf.length - 2) >> 8) & 255)));
		buf[1] = ((byte)(((buf.length - 2) & 255)));
		buf[2] = ' ';
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bis);
		String str = null;

		try
		{
			str = dis.readUTF();
			dis.close();
			bis.close();
		}
		catch (Exception ignored)
		{
			/* NOP */
		}
		return str;
	}

	/**
	 * Enables or disables the bitmap font; it stays disabled until a font has been loaded.
	 * @param en  true to enable.
	 */
	public static void setCustomFontEnabled(boolean en)
	{
		// Enabling has no effect until loadFont has set both the image and the glyph table.
		customFontEnabled = ((((fontImage != null) && (glyphs != null)))?en:false);
	}

	/**
	 * Draws one bitmap font glyph clipped to the given area, or only measures it when graphics is null.
	 * @param graphics  graphics context, or null.
	 * @param ch  character.
	 * @param x  x coordinate.
	 * @param y  y coordinate.
	 * @param clipX  left edge of the clip area.
	 * @param clipY  top edge of the clip area.
	 * @param clipRight  right edge of the clip area.
	 * @param clipBottom  bottom edge of the clip area.
	 * @return the advance width.
	 */
	private static int drawCharWithGlyph(Graphics graphics, char ch, int x, int y, int clipX, int clipY, int clipRight, int clipBottom)
	{
		Integer c = null;

		// Metrics pack the width in bits 24-31, the source x in bits 12-23 and the source y in
		// bits 0-11. A 6 pixel glyph at (30, 12) is 0x0601E00C.
		if (((c = ((Integer)glyphs.get(new Character(ch)))) != null))
		{
			int metrics = c;
			int cw = (metrics >> 24) & 255;
			int cx = (metrics >> 12) & 4095;
			int cy = metrics & 4095;

			if ((graphics != null))
			{
				int drawW;
				// Intersects the glyph cell, which starts at x + charOffsetX, with the clip area.
				// With x 10, charOffsetX 1, width 6 and clipX 13, only 4 columns stay visible.
				if ((clipX <= (x + charOffsetX)))
				{
					clipX = x + charOffsetX;
					drawW = cw;
				}
				else
				{
					drawW = ((cw + x + charOffsetX) - clipX);
				}
				if (((clipX + drawW) > clipRight))
				{
					drawW = (clipRight - clipX);
				}
				int drawH;
				if ((clipY <= (y + charOffsetY)))
				{
					clipY = y + charOffsetY;
					drawH = charHeight;
				}
				else
				{
					drawH = (((charHeight + y) + charOffsetY) - clipY);
				}
				if (((clipY + drawH) > clipBottom))
				{
					drawH = (clipBottom - clipY);
				}
				if (((drawW <= 0) || (drawH <= 0)))
				{
					// Nothing is visible, but the advance is still returned so following glyphs
					// keep their positions.
					return ((cw + charOffsetX) + charSpacingX);
				}
				graphics.setClip(clipX, clipY, drawW, drawH);

				if (clearsBg)
				{
					// Clears the cell with the current drawing colour.
					fillRect(graphics, x + charOffsetX, y + charOffsetY, cw, charHeight);
				}
				// The whole font image is drawn shifted so the glyph's source cell lands on the
				// target. The clip set above limits output to that cell.
				graphics.drawImage(fontImage, (x + charOffsetX) - cx, (y + charOffsetY) - cy, 0);
			}
			return ((cw + charOffsetX) + charSpacingX);
		}
		// Unknown characters draw nothing and advance by missingGlyphWidth only.
		return missingGlyphWidth;
	}

	/**
	 * Measures a string in the bitmap font and draws it when a graphics context is given.
	 * @param g  graphics context, or null.
	 * @param str  text.
	 * @param x  x coordinate.
	 * @param y  y coordinate.
	 * @return the total advance width.
	 */
	private static int measureString(Graphics g, String str, int x, int y)
	{
		int n = 0;
		int ox = x;
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;

		if ((g != null))
		{
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipW = g.getClipWidth();
			clipH = g.getClipHeight();
		}

		while ((n < str.length()))
		{
			// Every glyph is clipped against the caller's original clip, not the one left by the
			// previous glyph.
			x += drawCharWithGlyph(g, str.charAt(n), x, y, clipX, clipY, clipX + clipW, clipY + clipH);
			n++;
		}

		if ((g != null))
		{
			// drawCharWithGlyph narrows the clip for each glyph, so the caller's clip is restored
			// here.
			g.setClip(clipX, clipY, clipW, clipH);
		}
		return (x - ox);
	}

	/**
	 * Loads a bitmap font image and its ".dat" descriptor next to it.
	 * @param szPrefix  image path including its extension.
	 * @return 0 on success, -1 on failure.
	 */
	public static int loadFont(String szPrefix)
	{
		byte[] db = null;

		if (((fontImage = loadImage(szPrefix)) == null))
		{
			return -1;
		}
		// "font.png" gives the descriptor "font.dat". A path without a dot makes substring throw.
		if (((db = readResource(((szPrefix.substring(0, szPrefix.lastIndexOf('.')) + ".dat")))) == null))
		{
			// Cleared so later calls to setCustomFontEnabled leave the bitmap font off after a
			// failed load.
			fontImage = null;
			return -1;
		}
		String data = null;

		if (((data = readLengthPrefixedString(db)) == null))
		{
			fontImage = null;
			return -1;
		}

		if ((glyphs == null))
		{
			glyphs = (new Hashtable());
		}
		else
		{
			glyphs.clear();
		}
		int n = 0;
		StringBuffer line = (new StringBuffer());
		n = readLine(line, data, n);
		// There are six header lines in this fixed order, each parsed as a byte, so each value is
		// -128..127.
		charHeight = Byte.parseByte(line.toString().trim());
		n = readLine(line, data, n);
		charOffsetX = Byte.parseByte(line.toString().trim());
		n = readLine(line, data, n);
		charSpacingX = Byte.parseByte(line.toString().trim());
		n = readLine(line, data, n);
		charOffsetY = Byte.parseByte(line.toString().trim());
		n = readLine(line, data, n);
		charSpacingY = Byte.parseByte(line.toString().trim());
		n = readLine(line, data, n);
		missingGlyphWidth = Byte.parseByte(line.toString().trim());
		int x = 0;
		int y = 0;

		// each remaining line is "width:characters", glyphs laid out in rows across the image
		while ((n < data.length()))
		{
			n = readLine(line, data, n);

			String desc = line.toString().trim();
			int colon = desc.indexOf(':');

			if ((colon < 0))
			{
				continue;
			}
			int width = Integer.parseInt(desc.substring(0, colon));
			int metrics = (width & 255) << 24;

			// Glyphs are packed left to right, and a glyph that would cross the right edge starts
			// a new row charHeight lower. With a 64 pixel image, x at 60 and width 6, the glyph
			// goes to (0, y + charHeight).
			if (((x + width) > fontImage.getWidth()))
			{
				x = 0;
				y += charHeight;
			}
			metrics |= ((x & 4095) << 12) | (y & 4095);

			// Every character after the colon shares this cell, so "6:aA" maps both characters to
			// the same glyph.
			while (((++colon) < desc.length()))
			{
				glyphs.put(new Character(desc.charAt(colon)), new Integer(metrics));
			}
			x += width;

			if ((x > fontImage.getWidth()))
			{
				x = 0;
				y += charHeight;
			}
		}
		line.setLength(0);
		collectAndPause();
		return 0;
	}
}
