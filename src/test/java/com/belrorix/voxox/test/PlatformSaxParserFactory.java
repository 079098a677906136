package com.belrorix.voxox.test;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAX parser under Robolectric: the JDK's parser, namespace aware like Android's own,
 * so that handlers see the local name of each element as they do on a device.
 */
public class PlatformSaxParserFactory extends SAXParserFactory {
    /**
     * Android's parser is namespace aware, and without this setting the JDK's parser would leave
     * the local name empty in the handlers' startElement and endElement calls.
     */
    private final SAXParserFactory delegate = SAXParserFactory.newDefaultInstance();

    public PlatformSaxParserFactory() {
        delegate.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return delegate.newSAXParser();
    }

    /**
     * Features go to the delegate because it, not this wrapper, builds the parser that
     * newSAXParser returns.
     */
    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        delegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return delegate.getFeature(name);
    }
}
