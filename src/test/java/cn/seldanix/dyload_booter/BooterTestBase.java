package cn.seldanix.dyload_booter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import cn.seldanix.dyload_booter.BaseInfo.DyLoadPackageFinder;
import cn.seldanix.dyload_booter.Breakpad.CrashDumpUploader;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's side for the tests: an activity, a launcher processor that records the commands
 * (refusing mRefusedCommand), and the stand-in servers that stubs/hosts points the code's hosts at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BooterTestBase {
    protected static final String FULL_APK = "target/dyload-booter.ap_";
    protected static final String BARE_APK = "target/dyload-booter-bare.ap_";
    protected Activity mActivity;
    protected final Map<Integer, JSONObject> mCommands = new LinkedHashMap<>();
    protected int mRefusedCommand = 0;
    protected final Map<String, byte[]> mHttpFiles = new ConcurrentHashMap<>();
    protected final List<URI> mHttpRequests = new CopyOnWriteArrayList<>();
    protected final UnixFakeFileSystem mFtpFiles = new UnixFakeFileSystem();
    private HttpServer mHttpServer;
    private HttpsServer mHttpsServer;
    protected final FakeFtpServer mFtpServer = new FakeFtpServer();

    @Before
    public void startLauncher() throws Exception {
        HttpHandler handler = exchange -> {
            mHttpRequests.add(URI.create((exchange instanceof HttpsExchange ? "https://" : "http://")
                    + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI()));
            String path = exchange.getRequestURI().getPath();
            // Unknown paths under /dyload/ get a 404 so that download failures can be tested. Any
            // other unknown path gets an empty 200.
            byte[] body = mHttpFiles.getOrDefault(path, path.startsWith("/dyload/") ? null : new byte[0]);
            // A length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        };
        // Ports 80, 443 and 2121 must be free for each test. Binding 80 and 443 can need extra
        // privileges on some hosts.
        mHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mHttpServer.createContext("/", handler);
        mHttpServer.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The trust-store file also serves as the server key store, so clients that trust it
        // accept this server's certificate.
        keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), "changeit".toCharArray());
        KeyManagerFactory keymanagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keymanagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keymanagers.getKeyManagers(), null, null);
        mHttpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mHttpsServer.createContext("/", handler);
        mHttpsServer.start();
        mFtpFiles.add(new DirectoryEntry("/"));
        mFtpServer.setServerControlPort(2121);
        mFtpServer.setFileSystem(mFtpFiles);
        // The FTP login takes the same user and password the uploader sends, with / as home.
        mFtpServer.addUserAccount(new UserAccount(CrashDumpUploader.FTP_USER, CrashDumpUploader.FTP_PASSWD, "/"));
        mFtpServer.start();

        // The extra checks that the launcher's intent extras reach the started core.
        mActivity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("launcher.extra", "kept")).setup().get();
        SeldaNixLauncherCtrlMgr.setProcessor(new ControlManagerProcessor() {
            public int onQuery(int code, JSONObject result) {return unprocessed("launcher", code, result);}
            public int onCommand(int code, JSONObject command) {
                mCommands.put(code, command);
                // Every command is recorded, the refused one included, and only mRefusedCommand
                // gets -1.
                return code == mRefusedCommand ? -1 : 0;
            }
            public void onMessage(int code, JSONObject message) {}
        });
    }

    @After
    public void stopServers() {
        // Stopping with no delay frees the ports for the next test.
        mHttpServer.stop(0);
        mHttpsServer.stop(0);
        mFtpServer.stop();
    }

    protected DyLoadContext context(String apk) {
        return new DyLoadContext(mActivity, new File(apk).getAbsolutePath());
    }

    protected int boot(String apk) {
        // Each boot builds a new booter over the same activity, so the files and prefs of earlier
        // boots in a test persist.
        return new DyLoadBooter(mActivity, context(apk)).bootSeldaNixCore();
    }

    protected DyLoadPackageFinder finder() {
        return DyLoadBooter.getDyLoadBooter().getDyLoadPackageFinder();
    }

    /** Sets the launcher's meta-data, as a build does. */
    protected void setMetaData(String name, int value) {
        // Edits the package record that Robolectric keeps, so the next getApplicationInfo with
        // GET_META_DATA sees the value.
        ApplicationInfo appinfo = shadowOf(mActivity.getPackageManager())
                .getInternalMutablePackageInfo(mActivity.getPackageName()).applicationInfo;
        if (appinfo.metaData == null) {
            appinfo.metaData = new Bundle();
        }
        appinfo.metaData.putInt(name, value);
    }

    protected static void write(String path, String content) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(content.getBytes("UTF-8"));
        }
    }

    protected String ftpFile(String path) throws Exception {
        return new String(((FileEntry) mFtpFiles.getEntry(path)).createInputStream().readAllBytes(), "UTF-8");
    }

    /** Waits, at most ten seconds, for what a background thread does. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
        }
        // The check runs once more after the loop, so a success on the last wait still passes.
        assertTrue(done.call());
    }
}
