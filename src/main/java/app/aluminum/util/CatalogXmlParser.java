/*
 * Reads the aluminum catalog XML files (categories, product options, book products and frame
 * prices) from local copies and turns them into lists or static lookup maps, downloading each file
 * first when asked. Each of the four loaders builds its local path with buildXmlPath, parses the
 * whole file with DOM and walks fixed element names level by level. loadFrames fills the static
 * maps under keys of the form size_paper_direction_code. The price, name and description getters
 * call it without downloading when their map is empty. Read and parse errors are printed, and
 * whatever was collected before them is returned or kept.
 */
package app.aluminum.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import app.cart.CartTextBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import app.config.PathJoiner;
import fenralix.app.dicabook.BookItem;

/**
 * 카탈로그 XML을 다운로드 및 파싱하는 메소드 모음이다.
 */

public class CatalogXmlParser {

    /** 프레임의 판매가 정보 */
    public static LinkedHashMap<String, Integer> sellingPrices = new LinkedHashMap<>();

    /** 프레임의 할인가 정보 */
    public static LinkedHashMap<String, Integer> discountPrices = new LinkedHashMap<>();

    /** 프레임의 디스플레이 이름 */
    public static LinkedHashMap<String, String> displayNames = new LinkedHashMap<>();

    /** 프레임의 안내 문구 */
    public static LinkedHashMap<String, String> descriptions = new LinkedHashMap<>();

    /** 프레임의 코드 */
    public static LinkedHashMap<String, String> codes = new LinkedHashMap<>();

    /**
     * 분류 목록을 로드한다.
     */

