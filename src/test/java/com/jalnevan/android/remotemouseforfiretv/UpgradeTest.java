/*
 * Runs UpgradeService's update check against a local HTTPS server on port 443 and a stub mouse
 * proxy. It then checks the requests made, the saved apk, the stored prefs and the install command
 * sent. The server answers the apk path with fixed bytes and every other path with updateInfo,
 * which each test sets through checkForUpdate with the version and digest it offers. A certificate
 * made once per class is both served and trusted by default HTTPS connections, so the app's
 * downloads need no other setup.
 */
package com.jalnevan.android.remotemouseforfiretv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import firetvstub.MouseProxy;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;

/**
 * The update check against a small HTTPS update server that update.example points at (scripts/hosts),
 * over the JVM's own TLS (Robolectric's Conscrypt can't set up the JVM's TLS groups).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpgradeTest {
    private static final byte[] APK = "a newer apk".getBytes();
    /**
     * Computed by the app's own helper over the very bytes the server sends, so the good-case
     * digest check passes and any other digest fails.
     */
    private static final String APK_MD5 = FileHashChecker.md5OfBytes(APK, APK.length);

    /**
     * Written by the server's handler thread and read by the tests, hence synchronized; it holds
     * each request's path and query in arrival order.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private String updateInfo;
    private static SSLContext tls;
    private HttpsServer server;
    private MouseProxy proxy;
    private AndroidHost host;
    private File apk;

    /** A certificate for update.example that the app's connections trust and the server presents. */
    @BeforeClass
    public static void trustTheUpdateServer() throws Exception {
        File keys = new File(Files.createTempDirectory("update").toFile(), "update.p12");
        // keytool writes a self-signed RSA key pair into a fresh PKCS12 file, with the host name
        // also in its subject alternative name so host name checks pass; a nonzero exit fails the
        // class setup.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "update", "-keyalg", "RSA", "-dname", "CN=update.example", "-ext", "SAN=dns:update.example",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        // The same store serves as key and trust material, so clients trust exactly the
        // certificate the server presents.
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Sets the default for every HttpsURLConnection in the JVM, so connections the app opens
        // afterwards use this trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @Before
    public void startServers() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Any path but the apk gets updateInfo, so the update query reads whatever the current
            // test last set.
            byte[] body = exchange.getRequestURI().getPath().equals("/remoteftv.apk") ? APK : updateInfo.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        proxy = new MouseProxy(9445).start();
        host = new AndroidHost(true);
        apk = new File(host.app.getFilesDir(), "upgrade.apk");
    }

    @After
    public void stopServers() throws Exception {
        server.stop(0);
        proxy.close();
    }

    private void checkForUpdate(String version, String md5) {
        // The info names the apk URL, its MD5 and the offered version between ":::" markers;
        // onHandleIntent is called directly on a created service, then 300 ms of host time let
        // follow-up work run.
        updateInfo = "URL:::https://update.example/remoteftv.apk:::MD5:::" + md5 + ":::VER:::" + version;
        UpgradeService service = Robolectric.buildIntentService(UpgradeService.class).create().get();
        service.onHandleIntent(new Intent("com.jalnevan.android.remotemouseforfiretv.action.CHECK_FOR_UPDATE"));
        host.runFor(300);
    }

    private String install() {
        // The install line the proxy should log, built from this host's files dir.
        return "pm install -r " + host.app.getFilesDir() + "/upgrade.apk";
    }

    @Test
    public void aNewerVersionIsDownloadedCheckedSavedAndInstalled() throws Exception {
        checkForUpdate("121", APK_MD5);
        String uuid = Prefs.getString(host.app, "pref_key_install_uuid", "");
        // The check first queries with the install uuid and the current version 120, then
        // downloads the apk because 121 is newer; the saved file, the stored update info and one
        // install line follow.
        assertEquals(List.of("/remoteftv_update?u=" + uuid + "&v=120", "/remoteftv.apk"), requests);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertEquals(updateInfo, Prefs.getString(host.app, "pref_key_app_update_info", ""));
        assertEquals(List.of(install()), proxy.log);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly launched MainActivity marks the update as available and shows the install item
        // once the menu is prepared.
        assertTrue(((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString()
                .endsWith("Version: 1.20 (update available)"));
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_install_update).isVisible());
    }

    @Test
    public void withAutoUpdateOffTheUpdateIsSavedButNotInstalled() {
        // With auto update off the apk is still downloaded and kept as pending, but no install is
        // sent.
        Prefs.putBoolean(host.app, "pref_key_auto_update", false);
        checkForUpdate("121", APK_MD5);
        assertTrue(apk.exists());
        assertTrue(UpgradeService.hasPendingUpdate(host.app));
        assertTrue(proxy.log.isEmpty());
    }

    @Test
    public void aWrongMd5LeavesNoFileAndNoPendingUpdate() {
        // A digest that doesn't match counts the download as failed: the apk request is made, yet
        // no file or pending update remains and nothing is installed.
        checkForUpdate("121", "0123456789abcdef0123456789abcdef");
        assertEquals(2, requests.size());
        assertFalse(apk.exists());
        assertFalse(UpgradeService.hasPendingUpdate(host.app));
        assertTrue(proxy.log.isEmpty());
    }

    @Test
    public void nothingIsDownloadedThatIsNotNewerOrAlreadySaved() throws Exception {
        // Version 120 equals the current one, so only the query is made; with a matching apk
        // already saved, the newer 125 brings no second download (two requests in all) but does
        // send the install.
        checkForUpdate("120", APK_MD5);
        assertEquals(1, requests.size());
        assertTrue(proxy.log.isEmpty());
        Files.write(apk.toPath(), APK);
        checkForUpdate("125", APK_MD5);
        assertEquals(2, requests.size());
        assertEquals(List.of(install()), proxy.log);
    }
}
