/*
 * Stand-in for the publisher's server, the app-2832 sign-in API and the OAuth provider, none of which can be had:
 * a small HTTP server on localhost:8089 (the JDK's HttpServer) that computes its answers from the request over the
 * data files in stubs/backend/data/. By default nobody has access and nothing is paid; only a test's own call to
 * registerAccount / registerPurchase changes that. Every request is logged on stdout and recorded for hits().
 */
package com.sollario.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Each request is logged with its form body merged into the query, but route sees only the query's
 * parameters, so a form body reaches the log and nothing else. route answers by the lower-cased
 * path, mostly by its last segment. Any path it does not match falls through to a data file: the
 * exact path if it exists, else one named by eguid, else default, with placeholders filled from
 * the parameters. All state sits in one array kept in a system property, so every sandbox's copy
 * of the class shares one server and one set of accounts, purchases, sessions, grants and hits.
 * start does nothing when the server is already running, and reset clears everything except the
 * server.
 */
public class Backend {
    public static final int PORT = 8089;
    public static final String ROOT = "http://localhost:" + PORT;
    static final File data = new File("stubs/backend/data");

    // One state per JVM, kept in JDK types: Robolectric loads this class once per sandbox, but there is one port.
    private static final Object[] state = (Object[]) System.getProperties().computeIfAbsent("com.sollario.backend", k -> new Object[]{null,
            new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new CopyOnWriteArrayList<>()});
    @SuppressWarnings("unchecked")
    private static final Map<String, String> accounts = (Map<String, String>) state[1], sessions = (Map<String, String>) state[3],
            grants = (Map<String, String>) state[4];
    @SuppressWarnings("unchecked")
    private static final Map<String, Set<String>> purchases = (Map<String, Set<String>>) state[2];
    @SuppressWarnings("unchecked")
    private static final List<String> hits = (List<String>) state[5];

