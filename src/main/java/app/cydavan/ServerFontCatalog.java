package app.cydavan;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.book.model.PrintOptions;
import app.storage.FileDownloader;

/**
 * The fonts the shop's server offers: font elements (idx, name, path, version) of its font list,
 * as PrintOptions (idx = type, name = subtitle, path = url, version = count). Empty when the list
 * cannot be read.
 */
public class ServerFontCatalog {

    public static final String LIST_URL = "https://download.example/download/font/font_list.xml";

    public ArrayList<PrintOptions> fonts = new ArrayList<PrintOptions>();

    public ServerFontCatalog(Context context) {
        try {
            String xml = FileDownloader.fetchString(context, LIST_URL);
            if (xml != null) parse(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parse(String xml) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement().getElementsByTagName("font");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            PrintOptions font = new PrintOptions();
            font.type = Integer.parseInt(e.getAttribute("idx"));
            font.subtitle = e.getAttribute("name");
            font.url = e.getAttribute("path");
            font.count = e.getAttribute("version").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("version"));
            fonts.add(font);
        }
    }
}
