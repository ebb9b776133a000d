// Reads the version file: <update><version>versionCode</version><download>APK URL</download><description>text</description></update>
package com.vellefen.washcar.owner.android.service;

import com.vellefen.washcar.owner.android.entity.UpdateVersion;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析版本信息文件, 填入 UpdateVersion
 */
public class UpdateVersionHandler extends DefaultHandler {

    /**
     * Every parsed value is written into this object, which the caller passes in and reads once
     * the parse ends.
     */
    private UpdateVersion version;
    /**
     * Gathers the current element's text, because SAX may split one element's characters over
     * several characters() calls.
     */
    private StringBuilder text = new StringBuilder();

    public UpdateVersionHandler(UpdateVersion version) {
        this.version = version;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Clearing at each start drops the whitespace between tags, so it never joins an element's
        // text.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String value = text.toString().trim();
        if (qName.equals("version")) {
            // Integer.parseInt throws NumberFormatException when the text is not a whole number,
            // such as "1.2", and that ends the parse.
            version.setVersion(Integer.parseInt(value));
        } else if (qName.equals("download")) {
            version.setDownload(value);
        } else if (qName.equals("description")) {
            version.setDescription(value);
        }
        // Resetting after each end leaves no text behind for an enclosing element such as update.
        text.setLength(0);
    }
}
