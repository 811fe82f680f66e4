/*
 * Replaces both android.util.Xml.parse overloads for Robolectric tests. The String form wraps its
 * text in a StringReader and passes it to the Reader form. The Reader form builds a JDK SAX parser
 * with namespaces on and feeds the given ContentHandler. Parser configuration errors and, in the
 * String form, I/O errors are wrapped in SAXException to fit each overload's declared exceptions.
 */
package valrarix.canabalt;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The host's part: android.util.Xml.parse runs libcore's native Expat, which Robolectric does not
 * have. The JDK's namespace-aware SAX parser does the same work here.
 */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			parse(new StringReader(xml), contentHandler);
		} catch (IOException e) {
			// The String overload declares only SAXException, so the Reader form's IOException is
			// wrapped.
			throw new SAXException(e);
		}
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespaces on, the handler's callbacks get the namespace URI and local name of
			// each element.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(in));
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
