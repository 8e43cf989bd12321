// Stand-in for the ZoneSafe sync server: sign-in (form userName, password) and event file upload
// (form FileName, CustomerID, UnitSerial, FileContents), both POST /api/app, over HTTP on 127.0.0.1,
// as ZoneSafeWebApi and UploadHelper expect them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncServer {

    public static final String COOKIE_NAME = ".AspNetCore.Identity.Application";
    /** The app parses expires= with R.string.date_format_cookie_aspnet_core, which must be this pattern. */
    public static final String EXPIRES_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final long COOKIE_LIFETIME = 24L * 60 * 60 * 1000;

    /** One stored upload. */
    public static class Upload {
        public final String customerId;
        public final String unitSerial;
        public final String fileName;
        public final byte[] bytes;

        Upload(String customerId, String unitSerial, String fileName, byte[] bytes) {
            this.customerId = customerId;
            this.unitSerial = unitSerial;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private static class User {
        final String password;
        final int customerId;
        final String name;

        User(String password, int customerId, String name) {
            this.password = password;
            this.customerId = customerId;
            this.name = name;
        }
    }

    private final int mRequestedPort;
    private final File mDir;
    private final Map<String, User> mUsers = new ConcurrentHashMap<String, User>();
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final List<Upload> mUploads = new CopyOnWriteArrayList<Upload>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;

    /**
     * @param port the port, or 0 to pick a free one
     * @param dir where uploads are stored as dir/customerId/unitSerial/fileName (null: a new temporary folder)
     */
    public SyncServer(int port, File dir) throws IOException {
        mRequestedPort = port;
        mDir = dir != null ? dir : Files.createTempDirectory("syncserver").toFile();
    }

    public void addUser(String userName, String password, int customerId, String name) {
        mUsers.put(userName, new User(password, customerId, name));
    }

    /** Adds a user given as "userName=password:customerId:Name". */
    public void addUser(String spec) {
        int eq = spec.indexOf('=');
        addUser(spec.substring(0, eq), spec.substring(eq + 1));
    }

    private void addUser(String userName, String value) {
        String[] parts = value.split(":", 3);
        addUser(userName, parts[0], Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : userName);
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mRequestedPort), 0);
        mServer.createContext("/api/app", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (!"/api/app".equals(exchange.getRequestURI().getPath())) {
                        send(exchange, 404, null);
                    } else if ("POST".equals(exchange.getRequestMethod())) {
                        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                        if (form.containsKey("userName")) {
                            signIn(exchange, form);
                        } else {
                            upload(exchange, form);
                        }
                    } else {
                        send(exchange, 405, null);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The value for the app's pref_key_sync_server. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public File getDir() {
        return mDir;
    }

    public List<Upload> getUploads() {
        return new ArrayList<Upload>(mUploads);
    }

    private void signIn(HttpExchange exchange, Map<String, String> query) throws IOException {
        User user = mUsers.get(String.valueOf(query.get("userName")));
        if (user == null || !user.password.equals(query.get("password"))) {
            send(exchange, 401, null);
            return;
        }

        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        mTokens.add(token);

        SimpleDateFormat df = new SimpleDateFormat(EXPIRES_FORMAT, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = df.format(new Date(System.currentTimeMillis() + COOKIE_LIFETIME));
        exchange.getResponseHeaders().add("Set-Cookie",
                COOKIE_NAME + "=" + token + "; expires=" + expires + "; path=/; httponly");

        send(exchange, 200, "{\"ID\": " + user.customerId + ", \"Name\": \"" + jsonEscape(user.name) + "\"}");
    }

    private void upload(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!hasValidCookie(exchange.getRequestHeaders().get("Cookie"))) {
            send(exchange, 401, null);
            return;
        }

        String fileName = form.get("FileName");
        String customerId = form.get("CustomerID");
        String unitSerial = form.get("UnitSerial");
        String contents = form.get("FileContents");
        if (fileName == null || customerId == null || unitSerial == null || contents == null) {
            send(exchange, 400, null);
            return;
        }

        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(contents);
        } catch (IllegalArgumentException e) {
            send(exchange, 400, null);
            return;
        }
        fileName = new File(fileName).getName();
        File folder = new File(new File(mDir, new File(customerId).getName()), new File(unitSerial).getName());
        folder.mkdirs();
        Files.write(new File(folder, fileName).toPath(), bytes);
        mUploads.add(new Upload(customerId, unitSerial, fileName, bytes));

        send(exchange, 200, "{\"FileName\": \"" + jsonEscape(fileName) + "\", \"Length\": " + bytes.length + "}");
    }

    /**
     * Every token handed out since start stays accepted until the server stops, whatever expires
     * date went out with it. ASP.NET Core cookie authentication instead turns away a cookie whose
     * ticket has expired.
     */
    private boolean hasValidCookie(List<String> headers) {
        if (headers == null) {
            return false;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && COOKIE_NAME.equalsIgnoreCase(part.substring(0, eq).trim())
                        && mTokens.contains(part.substring(eq + 1).trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> parseForm(String s) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Usage: SyncServer [--port N] [--dir D] [--user name=password:id:Name]... [--users file.properties] */
    public static void main(String[] args) throws IOException {
        int port = 0;
        File dir = null;
        List<String> users = new ArrayList<String>();
        Properties properties = new Properties();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--port".equals(arg)) {
                port = Integer.parseInt(args[++i]);
            } else if ("--dir".equals(arg)) {
                dir = new File(args[++i]);
            } else if ("--user".equals(arg)) {
                users.add(args[++i]);
            } else if ("--users".equals(arg)) {
                InputStream in = new FileInputStream(args[++i]);
                properties.load(in);
                in.close();
            } else {
                System.err.println("Usage: SyncServer [--port N] [--dir D] [--user name=password:id:Name]... [--users file.properties]");
                System.exit(2);
            }
        }

        SyncServer server = new SyncServer(port, dir);
        for (String spec : users) {
            server.addUser(spec);
        }
        for (String name : properties.stringPropertyNames()) {
            server.addUser(name, properties.getProperty(name));
        }
        server.start();
        System.out.println("Sync server at " + server.getUrl() + " storing uploads in " + server.getDir());
    }
}