    public static void start() {
        synchronized (state) {
            if (state[0] != null) return;
            try {
                System.setProperty("java.awt.headless", "true");
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.createContext("/", Backend::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                state[0] = server;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void stop() {
        synchronized (state) {
            if (state[0] != null) ((HttpServer) state[0]).stop(0);
            state[0] = null;
        }
    }

    /** The app-2832 access API and the login endpoints accept these credentials from now on. */
    public static void registerAccount(String user, String pass) {
        accounts.put(user, pass);
    }

    /** Entitles an account (user null: this device, signed in or not) to a publication or edition guid. */
    public static void registerPurchase(String user, String guid) {
        purchases.computeIfAbsent(user == null ? "" : user, k -> ConcurrentHashMap.newKeySet()).add(guid);
    }

    /** Forgets accounts, purchases, sessions, OAuth tokens and recorded hits. */
    public static void reset() {
        accounts.clear();
        purchases.clear();
        sessions.clear();
        grants.clear();
        hits.clear();
    }

    /** Requests received so far whose path starts with pathPrefix, as "path?query" (a form body is appended to the query). */
    public static List<String> hits(String pathPrefix) {
        List<String> out = new ArrayList<>();
        for (String h : hits) if (h.startsWith(pathPrefix)) out.add(h);
        return out;
    }

    static class Reply {
        int code;
        String type;
        byte[] body;
        String location;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void handle(HttpExchange x) throws IOException {
        String method = x.getRequestMethod(), path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
        Reply r;
        try {
            String body = new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8);
            String q = query == null ? "" : query;
            if (!body.isEmpty()) q = q.isEmpty() ? body : q + "&" + body;
            hits.add(q.isEmpty() ? path : path + "?" + q);
            r = route(URLDecoder.decode(path, "UTF-8"), params(query));
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", String.valueOf(e));
        }
        System.out.println("[backend] " + method + " " + path + (query == null ? "" : "?" + query) + " " + r.code);
        if (r.location != null) x.getResponseHeaders().set("Location", r.location);
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(r.body);
        }
    }

    static Reply route(String path, Map<String, String> p) throws Exception {
        String lp = path.toLowerCase();
        String last = lp.substring(lp.lastIndexOf('/') + 1);
        if (lp.equals("/")) return text("OK");
        if (last.equals("get_sub_project.aspx")) return template(p);
        if (lp.startsWith("/api/2832/access")) return json("{\"access\":" + pass(p.get("user"), p.get("pass")) + "}");
        if (lp.startsWith("/oauth/")) return oauth(last, p);
        if (last.startsWith("purchases")) return purchases(p);
        if (lp.startsWith("/feeds/editions")) return feed(p.get("pubguid"));
        if (last.equals("android.aspx")) return search(p);
        if (lp.startsWith("/atex/")) return file("atex/sample.xml", p);
        if (lp.startsWith("/b/ss/") || lp.startsWith("/collect") || lp.startsWith("/cm/")) return text("");
        if (lp.startsWith("/splash/")) return png(last.startsWith("landscape") ? 640 : 360, last.startsWith("landscape") ? 360 : 640, "Infinity");
        if (last.endsWith(".pdf")) return pdf(num(last));
        if (last.endsWith(".png")) {
            boolean thumb = lp.startsWith("/thumb/");
            return png(thumb ? 120 : 300, thumb ? 160 : 400, last.substring(0, last.indexOf('.')));
        }
        String dir = path.substring(1, path.lastIndexOf('/') + 1), ext = last.substring(Math.max(0, last.lastIndexOf('.')));
        return file(first(path.substring(1), dir + p.get("eguid") + ext, dir + "default" + ext), p);
    }

    /** The first of these data files that exists, else the first. */
    static String first(String... rels) {
        for (String r : rels) if (new File(data, r).isFile()) return r;
        return rels[0];
    }

    /** The purchases/login endpoint of Infinity_LoginManager and PurchasesDownloader. */
    static Reply purchases(Map<String, String> p) {
        String token = p.get("token"), user;
        if (p.containsKey("logout")) {
            sessions.remove(String.valueOf(token));
            return json("{\"loggedIn\":false}");
        }
        if (p.containsKey("user")) {
            if (!pass(p.get("user"), p.get("pass"))) return json("{\"loggedIn\":false,\"message\":\"Invalid user name or password\"}");
            user = p.get("user");
            token = UUID.randomUUID().toString();
            sessions.put(token, user);
        } else user = sessions.get(String.valueOf(token));
        StringBuilder a = new StringBuilder();
        Set<String> ids = new java.util.TreeSet<>(purchases.getOrDefault("", new java.util.HashSet<>()));
        if (user != null) ids.addAll(purchases.getOrDefault(user, new java.util.HashSet<>()));
        for (String id : ids) a.append(a.length() == 0 ? "" : ",").append(q(id));
        return json("{\"loggedIn\":" + (user != null) + (user != null ? ",\"token\":" + q(token) + ",\"mppGuid\":" + q("mpp-" + user) : "")
                + ",\"access\":[" + a + "]}");
    }

    /** The editions of a publication's list as data/editions/<pub>.xml has them. */
    static List<Map<String, String>> editions(String pub) throws Exception {
        List<Map<String, String>> out = new ArrayList<>();
        File f = new File(data, "editions/" + pub + ".xml");
        if (!f.isFile()) return out;
        org.w3c.dom.Document d = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        org.w3c.dom.Element pe = d.getDocumentElement();
        org.w3c.dom.NodeList l = d.getElementsByTagName("edition");
        for (int i = 0; i < l.getLength(); i++) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) l.item(i);
            Map<String, String> m = new LinkedHashMap<>();
            m.put("editionguid", e.getAttribute("guid"));
            m.put("editionname", e.getAttribute("name"));
            m.put("editiondate", e.getAttribute("date"));
            m.put("pagecount", e.getAttribute("pages"));
            m.put("publicationguid", pe.getAttribute("guid"));
            m.put("publicationname", pe.getAttribute("name"));
            m.put("imageurl", e.getAttribute("url").replace("{ROOT}", ROOT));
            m.put("typeID", "2");
            out.add(m);
        }
        return out;
    }

    /** The template feed of a publication: one item per edition of its list, in the list's order (newest first). */
    static Reply feed(String pub) throws Exception {
        StringBuilder s = new StringBuilder("[");
        for (Map<String, String> m : editions(pub)) {
            s.append(s.length() > 1 ? ",\n" : "").append("{\"strings\":{");
            int n = 0;
            for (Map.Entry<String, String> e : m.entrySet()) s.append(n++ > 0 ? "," : "").append(q(e.getKey())).append(':').append(q(e.getValue()));
            s.append("}}");
        }
        return json(s.append("]").toString());
    }

    /**
     * Full-text search over the page texts: "Page n" (as the generated PDFs say) and the popover articles placed on
     * that page. t=e searches the edition eid, otherwise every edition of the publication that lists eid.
     */
    static Reply search(Map<String, String> p) throws Exception {
        String eid = String.valueOf(p.get("eid")), want = String.valueOf(p.get("q")).toLowerCase().trim();
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<results>\n");
        for (String pf : new File(data, "editions").list()) {
            List<Map<String, String>> eds = editions(pf.replace(".xml", ""));
            boolean listed = false;
            for (Map<String, String> m : eds) listed |= eid.equals(m.get("editionguid"));
            for (Map<String, String> m : eds) {
                String g = m.get("editionguid");
                if (listed && !want.isEmpty() && (g.equals(eid) || !"e".equals(p.get("t"))))
                    for (int n = 1; n <= num(m.get("pagecount")); n++) {
                        String text = pageText(g, n), low = text.toLowerCase();
                        int at = low.indexOf(want);
                        if (at < 0) continue;
                        String snip = text.substring(Math.max(0, at - 30), Math.min(text.length(), at + want.length() + 30));
                        s.append("  <result eid=\"").append(esc(g)).append("\" pnum=\"").append(n).append("\" name=\"").append(esc(m.get("editionname")))
                                .append("\" date=\"").append(esc(m.get("editiondate"))).append("\">").append(esc(snip)).append("</result>\n");
                    }
            }
        }
        return new Reply(200, "text/xml", s.append("</results>\n").toString());
    }

    static String pageText(String eguid, int n) throws Exception {
        StringBuilder t = new StringBuilder("Page " + n);
        Map<String, String> e = new LinkedHashMap<>();
        e.put("eguid", eguid);
        String list = new String(route("/popovers/list.json", e).body, StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"url\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"parentPage\"\\s*:\\s*\"?(\\d+)").matcher(list);
        while (m.find()) {
            if (Integer.parseInt(m.group(2)) != n) continue;
            java.net.URI u = new java.net.URI(m.group(1));
            String art = new String(route(u.getPath(), params(u.getRawQuery())).body, StandardCharsets.UTF_8);
            for (String k : new String[]{"headline", "body"}) {
                java.util.regex.Matcher a = java.util.regex.Pattern.compile("\"" + k + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(art);
                if (a.find()) t.append(' ').append(a.group(1).replaceAll("<script.*?</script>|<[^>]*>", " "));
            }
        }
        return t.toString().replaceAll("\\s+", " ");
    }

    static boolean pass(String user, String pass) {
        return user != null && pass != null && pass.equals(accounts.get(user));
    }

    static Reply template(Map<String, String> p) throws IOException {
        String rel = "templates/" + p.get("viewid") + ".json";
        return new File(data, rel).isFile() ? file(rel, p) : json("{}");
    }

    static Reply oauth(String step, Map<String, String> p) throws Exception {
        if (step.equals("authorize")) {
            String back = p.get("redirect_uri");
            if (!pass(p.get("user"), p.get("pass"))) {
                StringBuilder f = new StringBuilder("<html><body><form action=\"authorize\">");
                for (Map.Entry<String, String> e : p.entrySet())
                    if (!e.getKey().equals("user") && !e.getKey().equals("pass"))
                        f.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
                f.append("<input name=\"user\"><input name=\"pass\" type=\"password\"><input type=\"submit\"></form></body></html>");
                return new Reply(200, "text/html", f.toString());
            }
            String token = UUID.randomUUID().toString();
            grants.put(token, p.get("user"));
            Reply r = new Reply(302, "text/plain", "");
            r.location = back + "?access_token=" + token;
            return r;
        }
        String user = grants.get(String.valueOf(p.get("access_token")));
        if (user == null) return new Reply(401, "application/json", "{\"error\":\"invalid_token\"}");
        return json("{\"id\":\"" + Integer.toHexString(user.hashCode()) + "\",\"name\":\"" + user + "\",\"email\":\"" + user + "@example.com\"}");
    }

    /** A one-page PDF (A4) whose only content is "Page n". */
    static Reply pdf(int n) {
        String text = "BT /F1 48 Tf 180 420 Td (Page " + n + ") Tj ET";
        String[] objs = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 5 0 R>>>>/Contents 4 0 R>>",
                "<</Length " + text.length() + ">>stream\n" + text + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", s.length()));
            s.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int at = s.length();
        s.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(at).append("\n%%EOF\n");
        return new Reply(200, "application/pdf", s.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    static Reply png(int w, int h, String label) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x305070 + (label.hashCode() & 0x3f3f3f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawRect(2, 2, w - 5, h - 5);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(w, h) / 6));
            g.drawString(label, w / 10, h / 2);
        } catch (Throwable noFonts) {
            // A machine without fonts still gets the picture.
        }
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", o);
        return new Reply(200, "image/png", o.toByteArray());
    }

    /** A data file (JSON or XML) with "{ROOT}" and the "{KEY}" placeholders filled from the request's params. */
    static Reply file(String rel, Map<String, String> fill) throws IOException {
        File f = new File(data, rel);
        if (!f.isFile()) return new Reply(404, "text/plain", "not found: " + rel);
        String type = rel.endsWith(".xml") ? "text/xml" : "application/json";
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{ROOT}", ROOT);
        for (Map.Entry<String, String> e : fill.entrySet()) s = s.replace("{" + e.getKey().toUpperCase() + "}", e.getValue());
        return new Reply(200, type, s);
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static Reply text(String s) {
        return new Reply(200, "text/plain", s);
    }

    static Reply json(String s) {
        return new Reply(200, "application/json", s);
    }

    static int num(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 1 : Integer.parseInt(d);
    }

    static Map<String, String> params(String q) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) m.put(URLDecoder.decode(kv, "UTF-8"), "");
            else m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }
}