    public static ArrayList<Category> loadCategories(Context context, boolean update) {
        // Parsed categories are appended to the list that ItemGrouper.createList returns.
        ArrayList<Category> categories = ItemGrouper.createList(context);
        // The local path depends only on the URL, so without update this reads the copy an earlier
        // download left. If there is no copy, FileInputStream throws an IOException and the list
        // comes back with no parsed entries.
        String filePath = buildXmlPath("https://app.vendor.example//download/aluminum_s1/category.asp");

        if (update) {
            FileDownloader.download("https://app.vendor.example//download/aluminum_s1/category.asp", filePath);
        }

        Category newCateogry;
        try (FileInputStream in = new FileInputStream(filePath)) {
            NodeList categoryList = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(in)
                    .getDocumentElement()
                    .getChildNodes();
            // Expected shape is root > category_list > category > name/code. The ELEMENT_NODE
            // checks skip the text nodes between elements.
            for (int c = 0; c < categoryList.getLength(); c++) {
                if (categoryList.item(c).getNodeType() == Node.ELEMENT_NODE
                        && categoryList.item(c).getNodeName().equals("category_list")) {
                    NodeList itemList = categoryList.item(c).getChildNodes();
                    for (int j = 0; j < itemList.getLength(); j++) {
                        if (itemList.item(j).getNodeType() == Node.ELEMENT_NODE
                                && itemList.item(j).getNodeName().equals("category")) {
                            // A fresh Category is made for each category element. A missing name
                            // or code leaves that field at its default, and a repeated one keeps
                            // the last value read.
                            newCateogry = new Category();
                            NodeList dataList = itemList.item(j).getChildNodes();
                            for (int k = 0; k < dataList.getLength(); k++) {
                                if (dataList.item(k).getNodeType() == Node.ELEMENT_NODE
                                        && dataList.item(k).getNodeName().equals("name")) {
                                    newCateogry.name = dataList.item(k).getTextContent();
                                } else if (dataList.item(k).getNodeType() == Node.ELEMENT_NODE
                                        && dataList.item(k).getNodeName().equals("code")) {
                                    newCateogry.code = dataList.item(k).getTextContent();
                                }
                            }
                            categories.add(newCateogry);
                        }
                    }
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            // Errors are only printed, and categories parsed before the failure stay in the
            // returned list.
            e.printStackTrace();
        }

        return categories;
    }

    public static int getDiscountPrice(String size, String paper, String direction, String code, Context context) {
        // Lookups succeed only when this joined string equals the key loadFrames stores, which is
        // size + "_" + paper + "_" + direction + "_" + code.
        String key = PathJoiner.join(CartTextBuilder.concat(size, "_", paper, "_", direction), "_", code);
        // Loads lazily from the local file without downloading. If the file is missing or holds no
        // frames, the map stays empty and every later call parses again.
        if (discountPrices.isEmpty()) {
            loadFrames(context, false);
        }
        // A missing key gives 0, a price not known.
        return discountPrices.containsKey(key) ? discountPrices.get(key) : 0;
    }

    public static String getDescription(String size, String paper, String direction, String code, Context context) {
        String key = PathJoiner.join(CartTextBuilder.concat(size, "_", paper, "_", direction), "_", code);
        if (descriptions.isEmpty()) {
            loadFrames(context, false);
        }
        // Unlike the price getters there is no containsKey guard, so an unknown key returns null.
        return descriptions.get(key);
    }

    public static String getDisplayName(String size, String paper, String direction, String code, Context context) {
        String key = PathJoiner.join(CartTextBuilder.concat(size, "_", paper, "_", direction), "_", code);
        if (displayNames.isEmpty()) {
            loadFrames(context, false);
        }
        // An unknown key returns null.
        return displayNames.get(key);
    }

    /**
     * 설정 정보를 기반으로 규격 옵션 리스트를 만들기
     */

    public static ArrayList<ProductSpec> loadProductOptions(Context context, boolean update) {
        ArrayList<ProductSpec> sizes = ItemGrouper.createList(context);
        // This is the same local config file that loadBookProducts reads, so a download by either
        // one refreshes both.
        String filePath = buildXmlPath("https://app.vendor.example//download/aluminum_s1/config.asp");

        if (update) {
            FileDownloader.download("https://app.vendor.example//download/aluminum_s1/config.asp", filePath);
        }

        ProductSpec productSize;
        Node item;
        int w;
        int h;
        String wStr;
        String hStr;

        try (FileInputStream in = new FileInputStream(filePath)) {
            NodeList fenralixProductOptions = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(in)
                    .getDocumentElement()
                    .getChildNodes();
            for (int c = 0; c < fenralixProductOptions.getLength(); c++) {
                if (fenralixProductOptions.item(c).getNodeType() == Node.ELEMENT_NODE
                        && fenralixProductOptions.item(c).getNodeName().equals("fenralix_product_option")) {
                    NodeList options = fenralixProductOptions.item(c).getChildNodes();
                    for (int j = 0; j < options.getLength(); j++) {
                        if (options.item(j).getNodeType() == Node.ELEMENT_NODE
                                && options.item(j).getNodeName().equals("option")) {
                            productSize = new ProductSpec();
                            item = options.item(j);
                            // book_size and size_info are required. getNamedItem gives null for a
                            // missing attribute, and the dereference throws NullPointerException,
                            // which the catch below does not handle.
                            productSize.bookSize = item.getAttributes().getNamedItem("book_size").getTextContent();
                            productSize.sizeInfo = item.getAttributes().getNamedItem("size_info").getTextContent();
                            item.getAttributes().getNamedItem("inside_mm").getTextContent();
                            // size_info must start with "WxH" before its first space. A token
                            // without "x" throws ArrayIndexOutOfBoundsException and a non-number
                            // throws NumberFormatException, and both escape the method.
                            String wh = productSize.sizeInfo.split(" ")[0];
                            w = Integer.parseInt(wh.split("x")[0]);
                            h = Integer.parseInt(wh.split("x")[1]);
                            // Integer division plus the remainder digit writes the value in tenths
                            // with one decimal, so 254 becomes "25.4" and 300 becomes "30".
                            wStr = String.valueOf(w / 10);
                            hStr = String.valueOf(h / 10);
                            if (w % 10 != 0) {
                                wStr = wStr + "." + (w % 10);
                            }
                            if (h % 10 != 0) {
                                hStr = hStr + "." + (h % 10);
                            }
                            // The larger side goes first for landscape and last for portrait. For
                            // example "300x254" gives landscape "30x25.4cm" and portrait
                            // "25.4x30cm". Equal sides take the else branch and both strings
                            // match.
                            if (w > h) {
                                productSize.landscapeSize = wStr + "x" + hStr + "cm";
                                productSize.portraitSize = hStr + "x" + wStr + "cm";
                            } else {
                                productSize.landscapeSize = hStr + "x" + wStr + "cm";
                                productSize.portraitSize = wStr + "x" + hStr + "cm";
                            }
                            sizes.add(productSize);
                        }
                    }
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            // Only these three checked exceptions are caught, and options added before the failure
            // are returned.
            e.printStackTrace();
        }

        return sizes;
    }

    /**
     * 리스트용 본책 항목 정보를 로드한다.
     *
     * @param forceUpdate 캐시된 리스트를 먼저 참고하지 않고 즉시 새 정보를 불러온다.
     * @return 본책 아이템 정보들의 리스트
     */

    public static ArrayList<BookItem> loadBookProducts(Context context, boolean forceUpdate) {
        ArrayList<BookItem> bookProducts = ItemGrouper.createList(context);
        // Reads the same local file as loadProductOptions, but takes the fenralix_product_list
        // branch of it.
        String filePath = buildXmlPath("https://app.vendor.example//download/aluminum_s1/config.asp");

        if (forceUpdate) {
            FileDownloader.download("https://app.vendor.example//download/aluminum_s1/config.asp", filePath);
        }

        BookItem bookProduct;
        BookItem.BackgroundItem backgroundItem;
        Node item;

        try (FileInputStream in = new FileInputStream(filePath)) {
            NodeList productList = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(in).getDocumentElement().getChildNodes();
            for (int c = 0; c < productList.getLength(); c++) {
                if (productList.item(c).getNodeType() == Node.ELEMENT_NODE
                        && productList.item(c).getNodeName().equals("fenralix_product_list")) {
                    NodeList products = productList.item(c).getChildNodes();
                    for (int j = 0; j < products.getLength(); j++) {
                        if (products.item(j).getNodeType() == Node.ELEMENT_NODE
                                && products.item(j).getNodeName().equals("product")) {
                            NodeList itemList = products.item(j).getChildNodes();
                            // These fields reset for each product and are filled as child elements
                            // appear in document order.
                            String booktype = "", booksize = "", paper = "", direction = "", name = "", content = "";
                            // Each item element emits one BookItem with the values read so far, so
                            // a field placed after an item is not applied to it. A product with
                            // several items yields several BookItems that repeat the same fields,
                            // each with one background entry.
                            for (int k = 0; k < itemList.getLength(); k++) {
                                item = itemList.item(k);
                                if (item.getNodeType() == Node.ELEMENT_NODE
                                        && item.getNodeName().equals("book_type")) {
                                    booktype = item.getTextContent();
                                } else if (item.getNodeType() == Node.ELEMENT_NODE
                                        && item.getNodeName().equals("book_size")) {
                                    booksize = item.getTextContent();
                                } else if (item.getNodeType() == Node.ELEMENT_NODE
                                        && item.getNodeName().equals("size")) {
                                    paper = item.getTextContent();
                                } else if (item.getNodeType() == Node.ELEMENT_NODE
                                        && item.getNodeName().equals("direction")) {
                                    direction = item.getTextContent();
                                } else if (item.getNodeType() == Node.ELEMENT_NODE
                                        && item.getNodeName().equals("name")) {
                                    name = item.getTextContent();
                                } else if (item.getNodeType() == Node.ELEMENT_NODE
                                        && item.getNodeName().equals("book_content")) {
                                    content = item.getTextContent();
                                } else if (item.getNodeType() == Node.ELEMENT_NODE
                                        && item.getNodeName().equals("item")) {
                                    bookProduct = new BookItem();
                                    bookProduct.bookType = booktype;
                                    bookProduct.bookSize = booksize;
                                    // The size text is parsed as a float. Text that is not a
                                    // number throws NumberFormatException, which the catch below
                                    // does not handle.
                                    bookProduct.size = Float.parseFloat(paper);
                                    bookProduct.direction = direction;
                                    bookProduct.name = name;
                                    bookProduct.bookContent = content;
                                    backgroundItem = new BookItem.BackgroundItem();
                                    // All five attributes are required, and a missing one throws
                                    // NullPointerException out of the method.
                                    backgroundItem.type = item.getAttributes().getNamedItem("type").getTextContent();
                                    backgroundItem.backgroundFile = item.getAttributes().getNamedItem("background_xml").getTextContent();
                                    backgroundItem.layoutFile = item.getAttributes().getNamedItem("layout_xml").getTextContent();
                                    backgroundItem.decoFile = item.getAttributes().getNamedItem("deco_xml").getTextContent();
                                    backgroundItem.thumb = item.getAttributes().getNamedItem("thumb").getTextContent();
                                    bookProduct.backgroundItems.add(backgroundItem);
                                    bookProducts.add(bookProduct);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }

        return bookProducts;
    }

    /**
     * 프레임의 판매가를 반환한다.
     * @return 가격 숫자
     */

    public static int getSellingPrice(String size, String paper, String direction, String code, Context context) {
        String key = PathJoiner.join(CartTextBuilder.concat(size, "_", paper, "_", direction), "_", code);
        if (sellingPrices.isEmpty()) {
            loadFrames(context, false);
        }
        // The containsKey check avoids unboxing a null Integer into int, which would throw. An
        // unknown key gives 0.
        return sellingPrices.containsKey(key) ? sellingPrices.get(key) : 0;
    }

    /**
     * 다운로드한 XML을 로컬에서 읽기 위한 파일 경로를 만든다.
     * @param url XML 파일의 다운로드 주소
     * @return 저장될 위치의 경로
     */

    public static String buildXmlPath(String url) {
        String xmlName = FileDownloader.getFileName(url);
        // Appends ".xml" to the file name taken from the URL and places it under the aluminum
        // storage directory. Loaders given the same URL therefore share one file.
        return String.format("%s%s%s", StoragePaths.aluminumDir, xmlName, ".xml");
    }

    /**
     * 프레임의 가격 및 판매 정보를 로드하는 메소드
     * - 크기, 용지, 방향, 코드를 조합한 명칭을 통해서 색인하도록 구성되어 있다.
     * - 조회 편의를 위해 복수의 HashMap을 조합해서 사용한다.
     *
     * @param update 캐시된 리스트를 먼저 참고하지 않고 즉시 새 정보를 불러온다.
     */

    public static void loadFrames(Context context, boolean update) {
        // The downloader gets the context before any download below.
        FileDownloader.setContext(context);

        // These four maps are emptied first so a reload drops entries that are gone from the file.
        // If parsing then fails, they stay empty or partial, and the getters' isEmpty checks
        // trigger another load.
        sellingPrices.clear();
        discountPrices.clear();
        displayNames.clear();
        descriptions.clear();

        try {
            String xmlPath = buildXmlPath("https://app.vendor.example//download/aluminum_s1/frame.asp");

            if (update) {
                FileDownloader.download("https://app.vendor.example//download/aluminum_s1/frame.asp", xmlPath);
            }

            Node item1, item2;

            NodeList frameList;
            // The stream closes once the DOM is built, and the node tree stays in memory for the
            // walk below.
            try (FileInputStream in = new FileInputStream(xmlPath)) {
                frameList = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(in)
                    .getDocumentElement().getChildNodes();
            }

            // Expected shape is frame[size] > paper[type] > direction[type] > file[code,
            // selling_price, discount_price, display_name], with the description as the file's
            // text.
            for (int c = 0; c < frameList.getLength(); c++) {
                if (frameList.item(c).getNodeType() == Node.ELEMENT_NODE
                        && frameList.item(c).getNodeName().equals("frame")) {
                    String frameSize = ((Element) frameList.item(c)).getAttribute("size");
                    NodeList colorList = frameList.item(c).getChildNodes();
                    for (int j = 0; j < colorList.getLength(); j++) {
                        item1 = colorList.item(j);
                        if (item1.getNodeType() == Node.ELEMENT_NODE
                                && item1.getNodeName().equals("paper")) {
                            String paper = ((Element) item1).getAttribute("type");
                            NodeList directionList = item1.getChildNodes();
                            for (int k = 0; k < directionList.getLength(); k++) {
                                if (directionList.item(k).getNodeType() == Node.ELEMENT_NODE
                                        && directionList.item(k).getNodeName().equals("direction")) {
                                    String direction = ((Element) directionList.item(k)).getAttribute("type");
                                    // directionList is item1's child list, so item(k) here is the
                                    // same direction element checked above.
                                    NodeList fileList = item1.getChildNodes().item(k).getChildNodes();
                                    for (int m = 0; m < fileList.getLength(); m++) {
                                        item2 = fileList.item(m);
                                        if (item2.getNodeType() == Node.ELEMENT_NODE
                                                && item2.getNodeName().equals("file")) {
                                            String code = ((Element) item2).getAttribute("code");
                                            // Every map uses the same key. For example size
                                            // "20x30", paper "frame", direction "width" and code
                                            // "101" give "20x30_frame_width_101". A duplicate key
                                            // overwrites the earlier value but keeps its position
                                            // in the LinkedHashMap.
                                            codes.put(frameSize + "_" + paper + "_" + direction + "_" + code, code);
                                            // Prices must be integer text. Otherwise
                                            // NumberFormatException escapes, and the maps keep
                                            // only the entries put before it.
                                            sellingPrices.put(frameSize + "_" + paper + "_" + direction + "_" + code, Integer.parseInt(((Element) item2).getAttribute("selling_price")));
                                            discountPrices.put(frameSize + "_" + paper + "_" + direction + "_" + code, Integer.parseInt(((Element) item2).getAttribute("discount_price")));
                                            displayNames.put(frameSize + "_" + paper + "_" + direction + "_" + code, ((Element) item2).getAttribute("display_name"));
                                            // Strips the literal "![CDATA[ " and " ]]" markers and
                                            // then every space, so "![CDATA[ Matte finish ]]"
                                            // becomes "Mattefinish".
                                            String description = item2.getTextContent().replace("![CDATA[ ", "").replace(" ]]", "").replaceAll(" ", "");
                                            descriptions.put(frameSize + "_" + paper + "_" + direction + "_" + code, description);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            // Errors are printed, and the maps keep what was filled before the failure.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
}
