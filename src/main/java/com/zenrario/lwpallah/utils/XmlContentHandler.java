/*
 * A SAX handler that builds the list as the parser walks the feed. A start tag clears the text
 * buffer, and for an ad it begins a new entry. Character events fill the buffer. End tags copy the
 * trimmed text into the open entry's field, or, for the closing ad tag, append the entry and close
 * it. Read the list with the getter after parsing is done.
 */
package com.zenrario.lwpallah.utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cross-promo feed, &lt;ads&gt;&lt;ad&gt;&lt;title/&gt;&lt;icon_url/&gt;&lt;promo_link/&gt;&lt;/ad&gt;…&lt;/ads&gt;,
 * into one CrossPromoAd an entry.
 */
public class XmlContentHandler extends DefaultHandler {

    /**
     * Filled in document order. The getter returns this list itself, not a copy.
     */
    private List<CrossPromoAd> crossPromoOfferWall = new ArrayList<>();
    private CrossPromoAd currentAd;
    private StringBuilder text = new StringBuilder();

    public List<CrossPromoAd> getCrossPromoOfferWall() {
        return crossPromoOfferWall;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Cleared at every start tag, so at an end tag the buffer holds only the text after the
        // last opening tag, which is the leaf's own value.
        text.setLength(0);
        if ("ad".equals(name(localName, qName))) {
            currentAd = new CrossPromoAd();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may deliver one value in several chunks, so the text is appended rather than
        // replaced.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        // Elements outside an ad, such as the ads root or a stray title, are ignored.
        if (currentAd == null) {
            return;
        }
        String value = text.toString().trim();
        if ("title".equals(name)) {
            currentAd.setTitle(value);
        } else if ("icon_url".equals(name)) {
            currentAd.setIconUrl(value);
        } else if ("promo_link".equals(name)) {
            currentAd.setPromoLink(value);
        } else if ("ad".equals(name)) {
            crossPromoOfferWall.add(currentAd);
            // Cleared so that fields appearing after this ad closes can't change the entry already
            // stored.
            currentAd = null;
        }
    }

    // Without namespace awareness the parser gives the name only as qName.
    private static String name(String localName, String qName) {
        return localName == null || localName.isEmpty() ? qName : localName;
    }
}
