import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * <code>LocaleStrings</code> loads the localized text resource into the
 * game's byte tables.
 * 
 */
public final class LocaleStrings {
	/**
	 * String array for this locale.
	 */
	private static String[] strings = null;

	/**
	 * Returns the current locale as a two letter language code.
	 * 
	 * @returns locale name
	 */
	public final static String getLocale() {
		String locale = ((MIDlet) GameCore.midletHost).getAppProperty("Force-Locale");

		if (locale == null) {
			try {
				locale = System.getProperty("microedition.locale");
			} catch (Exception rex) {
			}
		}

		if (locale == null)
			locale = "en";
		
		// Keeps only the language part, so "en-US" gives "en"; a value shorter than two characters
		// throws here.
		return locale.substring(0, 2);
	}

	/**
	 * Opens and returns an <code>InputStream</code> for reading the localized
	 * resource named by the parameter.
	 * <p>
	 * The resource is looked up as "/" + locale + "_" + name, then as
	 * "/en_" + name and finally as "/" + name.
	 * 
	 * @param name
	 *            resource filename
	 * @return <code>InputStream</code>, or null if none was found
	 * @see java.lang.Class#getResourceAsStream()
	 */
	public final static InputStream openLocaleResource(String name) {
		InputStream is;
		String locale = getLocale();	

		// Absolute "/" paths are looked up through this class, whose loader holds the game's
		// resources; a system class such as String would search only the platform's own.
		Class refClass = LocaleStrings.class;
		if ((is = refClass.getResourceAsStream("/" + locale + "_" + name)) == null)
			is = refClass.getResourceAsStream("/en_" + name);
		if (is == null)
			is = refClass.getResourceAsStream("/" + name);

		return is;
	}

	/**
	 * Reads the game texts from the stream into the tables of
	 * <code>GameCore</code>.
	 * 
	 * @param in
	 * @throws IOException
	 * @return always null
	 */
	public final static String[] loadStrings(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		// The leading little-endian short is read and discarded.
		readShort(din);

		if (GameCore.stringTable == null) {
			GameCore.stringTable = new byte[175][];
		}
		// Texts are read in fixed order: 175 entries, one skipped, 18 holes, then 9 dialogue
		// texts; the file must match this layout.
		for (int i = 0; i < 175; i++) {
			GameCore.stringTable[i] = toBytes(readUtfString(din));
		}

		// skipped entry
		readUtfString(din);
		
		try {
			if (GameCore.holeNames == null) {
				GameCore.holeNames = new byte[18][];
			}
			for (int i = 176; i < 194; i++) {
				
				String line = readUtfString(din);
				
				// each line is "name,value"
				GameCore.holePars[i-176] = Integer.parseInt(line.substring(line.lastIndexOf(',')+1));
				
				String name = line.substring(0, line.lastIndexOf(','));
			
				GameCore.holeNames[i-176] = toBytes(name);
			}
			
			if (GameCore.dialogueTexts == null) {
				GameCore.dialogueTexts = new byte[10][];
			}

			// Only nine of the ten dialogue slots are filled.
			for (int i = 194; i < 203; i++) {
				String line = readUtfString(din);
				GameCore.dialogueTexts[i-194] = toBytes(line);
			}
			
		} catch (Exception e) {
			System.out.println("Exception " + e);
		}

		return null;
	}

	/**
	 * Trims the string and maps each character to one byte of the game's
	 * character table. The result ends with one extra zero byte.
	 * 
	 * @param utf8String
	 *          String
	 * @return byte[]
	 */
	public final static byte[] toBytes(String utf8String) {
		utf8String = utf8String.trim();
		// The extra byte stays zero and marks the end of the text.
		byte[] outputBuffer = new byte[utf8String.length()+1];
		try {
			char[] inputBuffer = new char[utf8String.length()];
			utf8String.getChars(0, utf8String.length(), inputBuffer, 0);
			for (int i = 0; i < utf8String.length(); i++) {
				char inputChar = inputBuffer[i];

				// handle system character table
				if (inputChar == 161) {
					outputBuffer[i] = (byte) 98;
					continue;
				}
				if (inputChar == 195) {
					outputBuffer[i] = (byte) 98;
					continue;
				}
				if ((inputChar >= 191) && (inputChar <= 223)) {
					if (inputChar == '\u00C1') {// "A" with acute
						outputBuffer[i] = (byte) 95;
					} else {
						// Characters from 191 to 223 are shifted down so 191 maps to 94; for
						// example 200 gives 103.
						outputBuffer[i] = (byte) (inputChar - 191 + 94);
					}
					continue;
				}

				// Other characters keep only their low eight bits.
				outputBuffer[i] = (byte) inputChar;
			}
		System.gc();
		} catch (Exception ex) {
			System.out.println("exception at: " + ex);
		}

		return outputBuffer;
	}

	public final static String getString(int index) {
		if (strings == null)
			try {
				InputStream in = openLocaleResource("base.str");
				loadStrings(in);
				in.close();
			} catch (IOException ex) {
				System.err.println("FATAL: Failure to load localized string array: base.str");
				System.err.println("Debug: " + ex.getMessage());
				ex.printStackTrace();
			}

		// The texts land in GameCore tables, so this always returns null; strings is never set, so
		// every call reloads.
		return null;
	}

	/**
	 * Reads two bytes from <code>is</code> and arranges them in a little endian
	 * byte order to return a short number.
	 * 
	 * @param is
	 *          <code>DataInput</code>
	 * @throws IOException
	 */
	private final static short readShort(DataInput is) throws IOException {
		byte c1 = is.readByte();
		byte c2 = is.readByte();
		// Example: bytes 0x34, 0x12 give 0x1234; the low byte is masked so its sign does not
		// spread.
		return (short) ((c2 << 8) | (c1 & 0xff));
	}

	private static byte[] buffer = null;

	/**
	 * Reads and returns a string from <code>din</code>.
	 * <p>
	 * The first two bytes are read as a 16-bit integer in little-endian byte
	 * order. This value gives the number of following bytes, which are
	 * converted to a string with the platform's default encoding.
	 * 
	 * @param din
	 *          <code>DataInputStream</code>
	 * @throws IOException
	 * @see java.io.DataInput
	 */
	private final static String readUtfString(DataInputStream din)
			throws IOException {
		byte[] b = null;

		short length = readShort(din);

		if (buffer == null) {
			buffer = new byte[256];
		}
		if (buffer.length < length) {
			// Grows to the next multiple of the current size, for example length 300 with 256
			// gives 512.
			buffer = new byte[(length / buffer.length + 1) * buffer.length];
		}
		// The shared buffer is reused, so this method is not safe across threads; a negative
		// length makes readFully throw.
		b = buffer;

		din.readFully(b, 0, length);
		return new String(b, 0, length);
	}
}
