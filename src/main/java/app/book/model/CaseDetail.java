package app.book.model;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.cydavan.CaseDataLoader;
import app.cydavan.CydaVanUpdater;
import app.pelredor.PrintCatalog;

/**
 * The layout of one phone case for one phone size, read from its case file
 * (CydaVanUpdater.getCaseXmlPath; CaseDataLoader.getFilePath for the Note 9 cases, "Note9s"): the
 * phone model and colour (root attributes model, model_name, color), its photo slots ("photo"
 * elements: x, y, width, height), the backgrounds and assets it draws ("background" and "asset"
 * elements: name). A missing file leaves the lists empty.
 */
public class CaseDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class SlotRect implements Serializable {
        public float x, y, width, height;
    }

    public static class Background implements Serializable {
        public String name = "";

        /** Where the file is kept: the case folder's background/ (the server keeps it under <case path>/background/). */
        public String getFilePath() {
            return app.storage.StoragePaths.cydaVanDir + "background/" + name;
        }
    }

    public static class Asset implements Serializable {
        public String name = "";

        /** Where the file is kept: the case folder's background/ (the server keeps it under <case path>/background/). */
        public String getFilePath() {
            return app.storage.StoragePaths.cydaVanDir + "background/" + name;
        }
    }

    public String phoneSize;
    public String caseId;
    public String model = "";
    public String modelName = "";
    public String color = "";
    public ArrayList<SlotRect> photos = new ArrayList<>();
    public ArrayList<Background> backgrounds = new ArrayList<>();
    public ArrayList<Asset> assets = new ArrayList<>();

    public CaseDetail(String phoneSize, String caseId) {
        this.phoneSize = phoneSize;
        this.caseId = caseId;
        File file = new File(phoneSize.equals("Note9s") ? CaseDataLoader.getFilePath(phoneSize, caseId) : CydaVanUpdater.getCaseXmlPath(phoneSize, caseId));
        if (!file.isFile()) return;
        try {
            read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void read(Element root) {
        model = root.getAttribute("model");
        modelName = root.getAttribute("model_name");
        color = root.getAttribute("color");
        NodeList nodes = root.getElementsByTagName("photo");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            SlotRect slot = new SlotRect();
            slot.x = (float) PrintCatalog.number(e.getAttribute("x"));
            slot.y = (float) PrintCatalog.number(e.getAttribute("y"));
            slot.width = (float) PrintCatalog.number(e.getAttribute("width"));
            slot.height = (float) PrintCatalog.number(e.getAttribute("height"));
            photos.add(slot);
        }
        nodes = root.getElementsByTagName("background");
        for (int i = 0; i < nodes.getLength(); i++) {
            Background background = new Background();
            background.name = ((Element) nodes.item(i)).getAttribute("name");
            backgrounds.add(background);
        }
        nodes = root.getElementsByTagName("asset");
        for (int i = 0; i < nodes.getLength(); i++) {
            Asset asset = new Asset();
            asset.name = ((Element) nodes.item(i)).getAttribute("name");
            assets.add(asset);
        }
    }
}
