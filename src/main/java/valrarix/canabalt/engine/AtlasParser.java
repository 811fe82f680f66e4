/*
 * Reads a texture-atlas description stored as a plist-style XML raw resource and reports each
 * sprite region to a caller-supplied Callbacks object. parse looks the resource up by name and
 * feeds it through Android's SAX parser to the inner XMLHandler. The handler calls back once for
 * each innermost dict it closes. The receiver field is shared between parse and the handler, so
 * one parser instance handles one file at a time.
 */
package valrarix.canabalt.engine;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class AtlasParser
{
	/**
	 * Holds the application context rather than the one passed in, and is used only to find and
	 * open raw resources.
	 */
	private final Context context;
	/**
	 * Read by XMLHandler through the enclosing instance to deliver entries; null outside parse.
	 */
	private Callbacks receiver;

	public AtlasParser(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public void parse(String name, Callbacks receiver)
	{
		// A non-null receiver means a parse is running. It is cleared once Xml.parse returns or
		// throws.
		if (null != this.receiver)
			throw new RuntimeException("Can't parse more than one file at a time!");
		this.receiver = receiver;

		// open the XML file
		final Resources resources = this.context.getResources();
		// Resolves the name against the app's raw resources; getIdentifier returns 0 when nothing
		// matches, which is the only not-found check here.
		final int identifier = resources.getIdentifier(name, "raw", this.context.getPackageName());
		if (0 == identifier)
			throw new RuntimeException("Texture atlas not found: " + name);
		final InputStream inputStream = resources.openRawResource(identifier);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 4096);

		// parse XML
		try
		{
			// Blocks until the whole file has been handled, so every parsedEntry callback arrives
			// on the calling thread before parse returns.
			Xml.parse(reader, new XMLHandler());
		}
		catch (IOException e)
		{
			// Checked parse failures are rethrown as unchecked RuntimeExceptions naming the atlas;
			// entries already delivered to the receiver stay delivered.
			throw new RuntimeException("IOException while parsing texture atlas " + name);
		}
		catch (SAXException e)
		{
			throw new RuntimeException("SAXException while parsing texture atlas " + name);
		}
		finally
		{
			this.receiver = null;
			try
			{
				// Close failures are ignored so they cannot replace an exception already thrown
				// from the try block.
				reader.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Called once per entry, in file order. Positions and sizes are truncated to whole numbers.
	 * When an entry lacks those keys, variants is 1, blending is 0 and interpolated is false.
	 */
	public interface Callbacks
	{
		void parsedEntry(String i_name, String i_texture, int i_x, int i_y, int i_width, int i_height, int i_variants, int i_blending, boolean i_interpolated);
	}

	/**
	 * Tracks dict nesting with three flags shifted like a tiny stack: the first open dict sets
	 * parsingImages, the second also sets parsingEntries, and the third also sets parsingContents;
	 * closing a dict shifts them back.
	 */
	private class XMLHandler extends DefaultHandler
	{
		private boolean parsingImages = false;		// in plist: outside of <dict>
		private boolean parsingEntries = false;		// in plist: inside of outer <dict> 
		private boolean parsingContents = false;	// in plist: inside of inner <dict>
		
		private boolean parsingEntryValue = false;
		private boolean parsingEntryKey = false;
		private String parsingEntryKeyName = null;
		private String elementValue = "";

		private String entryName;
		private String entryTexture;
		private int entryX;
		private int entryY;
		private int entryWidth;
		private int entryHeight;
		private int entryVariants;
		private int entryOpacity;
		private boolean entryInterpolated;

		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, name, attributes);

			if (localName.equals("dict"))
			{
				// Shift each flag one level deeper, so at the third opened dict all three become
				// true.
				this.parsingContents = this.parsingEntries;
				this.parsingEntries = this.parsingImages;
				this.parsingImages = true;
				if (this.parsingContents)
				{
					// Reset optional fields at the start of every entry so a missing key does not
					// carry over the previous entry's value.
					this.entryVariants = 1;
					this.entryOpacity = 0;
					this.entryInterpolated = false;
				}
			}
			else if (localName.equals("key"))
				this.parsingEntryKey = this.parsingEntries;
			else if (localName.equals("real") || localName.equals("string"))
				this.parsingEntryValue = this.parsingContents;
		}

		public void endElement(String uri, String localName, String name) throws SAXException
		{
			super.endElement(uri, localName, name);

			if (localName.equals("dict"))
			{
				// Closing an innermost dict completes one entry; it is delivered only while a
				// parse holds a receiver.
				if (this.parsingContents && null != receiver)
					receiver.parsedEntry(this.entryName, this.entryTexture, this.entryX, this.entryY, this.entryWidth, this.entryHeight, this.entryVariants, this.entryOpacity, this.entryInterpolated);

				this.parsingImages = this.parsingEntries;
				this.parsingEntries = this.parsingContents;
				this.parsingContents = false;
			}
			else if (localName.equals("key"))
			{
				this.parsingEntryKey = this.parsingEntries && !this.parsingEntryKey;
				// The key's text selects which field the next real or string value fills.
				this.parsingEntryKeyName = this.elementValue;

				// first key is always the entry name
				if (!this.parsingContents)
					this.entryName = this.parsingEntryKeyName;
			}
			else if (localName.equals("real") || localName.equals("string"))
			{
				this.parsingEntryValue = this.parsingContents && !this.parsingEntryValue;

				// Values are routed by the most recent key. Placement numbers are parsed as floats
				// and truncated toward zero, so "12.7" becomes 12. Variants, blending and
				// interpolated must be plain integers or parseInt throws NumberFormatException.
				if (this.parsingEntryKeyName.equals("atlas"))
					this.entryTexture = this.elementValue;
				
				else if (this.parsingEntryKeyName.equals("placement.origin.x"))
					this.entryX = (int) Float.parseFloat(this.elementValue);
				else if (this.parsingEntryKeyName.equals("placement.origin.y"))
					this.entryY = (int) Float.parseFloat(this.elementValue);
				else if (this.parsingEntryKeyName.equals("placement.size.width"))
					this.entryWidth = (int) Float.parseFloat(this.elementValue);
				else if (this.parsingEntryKeyName.equals("placement.size.height"))
					this.entryHeight = (int) Float.parseFloat(this.elementValue);

				else if (this.parsingEntryKeyName.equals("variants"))
					this.entryVariants = Integer.parseInt(this.elementValue);

				else if (this.parsingEntryKeyName.equals("blending"))
					this.entryOpacity = Integer.parseInt(this.elementValue);

				else if (this.parsingEntryKeyName.equals("interpolated"))
					this.entryInterpolated = Integer.parseInt(this.elementValue) > 0;
			}

			// Cleared after every closing tag so text from one element never carries into the
			// next.
			this.elementValue = "";
		}

		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);

			// SAX may deliver one element's text in several chunks, so the pieces are appended;
			// whitespace between nested tags also arrives here and is trimmed away.
			this.elementValue = this.elementValue + new String(ch, start, length).trim();
		}
	}
}
