/*
 * Reads a book layout XML file and later fetches the images it names. The constructor parses the
 * file at the given path and keeps the first page of the first book. From that page it takes the
 * image whose src is "res:background" as the background and every other image as a BookImageItem.
 * downloadResources builds download URLs from bookId and these parsed file names. It stores each
 * file under the instagram storage directory and then clears the parsed state.
 */
package app.mivavex.page;

import app.aluminum.util.XmlAttributes;

import app.norvevex.TaskTag;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BookPageLoader
{
    public ArrayList<BookImageItem> imageItems;
    public Node pageNode;
    public Node backgroundNode;
    public String xmlPath;
    public String bookId;

    /**
     * The wkcd argument becomes bookId, which downloadResources uses in the background URL.
     */
    public BookPageLoader(Context context, String wkcd, String path)
    {
        pageNode = null;
        backgroundNode = null;
        imageItems = new ArrayList<>();
        bookId = "01";
        xmlPath = "";
        xmlPath = path;
        bookId = wkcd;
        try
        {
            // IO, parser and SAX errors, and ArrayIndexOutOfBounds errors, are only printed, so a
            // bad file leaves an empty loader. Other exceptions, such as a NumberFormatException
            // from BookNodeBounds, reach the caller.
            imageItems.clear();
            backgroundNode = null;
            pageNode = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document doc;
            try (FileInputStream in = new FileInputStream(xmlPath))
            {
                doc = factory.newDocumentBuilder().parse(in);
            }
            Element root = doc.getDocumentElement();
            NodeList children = root.getChildNodes();
            // The first <page> inside the first <book> holds the layout
            for (int i = 0; i < children.getLength(); i++) {
                Node bookNode = children.item(i);
                // Node type 1 is the DOM element type, so text and comment children are skipped.
                if (bookNode.getNodeType() == 1 && bookNode.getNodeName().equals("book"))
                {
                    NodeList bookChildren = bookNode.getChildNodes();
                    for (int i2 = 0; i2 < bookChildren.getLength(); i2++) {
                        Node bookChild = bookChildren.item(i2);
                        if (bookChild.getNodeType() == 1 && bookChild.getNodeName().equals("page"))
                        {
                            pageNode = bookChild;
                            break;
                        }
                    }
                    // The search stops after the first book, whether or not it had a page, so
                    // later books are never read.
                    break;
                }
            }
            // A file with no <page> in its first <book> leaves the lists empty.
            if (pageNode == null)
                return;
            NodeList pageChildren = pageNode.getChildNodes();
            for (int i3 = 0; i3 < pageChildren.getLength(); i3++) {
                Node pageChild = pageChildren.item(i3);
                if (pageChild.getNodeType() == 1)
                {
                    // Every page image must carry a src attribute, or getNamedItem returns null
                    // here. A page with several background images keeps the last one.
                    if (pageChild.getNodeName().equals("image") && pageChild.getAttributes().getNamedItem("src").getTextContent().equals("res:background"))
                    {
                        backgroundNode = pageChild;
                    }
                    else
                    if (pageChild.getNodeName().equals("image"))
                    {
                        BookImageItem imageItem = new BookImageItem(pageChild);
                        imageItems.add(imageItem);
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
        catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call this after the constructor, because it reads the parsed nodes. It clears them at the
     * end, so a second call downloads nothing. If an exception is thrown, it is ignored and the
     * parsed state is kept.
     */
    public void downloadResources(Context context)
    {
        try
        {
            FileDownloader.setContext(context);
            String baseUrl = "https://downloads.ixritra.example//download/snsbook/instagram/" + bookId + "/background/";
            String localBase = StoragePaths.instagramDir + "background/";
            ImageUtils.ensureDirectory(localBase);
            String filename = null;
            if (backgroundNode != null)
            {
                filename = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
            }
            // A file name whose resolved path falls outside the background directory is not
            // downloaded.
            if (filename != null && isInsideDir(localBase, filename))
            {
                // The background is downloaded here on the calling thread, and the same URL and
                // path are handed to a FileDownloadTask as well.
                FileDownloader.download(baseUrl + filename, localBase + filename);
                FileDownloadTask downloadTask = new FileDownloadTask(null);
                downloadTask.remoteUrl = baseUrl + filename;
                downloadTask.localPath = localBase + filename;
                downloadTask.execute(new Void[0]);
            }
            FileDownloader.setContext(context);
            String iconBase = StoragePaths.instagramDir + "icon/";
            ImageUtils.ensureDirectory(iconBase);
            for (BookImageItem item : imageItems)
            {
                String iconName = item.fileName;
                // Icons whose names resolve outside the icon directory are skipped. The rest are
                // started as a task and also downloaded directly.
                if (!isInsideDir(iconBase, iconName))
                {
                    continue;
                }
                FileDownloadTask iconTask = new FileDownloadTask(null);
                iconTask.remoteUrl = "https://downloads.ixritra.example//download/snsbook/instagram/icon/" + iconName;
                iconTask.localPath = iconBase + iconName;
                iconTask.execute(new Void[0]);
                FileDownloader.download("https://downloads.ixritra.example//download/snsbook/instagram/icon/" + iconName, iconBase + iconName);
            }
            pageNode = null;
            imageItems.clear();
            backgroundNode = null;
        }
        catch (Exception ignored) {

        }
    }

    /**
     * Resolves base + name canonically and requires the result to lie strictly below base. With
     * base "/d/icon/", the name "a.png" passes, but "../a.png" resolves to "/d/a.png" and fails.
     * An IOException counts as outside.
     */
    private static boolean isInsideDir(String base, String name)
    {
        try
        {
            File baseDir = new File(base).getCanonicalFile();
            File target = new File(base + name).getCanonicalFile();
            return target.getPath().startsWith(baseDir.getPath() + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public class BookNodeBounds implements Serializable
    {
        public Node node = null;

        public BookNodeBounds(Node node)
        {
            this.node = node;
            // Parsed only to validate the bounds attributes
            Float.parseFloat(this.node.getAttributes().getNamedItem("x").getTextContent());
            Float.parseFloat(this.node.getAttributes().getNamedItem("y").getTextContent());
            Float.parseFloat(this.node.getAttributes().getNamedItem("width").getTextContent());
            Float.parseFloat(this.node.getAttributes().getNamedItem("height").getTextContent());
        }
    }

    /**
     * Downloads remoteUrl to localPath off the UI thread. Both fields must be set before execute,
     * and the constructor argument is ignored.
     */
    public class FileDownloadTask extends AsyncTask<Void, Void, Void>
    {
        public String remoteUrl;
        public String localPath;

        public FileDownloadTask(TaskTag tag)
        {
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public Void doInBackground(Void... arg0)
        {
            String url = remoteUrl;
            String path = localPath;
            FileDownloader.download(url, path);
            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
        }
    }

    public class BookImageItem extends BookNodeBounds
    {
        public String fileName;
        public BookImageItem(Node node)
        {
            super(node);
            // The name read from the node's filename attribute is used both for the local icon
            // path and for the download URL.
            fileName = XmlAttributes.getAttribute(node, "filename");
        }
    }
}
