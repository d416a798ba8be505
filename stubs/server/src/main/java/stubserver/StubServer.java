// Stands in for the shop's servers (every https://...example host the app names): one HTTPS server
// on this machine that serves the catalog, design, theme and font files from stubs/server/data,
// hands out basket and order numbers, stores multipart and presigned uploads, and lists the stored
// cart items back as orders; it also stands in for Instagram's Graph API (a signed-in account's posts).
// Only the paths the app calls are served; anything else is a 404.
//
// Settings (system properties): stub.port (443), stub.bind (127.0.0.1), stub.data (data folder),
// stub.uploads (where uploads and numbers are kept), stub.keystore / stub.keystore.password
// (PKCS12 key store with the certificate naming each host).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class StubServer {

    final File data;
    final File uploads;

    StubServer(File data, File uploads) {
        this.data = data;
        this.uploads = uploads;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("stub.port", "443"));
        String bind = System.getProperty("stub.bind", "127.0.0.1");
        File data = new File(System.getProperty("stub.data", "data")).getAbsoluteFile();
        File uploads = new File(System.getProperty("stub.uploads", "target/uploads")).getAbsoluteFile();
        uploads.mkdirs();
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // The JDK server answers 400 to a request line java.net.URI refuses (a raw '^', as the JDK's
        // client sends it): it listens on loopback only, behind a TLS front on the port (Front).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StubServer stub = new StubServer(data, uploads);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        Front.start(ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(bind)),
                server.getAddress().getPort());
        System.out.println("stub server on https://" + bind + ":" + port + " data=" + data + " uploads=" + uploads);
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch

    void handle(HttpExchange ex) throws IOException {
        try {
            // The app writes most URLs as host + "//download/...": "//" counts as "/".
            // (The request line is read as written: a URI would take "//download/..." for a host.)
            String target = ex.getRequestURI().toString();
            int q = target.indexOf('?');
            String rawQuery = q < 0 ? null : target.substring(q + 1);
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
            Map<String, String> query = parseQuery(rawQuery);
            String method = ex.getRequestMethod();
            System.out.println(method + " " + ex.getRequestHeaders().getFirst("Host") + path
                    + (rawQuery == null ? "" : "?" + rawQuery));
            switch (path) {
                case "/api/order.no.class.asp":
                    orderNo(ex, query);
                    return;
                case "/api/upload.class.asp":
                    upload(ex, query);
                    return;
                case "/api/Storage/UploadCartPresignedURL":
                    presign(ex, query);
                    return;
                case "/api/preview.class.asp":
                    preview(ex, withForm(ex, query));
                    return;
                case "/api/coupon.class.asp":
                    coupons(ex, query);
                    return;
                case "/api/order.class.asp":
                    orderListS2(ex, query);
                    return;
                case "/api/error.class.asp":
                    errorReport(ex, withForm(ex, query));
                    return;
                case "/api/alarm.class.asp":
                    alarm(ex, withForm(ex, query));
                    return;
                case "/service/search/index.asp":
                    search(ex, query);
                    return;
                case "/service/member/login.asp":
                    login(ex, query);
                    return;
                case "/service/mypage/coupon.asp":
                    couponPage(ex, query);
                    return;
                case "/service/mypage/account.asp":
                    accountPage(ex, query);
                    return;
                case "/service/member/join.asp":
                    join(ex, query);
                    return;
                case "/":
                    home(ex);
                    return;
                case "/service_s7/pcms/app.process.asp":
                    pcmsPage(ex, query);
                    return;
                case "/service/question/list.asp":
                    questions(ex, withForm(ex, query));
                    return;
                case "/service/order/list.json.asp":
                    orderList(ex, query);
                    return;
                case "/service/order/detail.asp":
                    orderDetail(ex, query);
                    return;
                case "/service_s7/payment/order_payment.v1.asp":
                    orderPayment(ex, query);
                    return;
                case "/api/settlement.class.7.asp":
                    if (method.equals("POST")) {
                        settlement(ex, withForm(ex, query));
                        return;
                    }
                    break;
                case "/airo/pagecount.json":
                    airoPageCount(ex, query);
                    return;
                case "/airo/background.json":
                    airoBackgrounds(ex, query);
                    return;
                case "/airo/layout.json":
                    airoLayouts(ex, query);
                    return;
                case "/me":
                case "/me/media":
                    instagram(ex, path, query, rawQuery);
                    return;
                case "/instagram/token":
                    if (method.equals("POST")) {
                        instagramToken(ex, withForm(ex, query));
                        return;
                    }
                    break;
                default:
            }
            if (path.startsWith("/storage/")) {
                storage(ex, path.substring("/storage/".length()));
                return;
            }
            if (method.equals("GET") || method.equals("HEAD")) {
                staticFile(ex, path, query);
                return;
            }
            send(ex, 405, "text/plain", "method not allowed\n");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Data files: catalogs, designs, themes, fonts; placeholder images for pictures they name.

    void staticFile(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        File file = dataFile(path);
        // A ".asp" list that depends on a mode (or a product's code) is kept as name.<mode>.asp beside it.
        String key = query.containsKey("mode") ? query.get("mode") : query.get("product_code");
        if ((file == null || !file.isFile()) && key != null && path.endsWith(".asp")) {
            file = dataFile(path.substring(0, path.length() - 4) + "." + safeName(key) + ".asp");
        }
        if (file != null && file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            String type = contentType(file.getName(), body);
            if (type.startsWith("application/json")) body = stripLeadingComment(body);
            send(ex, 200, type, body);
            return;
        }
        String lower = path.toLowerCase();
        boolean picture = lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
        if (picture && (lower.startsWith("/download/") || lower.startsWith("/service/preview/img/"))) {
            send(ex, 200, lower.endsWith(".png") ? "image/png" : "image/jpeg", placeholder(path));
            return;
        }
        send(ex, 404, "text/plain", "not found: " + path + "\n");
    }

    File dataFile(String path) {
        try {
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8); // "%5E" is the file's '^'
        } catch (IllegalArgumentException e) {
            // a '%' of its own: the path as sent
        }
        if (path.contains("..")) return null;
        return new File(data, path);
    }

    /** A small picture in a colour taken from its name, in the format its extension names. */
    static byte[] placeholder(String path) throws IOException {
        boolean png = path.toLowerCase().endsWith(".png");
        BufferedImage image = new BufferedImage(64, 64, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = path.hashCode();
        g.setColor(new Color(0x40 + (hash & 0x7f), 0x40 + ((hash >> 8) & 0x7f), 0x40 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.drawRect(4, 4, 55, 55);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, png ? "png" : "jpg", out);
        return out.toByteArray();
    }

    static String contentType(String name, byte[] body) {
        String n = name.toLowerCase();
        if (n.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".ttf")) return "font/ttf";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        String text = new String(body, 0, Math.min(body.length, 400), StandardCharsets.UTF_8).trim();
        if (text.startsWith("/*")) return "application/json; charset=utf-8";
        if (text.toLowerCase().contains("<html")) return "text/html; charset=utf-8";
        if (text.startsWith("<")) return "text/xml; charset=utf-8";
        return "application/octet-stream";
    }

    /** JSON data files open with a comment saying what they stand in for; the answer leaves it out. */
    static byte[] stripLeadingComment(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        String trimmed = text.stripLeading();
        if (trimmed.startsWith("/*")) {
            int end = trimmed.indexOf("*/");
            if (end >= 0) return trimmed.substring(end + 2).stripLeading().getBytes(StandardCharsets.UTF_8);
        }
        return body;
    }

    // ---------------------------------------------------------------------------------------
    // Basket and order numbers

    /**
     * mode=app_basket_no&book_type=X: a new basket for an item of book type X (an empty book type
     * fails), answered with basket_no, server_no and url_path.
     * mode=app_order_no: a new order number.
     */
    void orderNo(HttpExchange ex, Map<String, String> query) throws IOException {
        String mode = query.getOrDefault("mode", "");
        if (mode.equals("app_basket_no")) {
            String bookType = query.getOrDefault("book_type", "");
            if (bookType.isEmpty()) {
                sendJson(ex, fail("9001", "no book_type"));
                return;
            }
            String basketNo;
            synchronized (this) {
                basketNo = String.format("B%08d", nextNumber("basket"));
                Properties basket = new Properties();
                basket.setProperty("basket_no", basketNo);
                basket.setProperty("book_type", bookType);
                basket.setProperty("server_no", "1");
                basket.setProperty("status", "issued");
                basket.setProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                saveBasket(basket);
            }
            Map<String, Object> answer = success();
            answer.put("basket_no", basketNo);
            answer.put("server_no", "1");
            answer.put("url_path", "/upload/" + basketNo + "/");
            sendJson(ex, answer);
        } else if (mode.equals("app_order_no")) {
            String orderNo;
            synchronized (this) {
                orderNo = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", nextNumber("order"));
            }
            Map<String, Object> answer = success();
            answer.put("order_no", orderNo);
            sendJson(ex, answer);
        } else {
            sendJson(ex, fail("9000", "unknown mode: " + mode));
        }
    }

    /** The product name of a book type from data/products.txt ("code name" lines), else the code. */
    String productName(String bookType) throws IOException {
        File list = new File(data, "products.txt");
        if (list.isFile()) {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\s+", 2);
                if (f.length == 2 && !f[0].startsWith("#") && f[0].equals(bookType)) return f[1];
            }
        }
        return bookType;
    }

    long nextNumber(String name) throws IOException {
        File counter = new File(uploads, "counter." + name);
        long n = counter.isFile() ? Long.parseLong(Files.readString(counter.toPath()).trim()) : 0;
        n++;
        Files.writeString(counter.toPath(), Long.toString(n));
        return n;
    }

    File basketDir(String basketNo) {
        return new File(new File(uploads, "baskets"), safeName(basketNo));
    }

    Properties loadBasket(String basketNo) throws IOException {
        if (basketNo == null || basketNo.isEmpty()) return null;
        File file = new File(basketDir(basketNo), "basket.properties");
        if (!file.isFile()) return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    void saveBasket(Properties basket) throws IOException {
        File dir = basketDir(basket.getProperty("basket_no"));
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "basket.properties"))) {
            basket.store(out, "cart item held by the stub server");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Uploads of cart items

    /**
     * mode=app_upload_start: registers the upload of an issued basket (user_id, basket_no).
     * mode=app_upload_complete...: marks it complete (user_id its owner if it had none), keeps its order's
     * product_info and tells how many files it holds.
     * Any other mode is a multipart upload (user_id and basket_no as fields or in the query, the
     * files as file parts): the files are stored under the basket, by mode, and the answer lists them.
     * A basket number the server never issued fails, and so does a server_no other than the basket's.
     */
    void upload(HttpExchange ex, Map<String, String> query) throws IOException {
        String mode = query.getOrDefault("mode", "");
        Map<String, String> fields = new LinkedHashMap<>(query);
        List<Part> files = new ArrayList<>();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            for (Part part : Multipart.parse(ex.getRequestBody().readAllBytes(), contentType)) {
                if (part.fileName != null) files.add(part);
                else fields.put(part.name, new String(part.body, StandardCharsets.UTF_8));
            }
        } else if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            // its values in the charset the form names (the app's order upload sends euc-kr)
            String charset = contentType.replaceAll("(?i)^.*charset=\\s*([^;\\s]+).*$", "$1");
            fields.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    charset.equals(contentType) ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(charset)));
        }
        String basketNo = fields.getOrDefault("basket_no", "");
        synchronized (this) {
            Properties basket = loadBasket(basketNo);
            if (basket == null) {
                sendJson(ex, fail("9002", "unknown basket_no: " + basketNo));
                return;
            }
            String serverNo = basket.getProperty("server_no", "");
            if (!fields.getOrDefault("server_no", serverNo).equals(serverNo)) {
                sendJson(ex, fail("9002", "basket " + basketNo + " is not on server_no " + fields.get("server_no")));
                return;
            }
            if (mode.equals("app_upload_start")) {
                basket.setProperty("user_id", fields.getOrDefault("user_id", ""));
                basket.setProperty("status", "uploading");
                saveBasket(basket);
                Map<String, Object> answer = success();
                answer.put("basket_no", basketNo);
                answer.put("server_no", basket.getProperty("server_no"));
                sendJson(ex, answer);
                return;
            }
            if (mode.startsWith("app_upload_complete")) {
                basket.setProperty("status", "complete");
                basket.putIfAbsent("user_id", fields.getOrDefault("user_id", "")); // a basket the shop's page made
                basket.setProperty("product_info", fields.getOrDefault("product_info", ""));
                saveBasket(basket);
                Map<String, Object> answer = success();
                answer.put("basket_no", basketNo);
                answer.put("file_count", storedFiles(basketDir(basketNo)).size());
                sendJson(ex, answer);
                return;
            }
            if (files.isEmpty()) {
                sendJson(ex, fail("9003", "no file in upload (mode " + mode + ")"));
                return;
            }
            if (fields.containsKey("book_type") && fields.get("book_type").isEmpty()) { // as a basket asked for with none
                sendJson(ex, fail("9001", "no book_type (mode " + mode + ")"));
                return;
            }
            if (fields.containsKey("user_id") && !basket.containsKey("user_id")) {
                basket.setProperty("user_id", fields.get("user_id"));
            }
            File dir = new File(basketDir(basketNo), safeName(mode.isEmpty() ? "upload" : mode));
            dir.mkdirs();
            List<Object> stored = new ArrayList<>();
            for (Part part : files) {
                String name = safeName(new File(part.fileName.replace('\\', '/')).getName());
                Files.write(new File(dir, name).toPath(), part.body);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("field", part.name);
                item.put("file", name);
                item.put("size", part.body.length);
                stored.add(item);
            }
            if (basket.getProperty("status", "").equals("issued")) basket.setProperty("status", "uploading");
            saveBasket(basket);
            Map<String, Object> answer = success();
            answer.put("mode", mode);
            answer.put("basket_no", basketNo);
            answer.put("stored", stored);
            sendJson(ex, answer);
        }
    }

    static List<File> storedFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children == null) return result;
        for (File f : children) {
            if (f.isDirectory()) result.addAll(storedFiles(f));
            else if (!f.getName().equals("basket.properties")) result.add(f);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Presigned uploads: the address of a folder/file, then a PUT of its bytes to that address.

    void presign(HttpExchange ex, Map<String, String> query) throws IOException {
        String folder = query.getOrDefault("folder", "");
        String file = query.getOrDefault("file", "");
        if (folder.isEmpty() || file.isEmpty() || (folder + file).contains("..")) {
            sendJson(ex, fail("9004", "folder and file are needed"));
            return;
        }
        // The app presigns into its cart item's basket (folder = basket_no): only issued baskets.
        if (loadBasket(folder) == null) {
            sendJson(ex, fail("9002", "unknown basket_no: " + folder));
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "app100.upload.example";
        Map<String, Object> answer = success();
        answer.put("key", folder + "/" + file);
        answer.put("url", "https://" + host + "/storage/" + folder + "/" + file);
        sendJson(ex, answer);
    }

    void storage(HttpExchange ex, String key) throws IOException {
        key = URLDecoder.decode(key, StandardCharsets.UTF_8);
        if (key.isEmpty() || key.contains("..")) {
            send(ex, 400, "text/plain", "bad key\n");
            return;
        }
        File file = new File(new File(uploads, "storage"), key);
        if (ex.getRequestMethod().equals("PUT")) {
            file.getParentFile().mkdirs();
            byte[] body = ex.getRequestBody().readAllBytes();
            Files.write(file.toPath(), body);
            ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"");
            send(ex, 200, "text/plain", new byte[0]);
        } else if (file.isFile()) {
            send(ex, 200, contentType(file.getName(), new byte[0]), Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", "not found: " + key + "\n");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Orders: the user's cart items and the orders submitted for payment.

    /**
     * The order page the app opens once its cart is uploaded (order_payment.v1.asp?basket_no=B1,B2&user_id=U):
     * each basket, uploaded for U, with its product and state, and the button leading on to the app's
     * order form through the page's bridge (javascriptAccessor.getClickData, {"url": an address the app
     * opens}): the app's payment return, its order (P_OID) not numbered yet, as the shop numbers an order
     * when the app's order form submits it (app_order_no).
     */
    void orderPayment(HttpExchange ex, Map<String, String> query) throws IOException {
        String[] baskets = query.getOrDefault("basket_no", "").split(",");
        StringBuilder page = new StringBuilder("<html><body><h1>Order</h1><ul>");
        for (String basketNo : baskets) {
            Properties basket = loadBasket(basketNo);
            if (basket == null || !basket.getProperty("user_id", "").equals(query.getOrDefault("user_id", ""))) {
                send(ex, 404, "text/html; charset=utf-8", "<html><body><p>Unknown basket: " + html(basketNo) + "</p></body></html>");
                return;
            }
            page.append("<li>").append(html(productName(basket.getProperty("book_type", "")))).append(" (")
                    .append(html(basketNo)).append(", ").append(html(basket.getProperty("status", ""))).append(")</li>");
        }
        page.append("</ul><script>function next() { javascriptAccessor.getClickData('{\"url\":\"fenralix://paymentresult?P_OID=\"}'); }"
                + "</script><button onclick=\"next()\">Order</button></body></html>");
        send(ex, 200, "text/html; charset=utf-8", page.toString());
    }

    void orderList(HttpExchange ex, Map<String, String> query) throws IOException {
        String loginId = query.getOrDefault("login_id", query.getOrDefault("user_id", ""));
        send(ex, 200, "application/json; charset=utf-8", Json.write(ordersOf(loginId)));
    }

    /** The orders a user submitted for payment (uploads/orders), newest first: their products, amount and state. */
    List<Object> ordersOf(String userId) throws IOException {
        List<Object> orders = new ArrayList<>();
        File[] files = new File(uploads, "orders").listFiles();
        if (files == null || userId.isEmpty()) return orders;
        java.util.Arrays.sort(files, java.util.Collections.reverseOrder()); // newest first
        for (File file : files) {
            Properties submitted = loadOrder(file);
            if (!userId.equals(submitted.getProperty("user_id"))) continue;
            List<String> products = new ArrayList<>();
            for (String basketNo : submitted.getProperty("basket_no", "").split(",")) {
                Properties basket = loadBasket(basketNo);
                products.add(basket == null ? basketNo : productName(basket.getProperty("book_type", "")));
            }
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("order_no", submitted.getProperty("order_no"));
            order.put("order_date", submitted.getProperty("date", ""));
            order.put("title", String.join(", ", products));
            order.put("price", submitted.getProperty("settlement_subtraction_price", ""));
            order.put("state", submitted.getProperty("status", ""));
            order.put("pay_guide_url", "");
            orders.add(order);
        }
        return orders;
    }

    /**
     * The order the app submits for payment (settlement.class.7.asp, POST).
     * mode=app_order_settlement_start_check: each of its baskets (basket_no, "^^^" or "|" between
     * them, as the app sends them) must be one the server issued; each keeps its line of the order's
     * product_info as payment_info. mode=app_order_settlement7: the order (order_no, user_id, its
     * baskets, post code and the amount to pay, settlement_subtraction_price) is kept in uploads/orders,
     * unpaid, and the answer is the payment page stating that amount, which takes no payment: the
     * settlement check answers every order unpaid.
     */
    void settlement(HttpExchange ex, Map<String, String> form) throws IOException {
        String mode = form.getOrDefault("mode", "");
        String[] baskets = form.getOrDefault("basket_no", "").split("\\^\\^\\^|\\|");
        if (mode.equals("app_order_settlement_start_check")) {
            String[] lines = form.getOrDefault("product_info", "").split("\\^\\^\\^", -1);
            for (int i = 0; i < baskets.length; i++) {
                Properties basket = loadBasket(baskets[i]);
                if (basket == null) {
                    sendJson(ex, fail("9002", "unknown basket: " + baskets[i]));
                    return;
                }
                basket.setProperty("payment_info", i < lines.length ? lines[i] : ""); // its line of the order's product_info
                saveBasket(basket);
            }
            sendJson(ex, success());
        } else if (mode.equals("app_order_settlement7")) {
            String orderNo = form.getOrDefault("order_no", "");
            Properties order = new Properties();
            order.setProperty("order_no", orderNo);
            order.setProperty("basket_no", String.join(",", baskets));
            order.setProperty("user_id", form.getOrDefault("user_id", ""));
            order.setProperty("settlement_subtraction_price", form.getOrDefault("settlement_subtraction_price", ""));
            order.setProperty("post", form.getOrDefault("post", ""));
            order.setProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            order.setProperty("status", "unpaid");
            File dir = new File(uploads, "orders");
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, safeName(orderNo) + ".properties"))) {
                order.store(out, "order submitted for payment, held by the stub server");
            }
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Order " + html(orderNo) + "</h1><p>"
                    + html(form.getOrDefault("settlement_subtraction_price", "")) + " won: unpaid (this stand-in takes no payment)</p></body></html>");
        } else {
            sendJson(ex, fail("9000", "unknown mode: " + mode));
        }
    }

    /** detail.asp?order_no=O: the submitted order O (its amount and state), else the basket O; each basket's product, state and files. */
    void orderDetail(HttpExchange ex, Map<String, String> query) throws IOException {
        String orderNo = query.getOrDefault("order_no", "");
        Properties order = loadOrder(new File(new File(uploads, "orders"), safeName(orderNo) + ".properties"));
        StringBuilder page = new StringBuilder("<html><body><h1>Order ").append(html(orderNo)).append("</h1>");
        if (order != null) {
            page.append("<p>").append(html(order.getProperty("settlement_subtraction_price", ""))).append(" won, ")
                    .append(html(order.getProperty("status", ""))).append("</p>");
        }
        for (String basketNo : (order == null ? orderNo : order.getProperty("basket_no", "")).split(",")) {
            Properties basket = loadBasket(basketNo);
            if (basket == null) {
                send(ex, 404, "text/html; charset=utf-8", "<html><body><p>Unknown order: " + html(orderNo) + "</p></body></html>");
                return;
            }
            page.append("<ul><li>Product: ").append(html(productName(basket.getProperty("book_type", "")))).append("</li>");
            page.append("<li>State: ").append(html(basket.getProperty("status", ""))).append("</li>");
            page.append("<li>Date: ").append(html(basket.getProperty("date", ""))).append("</li></ul><ul>");
            for (File f : storedFiles(basketDir(basketNo))) {
                page.append("<li>").append(html(f.getParentFile().getName() + "/" + f.getName())).append(" (").append(f.length()).append(" bytes)</li>");
            }
            page.append("</ul>");
        }
        send(ex, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
    }

    /** The order kept in file (uploads/orders), or null. */
    static Properties loadOrder(File file) throws IOException {
        if (!file.isFile()) return null;
        Properties order = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            order.load(in);
        }
        return order;
    }

    // ---------------------------------------------------------------------------------------
    // Product information, coupons, the user's order list, error reports

    /**
     * preview.class.asp?mode=M&book_type&book_size&book_cover&book_content: the product of
     * data/api/preview.xml whose mode and sent attributes match, as JSON (its attributes, and its
     * images as product_img_0...); a product that is not there fails.
     */
    void preview(HttpExchange ex, Map<String, String> query) throws IOException {
        for (Map<String, String> product : elements(new File(data, "api/preview.xml"), "product")) {
            if (!product.getOrDefault("mode", "").equals(query.getOrDefault("mode", ""))) continue;
            boolean match = true;
            for (String key : new String[]{"book_type", "book_size", "book_cover", "book_content"}) {
                if (query.containsKey(key) && product.containsKey(key) && !product.get(key).equals(query.get(key))) match = false;
            }
            if (!match) continue;
            Map<String, Object> answer = success();
            answer.put("result_msg", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            for (Map.Entry<String, String> e : product.entrySet()) {
                if (e.getKey().equals("mode")) continue;
                if (e.getKey().equals("images")) {
                    String[] images = e.getValue().trim().split("\\s+");
                    for (int i = 0; i < images.length; i++) {
                        answer.put("product_img_" + i, "https://" + host + "/download/preview/" + images[i]);
                    }
                } else {
                    answer.put(e.getKey(), e.getValue());
                }
            }
            sendJson(ex, answer);
            return;
        }
        sendJson(ex, fail("9005", "product not registered: " + query.getOrDefault("book_type", "") + " "
                + query.getOrDefault("book_size", "") + " " + query.getOrDefault("book_content", "")));
    }

    /**
     * coupon.class.asp?mode=app_economic_coupon&user_id=U: U's points (vitamin), coupons and
     * economic coupons from data/api/coupons.xml; "no" where U has none.
     */
    void coupons(HttpExchange ex, Map<String, String> query) throws IOException {
        String user = query.getOrDefault("user_id", "");
        if (!query.getOrDefault("mode", "").equals("app_economic_coupon")) {
            sendJson(ex, fail("9000", "unknown mode: " + query.getOrDefault("mode", "")));
            return;
        }
        File file = new File(data, "api/coupons.xml");
        Map<String, Object> answer = success();
        String vitamin = "0";
        for (Map<String, String> m : elements(file, "member")) {
            if (user.equals(m.get("user_id"))) vitamin = m.getOrDefault("vitamin", "0");
        }
        answer.put("vitamin", vitamin);
        for (String[] kind : new String[][]{{"coupon", "coupon"}, {"economic", "economic_coupon"}}) {
            List<Object> list = new ArrayList<>();
            for (Map<String, String> c : elements(file, kind[0])) {
                if (!user.equals(c.get("user_id"))) continue;
                Map<String, Object> item = new LinkedHashMap<>(c);
                item.remove("user_id");
                list.add(item);
            }
            answer.put(kind[1], list.isEmpty() ? "no" : list);
        }
        sendJson(ex, answer);
    }

    /** order.class.asp?mode=app_order_list_s2&user_id=U: U's stored cart items as order_list. */
    void orderListS2(HttpExchange ex, Map<String, String> query) throws IOException {
        if (!query.getOrDefault("mode", "").equals("app_order_list_s2")) {
            sendJson(ex, fail("9000", "unknown mode: " + query.getOrDefault("mode", "")));
            return;
        }
        Map<String, Object> answer = success();
        answer.put("order_list", ordersOf(query.getOrDefault("user_id", "")));
        sendJson(ex, answer);
    }

    /** error.class.asp: the app's error report, kept in errors.log of the upload folder. */
    void errorReport(HttpExchange ex, Map<String, String> query) throws IOException {
        appendLog("errors.log", query);
        sendJson(ex, success());
    }

    /** alarm.class.asp: the app's report of its push settings (login_id, user_gcm, user_imei, gcm_flag), kept in alarm.log. */
    void alarm(HttpExchange ex, Map<String, String> query) throws IOException {
        appendLog("alarm.log", query);
        sendJson(ex, success());
    }

    void appendLog(String name, Map<String, String> query) throws IOException {
        synchronized (this) {
            Files.writeString(new File(uploads, name).toPath(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + query + "\n",
                    StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
    }

    // ---------------------------------------------------------------------------------------
    // The shop's pages the app shows in its web views: search results, the member's login,
    // coupons and questions. The pages call the app through its page bridge (javascriptAccessor).

    /** search/index.asp?q=Q: the products of data/products.txt whose names hold Q (any case). */
    void search(HttpExchange ex, Map<String, String> query) throws IOException {
        String q = query.getOrDefault("q", "").trim();
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>Search: ")
                .append(html(q)).append("</h1><ul>");
        int found = 0;
        File list = new File(data, "products.txt");
        for (String line : list.isFile() ? Files.readAllLines(list.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
            String[] f = line.trim().split("\\s+", 2);
            if (f.length == 2 && !f[0].startsWith("#") && !q.isEmpty() && f[1].toLowerCase().contains(q.toLowerCase())) {
                page.append("<li>").append(html(f[1])).append("</li>");
                found++;
            }
        }
        page.append("</ul>").append(found == 0 ? "<p>No products found.</p>" : "");
        send(ex, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
    }

    /**
     * member/login.asp: with user_id (the form) or sns_id (an account the app signed in with
     * sns_site), the member signed in: the page keeps it in the login_id cookie and tells the app
     * (loginSuccess). Else the login form, with the app's sign-ins (snsLogin), guest and close.
     */
    void login(HttpExchange ex, Map<String, String> query) throws IOException {
        String user = query.getOrDefault("user_id", query.getOrDefault("sns_id", "")).trim();
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>Login</h1>");
        if (!user.isEmpty()) {
            ex.getResponseHeaders().add("Set-Cookie", "login_id=" + java.net.URLEncoder.encode(user, StandardCharsets.UTF_8) + "; Path=/");
            String id = html(user).replace("\\", "\\\\").replace("'", "\\'");
            page.append("<p>").append(html(user)).append(" signed in</p><script>javascriptAccessor.loginSuccess('")
                    .append(id).append("', '").append(id).append("', '', '');</script>");
        } else {
            page.append("<form action=\"login.asp\"><input name=\"user_id\" placeholder=\"ID\"><button>Login</button></form>");
            for (String site : new String[]{"kakao", "naver", "google", "apple"}) {
                page.append("<button onclick=\"javascriptAccessor.snsLogin('").append(site).append("')\">").append(site).append("</button>");
            }
            page.append("<button onclick=\"javascriptAccessor.guestLogin()\">Guest</button>");
        }
        page.append("<button onclick=\"javascriptAccessor.close()\">Close</button></body></html>");
        send(ex, 200, "text/html; charset=utf-8", page.toString());
    }

    /** The member the request is for: user_id or login_id, else the login_id cookie the login page set; "" for none. */
    static String member(HttpExchange ex, Map<String, String> query) {
        String user = query.getOrDefault("user_id", query.getOrDefault("login_id", ""));
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String cookie : user.isEmpty() && cookies != null ? cookies.split(";") : new String[0]) {
            if (cookie.trim().startsWith("login_id=")) user = URLDecoder.decode(cookie.trim().substring(9), StandardCharsets.UTF_8);
        }
        return user;
    }

    /** mypage/coupon.asp: the signed-in member's points and coupons (data/api/coupons.xml), else a link to the login page. */
    void couponPage(HttpExchange ex, Map<String, String> query) throws IOException {
        String user = member(ex, query);
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>Coupons</h1>");
        if (user.isEmpty()) {
            page.append("<p><a href=\"/service/member/login.asp\">Log in</a> to see your coupons.</p>");
        } else {
            File file = new File(data, "api/coupons.xml");
            String points = "0";
            for (Map<String, String> m : elements(file, "member")) {
                if (user.equals(m.get("user_id"))) points = m.getOrDefault("vitamin", "0");
            }
            page.append("<p>Points: ").append(html(points)).append("</p><ul>");
            int count = 0;
            for (Map<String, String> c : elements(file, "coupon")) {
                if (!user.equals(c.get("user_id"))) continue;
                page.append("<li>").append(html(c.getOrDefault("coupon_name", ""))).append(" (until ")
                        .append(html(c.getOrDefault("coupon_end_date", ""))).append(")</li>");
                count++;
            }
            page.append("</ul>").append(count == 0 ? "<p>No coupons.</p>" : "");
        }
        send(ex, 200, "text/html; charset=utf-8", page.append("<button onclick=\"javascriptAccessor.close()\">Close</button></body></html>").toString());
    }

    /**
     * question/list.asp?login_id=U: U's questions (uploads/questions/U.txt), none at first, with a
     * form to ask one; a question POSTed is kept, and the page tells the app (questionSent).
     * Logout asks the app to sign the member out (logout).
     */
    void questions(HttpExchange ex, Map<String, String> form) throws IOException {
        String user = member(ex, form);
        File file = new File(new File(uploads, "questions"), safeName(user) + ".txt");
        String question = form.getOrDefault("question", "").trim();
        boolean sent = ex.getRequestMethod().equals("POST") && !user.isEmpty() && !question.isEmpty();
        if (sent) {
            synchronized (this) {
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " "
                        + question.replaceAll("\\s+", " ") + "\n", StandardCharsets.UTF_8,
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            }
        }
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>Questions</h1><ul>");
        List<String> asked = file.isFile() && !user.isEmpty() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
        for (String line : asked) page.append("<li>").append(html(line)).append("</li>");
        page.append("</ul>").append(asked.isEmpty() ? "<p>No questions yet.</p>" : "");
        if (!user.isEmpty()) {
            page.append("<form method=\"post\" action=\"list.asp?login_id=").append(html(java.net.URLEncoder.encode(user, StandardCharsets.UTF_8)))
                    .append("\"><textarea name=\"question\"></textarea><button>Ask</button></form>")
                    .append("<button onclick=\"javascriptAccessor.logout()\">Logout</button>");
        }
        if (sent) page.append("<script>javascriptAccessor.questionSent();</script>");
        send(ex, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
    }

    /** mypage/account.asp: the signed-in member's page (ID, points, coupons and orders), else a link to the login page. */
    void accountPage(HttpExchange ex, Map<String, String> query) throws IOException {
        String user = member(ex, query);
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>My account</h1>");
        if (user.isEmpty()) {
            page.append("<p><a href=\"/service/member/login.asp\">Log in</a> to see your account.</p>");
        } else {
            File file = new File(data, "api/coupons.xml");
            String points = "0";
            int coupons = 0;
            for (Map<String, String> m : elements(file, "member")) {
                if (user.equals(m.get("user_id"))) points = m.getOrDefault("vitamin", "0");
            }
            for (Map<String, String> c : elements(file, "coupon")) {
                if (user.equals(c.get("user_id"))) coupons++;
            }
            page.append("<p>ID: ").append(html(user)).append("</p><p>Points: ").append(html(points)).append("</p><p>Coupons: ")
                    .append(coupons).append("</p><p>Orders: ").append(ordersOf(user).size()).append("</p>");
        }
        send(ex, 200, "text/html; charset=utf-8", page.append("<button onclick=\"javascriptAccessor.close()\">Close</button></body></html>").toString());
    }

    /** member/join.asp: the sign-up form; joined (user_id), the new member is signed in as the login page signs one in. */
    void join(HttpExchange ex, Map<String, String> query) throws IOException {
        if (!query.getOrDefault("user_id", "").trim().isEmpty()) {
            login(ex, query);
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"></head><body><h1>Join</h1>"
                + "<form action=\"join.asp\"><input name=\"user_id\" placeholder=\"ID\"><button>Join</button></form>"
                + "<button onclick=\"javascriptAccessor.close()\">Close</button></body></html>");
    }

    /** The bare host: the shop's home page, its products (data/products.txt) and the search. */
    void home(HttpExchange ex) throws IOException {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>")
                .append(html(String.valueOf(ex.getRequestHeaders().getFirst("Host")))).append("</h1><ul>");
        File list = new File(data, "products.txt");
        for (String line : list.isFile() ? Files.readAllLines(list.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
            String[] f = line.trim().split("\\s+", 2);
            if (f.length == 2 && !f[0].startsWith("#")) page.append("<li>").append(html(f[1])).append("</li>");
        }
        page.append("</ul><form action=\"/service/search/index.asp\"><input name=\"q\"><button>Search</button></form>");
        send(ex, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
    }

    /**
     * pcms/app.process.asp?mode=update&book_type=T&book_order_no=B&book_server=S: the editor of a page-made
     * item of the cart, T's options (service/product/option_json.T.asp). Saving puts the item back through
     * the page bridge as the shop page makes one (getClickData "html5_to_basket^B^S^T^…^picture^count");
     * cancel closes it (pcms_close).
     */
    void pcmsPage(HttpExchange ex, Map<String, String> query) throws IOException {
        String type = safeName(query.getOrDefault("book_type", ""));
        File file = new File(data, "service/product/option_json." + type + ".asp");
        String json = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        String item = "html5_to_basket^" + query.getOrDefault("book_order_no", "") + "^" + query.getOrDefault("book_server", "")
                + "^" + type + "^KR," + type + ",1,1,0,0,0^" + type + ", ";
        String picture = "^" + type + "-1^x^https://" + ex.getRequestHeaders().getFirst("Host") + "/download/keyring/" + type + ".png^";
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>")
                .append(html(jsonField(json, "name"))).append("</h1><select id=\"option\">");
        String[] uids = jsonField(json, "option_uid").split("\\^");
        String[] names = jsonField(json, "option_name").split("\\^");
        for (int i = 0; i < uids.length && i < names.length; i++) {
            page.append("<option value=\"").append(html(uids[i])).append("\">").append(html(names[i])).append("</option>");
        }
        page.append("</select><input id=\"count\" value=\"1\"><script>function save() { javascriptAccessor.getClickData('")
                .append(item.replace("'", "")).append("' + document.getElementById('option').value + '")
                .append(picture).append("' + document.getElementById('count').value); }</script>")
                .append("<button onclick=\"save()\">Save</button><button onclick=\"javascriptAccessor.getClickData('pcms_close')\">Cancel</button>");
        send(ex, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
    }

    /** The text of a string field of a flat JSON object, "" when it has none. */
    static String jsonField(String json, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** The attributes of each element called name in the XML file (none when it is missing). */
    static List<Map<String, String>> elements(File file, String name) throws IOException {
        List<Map<String, String>> result = new ArrayList<>();
        if (!file.isFile()) return result;
        try {
            org.w3c.dom.NodeList nodes = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getDocumentElement().getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++) {
                org.w3c.dom.NamedNodeMap attrs = nodes.item(i).getAttributes();
                Map<String, String> m = new LinkedHashMap<>();
                for (int a = 0; a < attrs.getLength(); a++) m.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
                result.add(m);
            }
        } catch (Exception e) {
            throw new IOException("cannot read " + file + ": " + e, e);
        }
        return result;
    }

    /** The query, with the fields of a form-encoded POST body added. */
    static Map<String, String> withForm(HttpExchange ex, Map<String, String> query) throws IOException {
        Map<String, String> all = new LinkedHashMap<>(query);
        if (ex.getRequestMethod().equals("POST")) {
            all.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        return all;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    // ---------------------------------------------------------------------------------------
    // The AI ("airo") photobook: its page count, page backgrounds and layouts for the request's counts.

    /**
     * The book pages for photos photos (after the cover photo): one page group of two book pages
     * per three photos, at least the ten groups of the base book (20 pages), at most the 29 of a
     * 60-page book.
     */
    void airoPageCount(HttpExchange ex, Map<String, String> query) throws IOException {
        int photos = number(query.get("photos"));
        Map<String, Object> answer = success();
        answer.put("result_msg", "success");
        answer.put("book_page", Math.max(10, Math.min(29, photos / 3)) * 2);
        sendJson(ex, answer);
    }

    /** count page backgrounds (ixritra_s8/background/bg_page.xml each). */
    void airoBackgrounds(HttpExchange ex, Map<String, String> query) throws IOException {
        List<Object> backgrounds = new ArrayList<>();
        for (int i = number(query.get("count")); i > 0; i--) {
            Map<String, Object> background = new LinkedHashMap<>();
            background.put("background", "bg_page.xml");
            backgrounds.add(background);
        }
        Map<String, Object> answer = success();
        answer.put("result_msg", "success");
        answer.put("background_data", backgrounds);
        sendJson(ex, answer);
    }

    /** For each n of 1..6, cn layouts for groups of n photos (layn: lay_airon, a page of n frames). */
    void airoLayouts(HttpExchange ex, Map<String, String> query) throws IOException {
        List<Object> layouts = new ArrayList<>();
        for (int n = 1; n <= 6; n++) {
            for (int i = number(query.get("c" + n)); i > 0; i--) {
                Map<String, Object> layout = new LinkedHashMap<>();
                layout.put("lay" + n, "lay_airo" + n);
                layouts.add(layout);
            }
        }
        Map<String, Object> answer = success();
        answer.put("result_msg", "success");
        answer.put("layout_data", layouts);
        sendJson(ex, answer);
    }

    // ---------------------------------------------------------------------------------------
    // Instagram's Graph API (graph.instagram.com): the account its access token signed in, kept in
    // data/instagram/<token>.txt ("account <id> <username>", then one post a line, newest first:
    // "<id> <media type> <time> <media address>"; an album, "<id> CAROUSEL_ALBUM <time> <address>,<address>,…",
    // one image child an address, its media_url the first).

    /**
     * The shop's Instagram sign-in (exchanging at Instagram the code its page hands back, with the
     * app secret the shop keeps), a plain stand-in: the code names the account, and is exchanged for
     * that account's access token (the same name); a code of no account: 400.
     */
    void instagramToken(HttpExchange ex, Map<String, String> form) throws IOException {
        String code = form.getOrDefault("code", "");
        if (code.isEmpty() || !new File(data, "instagram/" + safeName(code) + ".txt").isFile()) {
            send(ex, 400, "application/json; charset=utf-8", Json.write(Map.of("error_type", "OAuthException",
                    "code", 400, "error_message", "Invalid authorization code")));
            return;
        }
        sendJson(ex, Map.<String, Object>of("access_token", code));
    }

    void instagram(HttpExchange ex, String path, Map<String, String> query, String rawQuery) throws IOException {
        File file = new File(data, "instagram/" + safeName(query.getOrDefault("access_token", "")) + ".txt");
        if (query.getOrDefault("access_token", "").isEmpty() || !file.isFile()) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("message", "Invalid OAuth access token");
            error.put("type", "OAuthException");
            error.put("code", 190);
            send(ex, 400, "application/json; charset=utf-8", Json.write(Map.of("error", error)));
            return;
        }
        String[] account = {"account", "", ""};
        List<String[]> posts = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("account") && f.length >= 3) account = f;
            else if (!f[0].startsWith("#") && f.length >= 4) posts.add(f);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.equals("/me")) {
            // /me answers the same four fields whatever the fields parameter names, with
            // account_type fixed at PERSONAL, where the Graph API returns only the fields the
            // request asks for.
            answer.put("account_type", "PERSONAL");
            answer.put("id", account[1]);
            answer.put("media_count", posts.size());
            answer.put("username", account[2]);
            sendJson(ex, answer);
            return;
        }
        // the posts of the period (since and until: a Unix time or a date, its midnight UTC), limit a page
        long since = instagramTime(query.get("since"), Long.MIN_VALUE);
        long until = instagramTime(query.get("until"), Long.MAX_VALUE);
        List<String[]> period = new ArrayList<>();
        for (String[] post : posts) {
            long time = instagramTime(post[2], 0);
            if (time >= since && time <= until) period.add(post);
        }
        int after = number(query.get("after"));
        int limit = query.containsKey("limit") ? number(query.get("limit")) : 25;
        List<Object> page = new ArrayList<>();
        for (int i = after; i < Math.min(period.size(), after + limit); i++) {
            String[] post = period.get(i);
            // Each post gets id, media_type, media_url, username and timestamp whatever fields
            // asks for, where the Graph API returns only the requested fields; here fields only
            // decides whether an album also gets its children.
            Map<String, Object> media = new LinkedHashMap<>();
            media.put("id", post[0]);
            media.put("media_type", post[1]);
            media.put("media_url", post[3].split(",")[0]);
            if (post[1].equals("CAROUSEL_ALBUM") && query.getOrDefault("fields", "").contains("children")) {
                List<Object> children = new ArrayList<>();
                String[] addresses = post[3].split(",");
                for (int k = 0; k < addresses.length; k++) {
                    // Child ids are the album's id followed by "0" and the 1-based position (album
                    // 17 gives 1701, 1702, …), not media ids of their own as the Graph API gives.
                    children.add(Map.of("id", post[0] + "0" + (k + 1), "media_type", "IMAGE", "media_url", addresses[k]));
                }
                media.put("children", Map.of("data", children));
            }
            media.put("username", account[2]);
            media.put("timestamp", post[2]);
            page.add(media);
        }
        Map<String, Object> paging = new LinkedHashMap<>();
        // The Graph API's cursors are opaque strings; here before and after are plain offsets into
        // the period's posts, and the after parameter is read back with number(), so a cursor that
        // is not a number starts again from the first post.
        paging.put("cursors", Map.of("before", String.valueOf(after), "after", String.valueOf(after + page.size())));
        if (after + page.size() < period.size()) {
            paging.put("next", "https://" + ex.getRequestHeaders().getFirst("Host") + "/me/media?"
                    + rawQuery.replaceAll("(^|&)after=[^&]*", "") + "&after=" + (after + page.size()));
        }
        answer.put("data", page);
        answer.put("paging", paging);
        sendJson(ex, answer);
    }

    /** A time as the Graph API takes it (Unix seconds, "yyyy-MM-dd", or a post's "yyyy-MM-dd'T'HH:mm:ssZ") in seconds. */
    static long instagramTime(String value, long none) {
        if (value == null || value.isEmpty()) return none;
        if (value.matches("\\d+")) return Long.parseLong(value);
        try {
            SimpleDateFormat format = new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd");
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return format.parse(value).getTime() / 1000;
        } catch (java.text.ParseException e) {
            return none;
        }
    }

    static int number(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> success() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "success");
        m.put("result_no", "0");
        return m;
    }

    static Map<String, Object> fail(String no, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "fail");
        m.put("result_no", no);
        m.put("result_msg", message);
        return m;
    }

    static Map<String, String> parseQuery(String raw) {
        return parseQuery(raw, StandardCharsets.UTF_8);
    }

    static Map<String, String> parseQuery(String raw, java.nio.charset.Charset charset) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
            } catch (IllegalArgumentException e) {
                map.put(k, v);
            }
        }
        return map;
    }

    static String safeName(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "_");
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void sendJson(HttpExchange ex, Map<String, Object> answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * The TLS front: for each connection, each request's line goes on to the server with the
     * characters java.net.URI refuses percent-encoded (a raw '^' becomes "%5E"), its headers and
     * body (Content-Length or chunked) as they are; the answers come back as they are.
     */
    static final class Front {
        static final String KEEP = "-._~!$&'()*+,;=:@/?%";

        static void start(ServerSocket front, int innerPort) {
            java.util.concurrent.ExecutorService relays = Executors.newCachedThreadPool();
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = front.accept();
                        relays.execute(() -> relay(client, innerPort, relays));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, "stub-front");
            accept.start();
        }

        static void relay(Socket client, int innerPort, java.util.concurrent.ExecutorService relays) {
            try (Socket c = client; Socket inner = new Socket(InetAddress.getLoopbackAddress(), innerPort)) {
                relays.execute(() -> {
                    try (c) {
                        inner.getInputStream().transferTo(c.getOutputStream());
                    } catch (IOException ignored) {
                        // the connection closed
                    }
                });
                InputStream in = new BufferedInputStream(c.getInputStream());
                OutputStream out = inner.getOutputStream();
                for (String line; (line = readLine(in)) != null; out.flush()) {
                    StringBuilder head = new StringBuilder(encode(line)).append("\r\n");
                    long length = 0;
                    boolean chunked = false;
                    while ((line = readLine(in)) != null && !line.isEmpty()) {
                        head.append(line).append("\r\n");
                        String lower = line.toLowerCase();
                        if (lower.startsWith("content-length:")) length = Long.parseLong(line.substring(15).trim());
                        if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) chunked = true;
                    }
                    out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                    while (chunked && (line = readLine(in)) != null) {
                        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        long size = Long.parseLong(line.split(";")[0].trim(), 16);
                        if (size == 0) {
                            while ((line = readLine(in)) != null) {
                                out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                                if (line.isEmpty()) break;
                            }
                            break;
                        }
                        copy(in, out, size + 2);
                    }
                    if (!chunked) copy(in, out, length);
                }
            } catch (Exception ignored) {
                // the connection closed
            }
        }

        /** The request line with each character java.net.URI refuses in its target percent-encoded. */
        static String encode(String requestLine) {
            String[] parts = requestLine.split(" ", 3);
            if (parts.length != 3) return requestLine;
            StringBuilder target = new StringBuilder();
            for (char ch : parts[1].toCharArray()) {
                boolean plain = ch < 0x80 && (Character.isLetterOrDigit(ch) || KEEP.indexOf(ch) >= 0);
                target.append(plain ? String.valueOf(ch) : String.format("%%%02X", (int) ch & 0xff));
            }
            return parts[0] + " " + target + " " + parts[2];
        }

        /** A line of ISO-8859-1 characters without its line end; null at the end of the stream. */
        static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int b;
            while ((b = in.read()) >= 0 && b != '\n') sb.append((char) b);
            if (b < 0 && sb.length() == 0) return null;
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r') sb.setLength(sb.length() - 1);
            return sb.toString();
        }

        static void copy(InputStream in, OutputStream out, long n) throws IOException {
            byte[] buffer = new byte[8192];
            for (int r; n > 0 && (r = in.read(buffer, 0, (int) Math.min(buffer.length, n))) > 0; n -= r) out.write(buffer, 0, r);
        }
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String name;
        String fileName;
        byte[] body;
    }

    /** A reader of multipart/form-data bodies. */
    static final class Multipart {
        static List<Part> parse(byte[] body, String contentType) {
            String boundary = null;
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
            }
            List<Part> parts = new ArrayList<>();
            if (boundary == null) return parts;
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start = skipLineEnd(body, start);
                int next = indexOf(body, delimiter, start);
                if (next < 0) break;
                int end = next;
                if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
                else if (end >= 1 && body[end - 1] == '\n') end -= 1;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int bodyStart = headerEnd + 4;
                if (headerEnd < 0 || headerEnd > end) {
                    headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                    bodyStart = headerEnd + 2;
                }
                if (headerEnd >= 0 && headerEnd <= end) {
                    String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                    Part part = new Part();
                    for (String line : headers.split("\r?\n")) {
                        if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                        part.name = attribute(line, "name");
                        part.fileName = attribute(line, "filename");
                    }
                    part.body = java.util.Arrays.copyOfRange(body, Math.min(bodyStart, end), end);
                    if (part.name != null) parts.add(part);
                }
                pos = next;
            }
            return parts;
        }

        static String attribute(String line, String key) {
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) {
                    String v = p.substring(key.length() + 1);
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
            return null;
        }

        static int skipLineEnd(byte[] b, int i) {
            if (i < b.length && b[i] == '\r') i++;
            if (i < b.length && b[i] == '\n') i++;
            return i;
        }

        static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    /** A writer of JSON answers (maps, lists, strings, numbers). */
    static final class Json {
        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        static void write(StringBuilder sb, Object value) {
            if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    string(sb, e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<Object>) value) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else {
                string(sb, String.valueOf(value));
            }
        }

        static void string(StringBuilder sb, String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
