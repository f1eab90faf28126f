/*
 * Drives the FarmUpdater plugin's install method end to end. Each test posts the JSON message the
 * page would send into the bridge's androidBridge interface, then pumps the main looper until the
 * bridge evaluates the fromNative reply carrying that call's id. A loopback HttpServer on the port
 * of the plugin's configured allowedHttpOrigin serves APK fixtures from test resources, a
 * redirect, a 404 and a download held back by a semaphore. Setup signs the installed app with
 * signer A and refuses install permission, so tests grant it when they need the download path.
 */
package com.valledor.mechanization.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;
import com.valledor.mechanization.MainActivity;
import com.valledor.mechanization.MainActivityTest;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

/** Calls FarmUpdater.install as the page does, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class FarmUpdaterPluginTest {
    /**
     * The semaphore starts with no permits, so a /slow request blocks its server thread until the
     * test releases one.
     */
    private final Semaphore slowDownload = new Semaphore(0);
    private MainActivity activity;
    private ShadowPackageManager packages;
    private HttpServer server;
    private String origin;
    private File apk;
    /**
     * Counts install calls so each gets its own callbackId: call1, call2 and so on.
     */
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        activity = MainActivityTest.start();
        // The plugin is expected to write the download here; tests check whether it exists
        // afterwards.
        apk = new File(activity.getCacheDir(), "farm-update-2.apk");
        packages = shadowOf(activity.getPackageManager());
        // Robolectric keeps these across the tests of one run, where a device has one cache folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Refused by default, so the plugin takes the settings path unless a test grants
        // permission.
        packages.setCanRequestPackageInstalls(false);
        // The installed app is signed by signer A, as on the device.
        SigningInfo signingInfo = new SigningInfo();
        Shadow.<ShadowSigningInfo>extract(signingInfo).setSignatures(new Signature[] {new Signature(resource("signer-a.der"))});
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signingInfo;

        // The port is read from the plugin configuration, so the server and the plugin's allowed
        // origin always agree.
        origin = activity.getBridge().getConfig().getPluginConfiguration("FarmUpdater").getString("allowedHttpOrigin");
        int port = URI.create(origin).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                // After a permit is released, the request is served as update-a.apk, so the
                // held-back download still delivers a valid package.
                slowDownload.acquireUninterruptibly();
                path = "/update-a.apk";
            }
            if (path.equals("/moved")) {
                // The same machine, but not the configured origin.
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + port + "/update-a.apk");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.startsWith("/update-")) {
                // substring(1) drops the leading slash, so /update-b.apk reads
                // /updates/update-b.apk. Paths such as /missing.apk don't match this branch and
                // get a 404.
                byte[] body = resource(path.substring(1));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases a permit so a handler still waiting on /slow can finish before stop(0) shuts
        // the server down at once.
        slowDownload.release();
        server.stop(0);
    }

    @Test
    public void opensInstallPermissionSettingsFirst() throws Exception {
        // Without permission, the call still succeeds but reports permissionRequired. It opens
        // this package's unknown-sources settings and downloads nothing.
        assertTrue(answer(install("/update-a.apk", md5("update-a.apk"), 2)).getJSONObject("data").getBoolean("permissionRequired"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.valledor.mechanization"), settings.getData());
        assertFalse(apk.exists());
    }

    @Test
    public void downloadsChecksAndStartsInstaller() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        // With permission granted, the APK lands in the cache. The installer gets a content URI
        // from the app's FileProvider authority, along with a read grant.
        assertFalse(answer(install("/update-a.apk", md5("update-a.apk"), 2)).getJSONObject("data").getBoolean("permissionRequired"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.valledor.mechanization.fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(apk.isFile());
    }

    @Test
    public void rejectsEachBadUpdate() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        String md5 = md5("update-a.apk");
        // A checksum that isn't 32 hex digits is refused before any download.
        assertRejected("安装包信息无效", install("/update-a.apk", "not-a-checksum", 2));
        assertRejected("OTA 下载地址无效", install("/moved", md5, 2));
        assertRejected("下载失败（HTTP 404）", install("/missing.apk", md5, 2));
        // The format is valid (32 hex digits in mixed case) but the value is wrong. The next
        // assertion shows no file is left behind.
        assertRejected("安装包校验值不一致", install("/update-a.apk", "0123456789abcdef0123456789ABCDEF", 2));
        assertFalse(apk.exists());
        // The checksum matches, but the requested versionCode 3 is refused with the
        // version-mismatch message.
        assertRejected("安装包版本与更新记录不一致", install("/update-a.apk", md5, 3));
        // update-b.apk has a correct checksum, but its signer differs from the installed app's
        // signer A.
        assertRejected("更新包签名与当前应用不一致", install("/update-b.apk", md5("update-b.apk"), 2));
        // None of the rejected calls started an installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rejectsSecondCallWhileDownloading() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        // This call stays blocked on /slow, so the next install arrives while a download is still
        // running.
        String first = install("/slow", md5("update-a.apk"), 2);
        assertRejected("已有版本正在下载", install("/update-a.apk", md5("update-a.apk"), 2));
        // Releasing the permit lets the first download finish, and its answer must then be a
        // success.
        slowDownload.release();
        assertTrue(answer(first).getBoolean("success"));
    }

    /** Posts the message that the page's JavaScript sends. */
    private String install(String path, String check, long versionCode) throws Exception {
        // Pre-increment makes the first id call1.
        String callbackId = "call" + ++callbacks;
        JSObject options = new JSObject().put("url", origin + path).put("check", check).put("versionCode", versionCode);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(new JSObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", "FarmUpdater").put("methodName", "install").put("options", options).toString());
        return callbackId;
    }

    private JSONObject answer(String callbackId) throws Exception {
        // Polls up to 1000 times, sleeping 10 ms between tries (about ten seconds), because
        // answers can arrive after the download finishes on another thread.
        for (int tries = 0; tries < 1000; tries++) {
            // idle() runs pending main-looper tasks, which is where the bridge evaluates its
            // replies.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // Strips the "window.Capacitor.fromNative(" prefix and the closing parenthesis,
                // leaving the reply JSON.
                return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + callbackId);
    }

    private void assertRejected(String message, String callbackId) throws Exception {
        JSONObject answer = answer(callbackId);
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    private static byte[] resource(String name) throws IOException {
        // Fixtures are read from /updates/ on the test classpath. A missing name makes
        // getResourceAsStream return null, so readAllBytes throws.
        return FarmUpdaterPluginTest.class.getResourceAsStream("/updates/" + name).readAllBytes();
    }

    private static String md5(String name) throws Exception {
        // Signum 1 keeps the digest positive, and %032x restores leading zeros, so a digest
        // starting with byte 0 still gives 32 lowercase hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(resource(name))));
    }
}
