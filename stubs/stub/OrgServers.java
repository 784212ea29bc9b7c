// Stand-in for the organisation's API and FTP servers, which can't be had here (see README).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the organisation's servers, which can't be had here: the API server (getcampaigns,
 * getcontacts, uploaduserstatus, uploadcontacts, getmessages; POST JSON under any path such as
 * /Acmetel-ORG_API/, over TLS with the key in KEYSTORE) and the FTP server for call recordings (Apache FtpServer, one user for the
 * data file's organisation, as the app's Common builds its name and password). Everything is
 * served from the data file; uploads are kept and printed.
 * Run: OrgServers [data.json] [apiPort] [ftpPort] [ftpFolder]
 */
public class OrgServers {

    /** The API server's self-signed key for 127.0.0.1; the tests' JVM trusts it (pom.xml). */
    public static final String KEYSTORE = "target/stub-tls.p12";
    private static final String STOREPASS = "stubstore";

    public final List<JSONObject> uploadedLeads = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> uploadedEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** How long each answer waits, as on a slow network. */
    public volatile long delayMillis;
    private final JSONObject data;
    private final Set<Integer> handedOut = new HashSet<Integer>();
    private HttpServer http;
    private FtpServer ftp;

    public OrgServers(File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        OrgServers servers = new OrgServers(new File(args.length > 0 ? args[0] : "stubs/data.json"));
        int apiPort = servers.startApi(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        int ftpPort = args.length > 2 ? Integer.parseInt(args[2]) : 21;
        File ftpFolder = new File(args.length > 3 ? args[3] : "target/ftp");
        servers.startFtp(ftpPort, ftpFolder);
        System.out.println("API server on https://127.0.0.1:" + apiPort + ", FTP server on 127.0.0.1:" + ftpPort
                + " into " + ftpFolder + ", organisation " + servers.data.getString("org"));
    }

    /** Starts the API server on the port (0: a free one) and returns the port. */
    public int startApi(int port) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http = https;
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    /** The key in KEYSTORE, made with the JDK's keytool when it isn't there yet. */
    private static synchronized SSLContext tls() throws Exception {
        File store = new File(KEYSTORE);
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", KEYSTORE, "-storepass", STOREPASS, "-alias", "api", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STOREPASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STOREPASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    public void startFtp(int port, File folder) throws Exception {
        folder.mkdirs();
        String org = data.getString("org");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("acmetel-" + org);
        user.setPassword("FTP_PASSWORD_PREFIX@" + org);
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (ftp != null) ftp.stop();
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            System.out.println("stub " + endpoint + " " + req);
            Thread.sleep(delayMillis);
            JSONArray result = answer(endpoint, req);
            if (result == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] out = new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private synchronized JSONArray answer(String endpoint, JSONObject req) throws Exception {
        JSONArray result = new JSONArray();
        switch (endpoint) {
            case "getcampaigns.php":
                // an unknown agent gets no campaigns
                JSONArray users = data.getJSONArray("users");
                for (int i = 0; i < users.length(); i++)
                    if (users.getString(i).equals(req.optString("user")))
                        result = data.getJSONArray("campaigns");
                return result;
            case "getcontacts.php": {
                if (req.optString("refresh").startsWith("yes")) {
                    // the app dropped its fresh leads: hand out again those never uploaded
                    Set<Integer> uploaded = new HashSet<Integer>();
                    for (JSONObject lead : uploadedLeads) uploaded.add(lead.optInt("serverid"));
                    handedOut.retainAll(uploaded);
                }
                JSONArray leads = data.getJSONArray("leads");
                for (int i = 0; i < leads.length() && result.length() < req.optInt("count", 1); i++) {
                    JSONObject lead = leads.getJSONObject(i);
                    if (!lead.getString("campaign").equals(req.optString("campaign")) || !handedOut.add(i + 1)) continue;
                    result.put(new JSONObject(lead.toString()).put("serverid", i + 1).put("dialid", 1));
                }
                return result;
            }
            case "getmessages.php": {
                JSONArray msgs = data.getJSONObject("messages").optJSONArray(req.optString("campaign"));
                for (int i = 0; msgs != null && i < msgs.length(); i++)
                    result.put(new JSONObject().put("message", msgs.getString(i)));
                return result;
            }
            case "uploadcontacts.php":
                uploadedLeads.add(req);
                return result.put(new JSONObject().put("result", "ok"));
            case "uploaduserstatus.php":
                uploadedEvents.add(req);
                return result.put(new JSONObject().put("result", "ok"));
            default:
                return null;
        }
    }
}
