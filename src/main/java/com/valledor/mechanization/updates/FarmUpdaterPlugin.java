/*
 * Exposes a Capacitor plugin method that downloads an app update, checks it, and opens the Android
 * package installer on it. install checks the arguments and the unknown-sources permission, then
 * starts a background thread that runs download, then verifyPackage, then launches the installer
 * intent on the UI thread. The installing flag is shared across calls so only one download runs at
 * a time; both the failure path and the installer launch clear it.
 */
package com.valledor.mechanization.updates;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "FarmUpdater")
public class FarmUpdaterPlugin extends Plugin {
    /**
     * Cap of 256 MiB, applied both to the declared Content-Length and to the bytes actually read.
     */
    private static final long MAX_APK_SIZE = 256L * 1024L * 1024L;
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * compareAndSet in install makes the check and the claim one atomic step, so two concurrent
     * calls cannot both start a worker thread.
     */
    private final AtomicBoolean installing = new AtomicBoolean();

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        String md5 = call.getString("check");
        // A missing or non-numeric versionCode becomes 0 and is rejected below.
        long versionCode = call.getData().optLong("versionCode", 0);
        // check must be exactly 32 hex digits in either case, the length of an MD5 hex digest.
        if (url == null || md5 == null || !md5.matches("(?i)[a-f0-9]{32}") || versionCode <= 0) {
            call.reject("安装包信息无效");
            return;
        }
        // From Android 8.0 the app needs per-app permission to install packages; without it the
        // settings screen is opened and the call resolves with permissionRequired true, nothing is
        // downloaded, and the caller must call install again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            getActivity().runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName())
                    );
                    getActivity().startActivity(intent);
                    call.resolve(new JSObject().put("permissionRequired", true));
                } catch (RuntimeException error) {
                    call.reject("无法打开 Android 安装权限设置");
                }
            });
            return;
        }
        if (!installing.compareAndSet(false, true)) {
            call.reject("已有版本正在下载");
            return;
        }
        // Network I/O runs off the calling thread; the call is settled later from the worker or
        // the UI thread.
        new Thread(() -> downloadAndInstall(call, url, md5, versionCode), "farm-update-download").start();
    }

    private void downloadAndInstall(PluginCall call, String initialUrl, String md5, long versionCode) {
        // Named by versionCode, so a retry of the same version overwrites the earlier file.
        File file = new File(getContext().getCacheDir(), "farm-update-" + versionCode + ".apk");
        try {
            URL url = new URL(initialUrl);
            download(url, file, md5);
            verifyPackage(file, versionCode);
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider"; the content URI with a read grant lets the installer open a file in
            // the app's private cache.
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Farm 更新", uri));
            getActivity().runOnUiThread(() -> {
                try {
                    getActivity().startActivity(intent);
                    call.resolve(new JSObject().put("permissionRequired", false));
                } catch (RuntimeException error) {
                    call.reject("无法打开 Android 安装界面");
                } finally {
                    // Cleared once startActivity has returned or failed, so a new install can
                    // begin after the installer screen is requested.
                    installing.set(false);
                }
            });
        } catch (Exception error) {
            // Removes a partial or rejected file; the flag is released here because the UI-thread
            // step that would clear it is never reached.
            file.delete();
            installing.set(false);
            // IOException messages, including those thrown by download and verifyPackage, reach
            // JavaScript as they are; any other exception gets a generic message.
            call.reject(error instanceof IOException ? error.getMessage() : "安装包校验失败");
        }
    }

    private void download(URL initialUrl, File file, String expectedMd5) throws Exception {
        URL url = initialUrl;
        String allowedHttpOrigin = getConfig().getString("allowedHttpOrigin", "");
        // Redirects are followed manually so every hop is checked against the allowed origins.
        for (int redirects = 0; redirects < 5; redirects++) {
            // getAuthority includes an explicit port, so an HTTP URL on port 8080 only matches an
            // allowedHttpOrigin written with that port.
            String origin = url.getProtocol() + "://" + url.getAuthority();
            // Plain HTTP is only accepted from the configured origin.
            boolean allowed = "https".equals(url.getProtocol())
                || origin.equals(allowedHttpOrigin);
            if (!allowed || url.getUserInfo() != null) {
                throw new IOException("OTA 下载地址无效");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(25_000);
            // Without this the connection would follow redirects itself and skip the origin check.
            connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Location is resolved against the current URL so relative redirects work; a 3xx
                // without Location falls through and fails the HTTP_OK test.
                if (code >= 300 && code < 400 && location != null) {
                    url = new URL(url, location);
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("下载失败（HTTP " + code + "）");
                }
                // getContentLengthLong returns -1 when the length is unknown, so this only catches
                // a declared oversize; the running total below enforces the cap either way.
                if (connection.getContentLengthLong() > MAX_APK_SIZE) {
                    throw new IOException("安装包太大");
                }
                MessageDigest digest = MessageDigest.getInstance("MD5");
                long total = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        if (total > MAX_APK_SIZE) throw new IOException("安装包太大");
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
                StringBuilder actual = new StringBuilder();
                for (byte value : digest.digest()) {
                    // Adding 0x100 forces three hex digits and substring drops the first, keeping
                    // a leading zero: byte 0x0A gives "10a", then "0a".
                    actual.append(Integer.toHexString((value & 0xff) + 0x100).substring(1));
                }
                if (!expectedMd5.equalsIgnoreCase(actual.toString())) {
                    throw new IOException("安装包校验值不一致");
                }
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("下载跳转次数过多");
    }

    private void verifyPackage(File file, long versionCode) throws Exception {
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        // On Android 9+ signers come from signingInfo, before that from the deprecated signatures
        // field; signatures reads whichever this flag fills.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo installed = pm.getPackageInfo(packageName, flags);
        // Returns null when the file cannot be parsed as an APK, which is treated as a mismatch.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), flags);
        if (archive == null || !packageName.equals(archive.packageName)) {
            throw new IOException("更新包与当前应用不匹配");
        }
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? installed.getLongVersionCode()
            : installed.versionCode;
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode()
            : archive.versionCode;
        // The archive must carry exactly the requested version and be strictly newer than the
        // installed app: with 41 installed and 42 requested, an archive of 42 passes while 41 or
        // 43 fails.
        if (archiveVersion != versionCode || archiveVersion <= installedVersion) {
            throw new IOException("安装包版本与更新记录不一致");
        }
        Signature[] installedSignatures = signatures(installed);
        Signature[] archiveSignatures = signatures(archive);
        // Compared as sets, so signer order and duplicates do not matter; an installed app
        // reporting no signers is rejected as well.
        if (installedSignatures == null || archiveSignatures == null || installedSignatures.length == 0
            || !new HashSet<>(Arrays.asList(installedSignatures))
                .equals(new HashSet<>(Arrays.asList(archiveSignatures)))) {
            throw new IOException("更新包签名与当前应用不一致");
        }
    }

    @SuppressWarnings("deprecation")
    private Signature[] signatures(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null signingInfo yields null, which verifyPackage rejects.
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }
}
