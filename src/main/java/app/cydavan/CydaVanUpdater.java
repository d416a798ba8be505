package app.cydavan;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.book.model.CaseDetail;
import app.book.model.CaseInfo;
import app.book.model.ProductOption;
import app.cydavan.ui.CoverImage;
import model.CaseType;
import model.PhoneModel;
import app.storage.FileDownloader;
import app.storage.StoragePaths;

/**
 * Version check of the phone case service (hard and bumper cases): the case list's version against
 * the one kept ("PHONE_CASE_VERSION") when its files were last downloaded.
 * The case list (mobilecover.xml) holds "phone" elements (attributes size, name, cover,
 * selling_price, discount_price, page_price, case_type "m_case" for hard or "t_case" for bumper,
 * as ProductOption reads them) and "case" elements (id, name, path, size, version, hot, desc,
 * type 1 hard or 2 bumper, as the download dialogs save them). The image list
 * (mobilecover_img.xml) holds "image" elements (size: the phone size, case: the case id, name:
 * the sample image).
 */
public class CydaVanUpdater {
    public static final String CASE_LIST_URL = "https://files.pelredor.example//download/mobilecover/mobilecover1.1.xml";
    public static final String IMAGE_LIST_URL = "https://files.pelredor.example//download/mobilecover/mobilecover_img.xml";

    /** The version of the case list read by the last needsUpdate. */
    public static String latestVersion = "";

    public static String getCaseListPath(Context context) {
        return StoragePaths.cydaVanDir + "mobilecover.xml";
    }

    /** Where the case image list (mobilecover_img) is kept, next to the case list. */
    public static String getImageListPath(Context context) {
        return StoragePaths.cydaVanDir + "mobilecover_img.xml";
    }

    /** The local layout file of a case for a phone size. */
    public static String getCaseXmlPath(String size, String caseId) {
        return StoragePaths.cydaVanDir + size + "_" + caseId + ".xml";
    }

    /**
     * Fetches the case list and its image list (which the case screen needs to show the cases) and
     * tells whether the list's version differs from the downloaded one.
     */
    public static boolean needsUpdate(Context context) {
        latestVersion = readVersion(context, CASE_LIST_URL, getCaseListPath(context));
        FileDownloader.download(IMAGE_LIST_URL, getImageListPath(context));
        return !latestVersion.equals(FileDownloader.getPreference(context, "PHONE_CASE_VERSION"));
    }

    /**
     * Downloads the list at url to path and returns its version (the text of its first version
     * element, else the root's version attribute); "" when it cannot be read.
     */
    public static String readVersion(Context context, String url, String path) {
        FileDownloader.setContext(context);
        FileDownloader.download(url, path);
        try (InputStream in = new FileInputStream(path)) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList nodes = root.getElementsByTagName("version");
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : root.getAttribute("version");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The cases of caseType (1 hard, 2 bumper) in the case list; empty when it is not downloaded. */
    public static ArrayList<CaseInfo> loadCaseList(Context context, int caseType) {
        return readCases(getCaseListPath(context), caseType);
    }

    /** The phones offered with caseType (1 hard, 2 bumper) in the case list. */
    public static ArrayList<ProductOption> loadSavedCases(Context context, int caseType) {
        return readPhones(getCaseListPath(context), caseType);
    }

    /** The sample images of the image list, one per phone size and case. */
    public static ArrayList<CoverImage> loadImageList(Context context) {
        return readImages(getImageListPath(context));
    }

    /**
     * The name a case is listed under for a phone size: its name in the case list, followed by the
     * colour its layout for that size gives, when it gives one.
     */
    public static String buildCaseTitle(Context context, int caseType, String caseId, String phoneSize) {
        String title = caseId;
        for (CaseInfo info : loadCaseList(context, caseType)) {
            if (info.id.equals(caseId)) {
                title = info.name;
                break;
            }
        }
        String color = new CaseDetail(phoneSize, caseId).color;
        return color.isEmpty() ? title : title + " " + color;
    }

    /** The elements named tag of the XML file at path; none when it is missing or unreadable. */
    public static NodeList readElements(String path, String tag) {
        try {
            if (new File(path).isFile()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                        .getDocumentElement().getElementsByTagName(tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The "case" elements of type caseType in the case list at path. */
    public static ArrayList<CaseInfo> readCases(String path, int caseType) {
        ArrayList<CaseInfo> cases = new ArrayList<CaseInfo>();
        NodeList nodes = readElements(path, "case");
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (!e.getAttribute("type").equals(String.valueOf(caseType))) continue;
            CaseInfo info = new CaseInfo();
            info.id = e.getAttribute("id");
            info.caseId = info.id;
            info.name = e.getAttribute("name");
            info.path = e.getAttribute("path");
            info.size = e.getAttribute("size");
            info.version = e.getAttribute("version");
            info.hot = e.getAttribute("hot");
            info.desc = e.getAttribute("desc");
            info.caseType = caseType;
            cases.add(info);
        }
        return cases;
    }

    /** The "phone" elements offered with caseType (1 "m_case", 2 "t_case") in the case list at path. */
    public static ArrayList<ProductOption> readPhones(String path, int caseType) {
        ArrayList<ProductOption> phones = new ArrayList<ProductOption>();
        NodeList nodes = readElements(path, "phone");
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            String type = e.getAttribute("case_type");
            if (!type.equals(caseType == 1 ? "m_case" : "t_case")) continue;
            ProductOption phone = new ProductOption();
            phone.size = e.getAttribute("size");
            phone.name = e.getAttribute("name");
            phone.cover = e.getAttribute("cover");
            phone.sellingPrice = e.getAttribute("selling_price");
            phone.discountPrice = e.getAttribute("discount_price");
            phone.pagePrice = e.getAttribute("page_price");
            phone.caseType = caseType;
            phones.add(phone);
        }
        return phones;
    }

    /** The "image" elements of the image list at path. */
    public static ArrayList<CoverImage> readImages(String path) {
        ArrayList<CoverImage> images = new ArrayList<CoverImage>();
        NodeList nodes = readElements(path, "image");
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            CoverImage image = new CoverImage();
            image.phoneSize = e.getAttribute("size");
            image.caseId = e.getAttribute("case");
            image.imageName = e.getAttribute("name");
            images.add(image);
        }
        return images;
    }

    /**
     * The cases of caseType as the phone-case reload walks them: code = the case id, folder = its
     * folder on the case service, name and case type.
     */
    public static ArrayList<PhoneModel> loadModels(Context context, int caseType) {
        ArrayList<PhoneModel> models = new ArrayList<PhoneModel>();
        for (CaseInfo info : loadCaseList(context, caseType)) {
            PhoneModel model = new PhoneModel();
            model.code = info.id;
            model.folder = info.path;
            model.name = info.name;
            model.caseType = info.caseType;
            models.add(model);
        }
        return models;
    }

    /** The phone sizes offered with caseType as the phone-case reload walks them (code = the size). */
    public static ArrayList<CaseType> loadCaseTypes(Context context, int caseType) {
        ArrayList<CaseType> types = new ArrayList<CaseType>();
        for (ProductOption phone : loadSavedCases(context, caseType)) {
            CaseType type = new CaseType();
            type.code = phone.size;
            types.add(type);
        }
        return types;
    }
}
