/*
 * Reads a settings XML document with a pull parser and passes each Parameter element to a listener
 * as soon as it is read. parse requires a Zonesafe root, and readFeed walks its children:
 * Parameters sections are searched for Parameter entries, and any other element is skipped whole
 * by depth counting. stop clears a flag that ends both loops after the next event, and
 * parseFinished still follows, but not when an exception escapes. The finally block closes the
 * input stream on success and on error.
 */
package com.renvenia.zonesafele;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ZoneSafeConfigXmlParser
{
    /**
     * With namespace processing off, a null namespace makes require match tags by name only.
     */
    private static final String ns = null;
    private ZoneSafeXMLParserListener mHandler;
    /**
     * Cleared by stop and checked after each next() in both loops.
     */
    private boolean mContinue = true;

    public ZoneSafeConfigXmlParser(ZoneSafeXMLParserListener handler)
    {
        mHandler = handler;
    }

    public void stop()
    {
        mContinue = false;
    }

    public void parse(InputStream in) throws XmlPullParserException, IOException, ParseException
    {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves past the prolog and whitespace to the root start tag.
            parser.nextTag();

            readFeed(parser);

        } finally {
            in.close();
        }
    }

    private void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {

        parser.require(XmlPullParser.START_TAG, ns, "Zonesafe");
        // next() runs before the flag is checked, so one more event is consumed after stop.
        while (parser.next() != XmlPullParser.END_TAG && mContinue) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("Parameters")) {
                while (parser.next() != XmlPullParser.END_TAG && mContinue) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String entry = parser.getName();
                    if (entry.equals("Parameter")) {
                        ZoneSafeParameter param = readEntry(parser);
                        // Each parameter reaches the listener as soon as its element is read, in
                        // document order.
                        mHandler.readParameter(param);
                    }
                }
            } else {
                // Any top-level child other than Parameters is consumed together with its
                // descendants.
                skip(parser);
            }
        }

        mHandler.parseFinished();
    }

    // Parses the contents of an entry.
    private ZoneSafeParameter readEntry(XmlPullParser parser) throws IOException, XmlPullParserException, ParseException {
        parser.require(XmlPullParser.START_TAG, ns, "Parameter");

        int id;
        int data;
        String info;

        // Id and Data must be integer attributes, e.g. Id="3" Data="120" gives id 3 and data 120;
        // a missing one yields null, and parseInt throws NumberFormatException, which leaves
        // parse.
        id = Integer.parseInt(parser.getAttributeValue(null, "Id"));
        data = Integer.parseInt(parser.getAttributeValue(null, "Data"));
        info = parser.getAttributeValue(null, "Info");

        // The Parameter element must have no child elements; on a self-closing tag, nextTag
        // returns its END_TAG.
        parser.nextTag();

        // Ensures proper ending tag and moves to next tag.
        parser.require(XmlPullParser.END_TAG, ns, "Parameter");

        // The constructor takes id, then info, then data.
        return new ZoneSafeParameter(id, info, data);
    }

    /**
     * Consumes the current element and all its descendants, ending on its matching END_TAG; for
     * <A><B/></A> the depth goes 1, 2, 1, 0.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Called on the thread that runs parse: readParameter once per Parameter in document order,
     * then parseFinished once.
     */
    public interface ZoneSafeXMLParserListener
    {
        public void readParameter(ZoneSafeParameter param);

        public void parseFinished();
    }
}
