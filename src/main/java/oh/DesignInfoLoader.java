package oh;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import fenralix.app.dicabook.OptionLayoutSet;

/**
 * The design information of a DicaBook simple book from the simplebook_v2 service:
 * xml/design_&lt;product key&gt;.xml, whose root carries update_version (the version that forces
 * every file to be fetched again) and holds &lt;option_layouts version&gt; with one &lt;frame&gt;
 * per option frame, each with &lt;deco size_codes front back/&gt; decorations. Empty (no
 * version, no frames) when the file cannot be read.
 */
public class DesignInfoLoader {

    public static final String BASE_URL = "https://app100.ixritra.example/download/simplebook_v2/xml/";

    public String updateVersion = "";
    public OptionLayoutSet optionLayouts = new OptionLayoutSet();

    public DesignInfoLoader(Context context, String productCode) {
        try {
            String xml = FileDownloader.fetchString(context, BASE_URL + "design_" + ImageUtils.productKey(productCode) + ".xml");
            if (xml != null) parse(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parse(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        updateVersion = root.getAttribute("update_version");
        NodeList sets = root.getElementsByTagName("option_layouts");
        if (sets.getLength() == 0) return;
        Element set = (Element) sets.item(0);
        optionLayouts.version = set.getAttribute("version").isEmpty() ? 0 : Integer.parseInt(set.getAttribute("version"));
        NodeList frames = set.getElementsByTagName("frame");
        for (int i = 0; i < frames.getLength(); i++) {
            OptionLayoutSet.OptionLayoutFrame frame = new OptionLayoutSet.OptionLayoutFrame();
            NodeList decos = ((Element) frames.item(i)).getElementsByTagName("deco");
            for (int j = 0; j < decos.getLength(); j++) {
                Element e = (Element) decos.item(j);
                OptionLayoutSet.OptionDecoFrame deco = new OptionLayoutSet.OptionDecoFrame();
                deco.sizeCodes = e.getAttribute("size_codes");
                deco.frontImage = e.getAttribute("front");
                deco.backImage = e.getAttribute("back");
                frame.decoFrames.add(deco);
            }
            optionLayouts.frames.add(frame);
        }
    }
}
