/*
 * Robolectric tests that drive the plug-in through ExampleHost's attach and send helpers and
 * compare each reply string with what the fake Android environment holds: the installed signer's
 * SHA-1, the APK file's SHA-256, proxy properties and the VPN transport, manifest components and
 * installed packages. Tests that need a signer call ExampleHost.install() before attaching; the
 * no-signer test instead installs an empty SigningInfo.
 */
package com.example.signatureverification;

import static com.example.signatureverification.ExampleHost.attach;
import static com.example.signatureverification.ExampleHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SignatureverificationPluginTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Formats as upper-case byte pairs joined by colons, for example bytes 0x0a and 0xff give
   * "0A:FF", the form the plug-in's replies are compared against.
   */
  private static String digest(String algorithm, byte[] bytes) throws Exception {
    return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
  }

  @Test
  public void attachRegistersHandlerAndDetachRemovesIt() {
    SignatureverificationPlugin plugin = new SignatureverificationPlugin();
    FlutterPluginBinding binding = attach(plugin);
    assertEquals("Android " + Build.VERSION.RELEASE, send(binding, "getPlatformVersion", null));
    assertEquals("not implemented", send(binding, "unknown", null));
    plugin.onDetachedFromEngine(binding);
    // After detaching, the stub messenger has no handler for the channel, so even a known method
    // is answered "not implemented".
    assertEquals("not implemented", send(binding, "getPlatformVersion", null));
  }

  @Test
  public void signatureJobsAnswerTheSignersSha1() throws Exception {
    String sha1 = digest("SHA-1", ExampleHost.install());
    FlutterPluginBinding binding = attach(new SignatureverificationPlugin());
    assertEquals(sha1, send(binding, "text", null));
    assertEquals(sha1, send(binding, "getApkSignatureSha1", null));
  }

  @Test
  public void signatureJobsAnswerTheTimestampWhenAKillerIsLoaded() throws Exception {
    ExampleHost.install();
    // Forcing the killer check to true makes both signature methods answer the plug-in's timestamp
    // field as text instead of the SHA-1.
    SignatureverificationPlugin plugin = new SignatureverificationPlugin() {
      @Override
      public boolean isKillerApplicationExist() {
        return true;
      }
    };
    FlutterPluginBinding binding = attach(plugin);
    assertEquals(String.valueOf(plugin.timestamp), send(binding, "text", null));
    assertEquals(String.valueOf(plugin.timestamp), send(binding, "getApkSignatureSha1", null));
  }

  @Test
  public void textWithoutSignerIsUnavailable() {
    // An empty SigningInfo leaves the package with no signer, which the plug-in reports as an
    // UNAVAILABLE error.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = new SigningInfo();
    assertEquals("UNAVAILABLE Could not retrieve SHA-1 signature", send(attach(new SignatureverificationPlugin()), "text", null));
  }

  @Test
  public void apkWithoutV2BlockHasNoV2Signature() throws Exception {
    // A plain zip has no signing block magic just before its central directory, so SVC stops at
    // the magic check and returns null.
    File zip = File.createTempFile("plain", ".apk");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
      out.write(1);
    }
    // Overriding getPackageResourcePath points SVC at the temporary zip instead of the test APK.
    assertNull(signatureFromSVC.SVC(new ContextWrapper(context) {
      @Override
      public String getPackageResourcePath() {
        return zip.getPath();
      }
    }));
  }

  @Test
  public void apkSha256HashesTheApkFile() throws Exception {
    String sha256 = digest("SHA-256", Files.readAllBytes(Paths.get(context.getPackageResourcePath())));
    assertEquals(sha256, send(attach(new SignatureverificationPlugin()), "getApkSha256", null));
    // A path that does not exist gives null rather than an exception.
    assertNull(SignatureverificationPlugin.getApkSha256("target/no-such.apk"));
  }

  @Test
  public void vpnReportsAProxyWithHostAndPortOrAVpnTransport() {
    FlutterPluginBinding binding = attach(new SignatureverificationPlugin());
    assertEquals("false", send(binding, "vpn", null));
    try {
      // A proxy host without a port is not enough; only host and port together make the answer
      // true.
      System.setProperty("https.proxyHost", "127.0.0.1");
      assertEquals("false", send(binding, "vpn", null));
      System.setProperty("https.proxyPort", "8080");
      assertEquals("true", send(binding, "vpn", null));
    } finally {
      // System properties are JVM-wide, so they are cleared even on failure to keep later checks
      // and tests unaffected.
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
    }
    ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    // With the proxy properties gone, the VPN transport on the active network alone makes the
    // answer true.
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    assertEquals("true", send(binding, "vpn", null));
  }

  @Test
  public void manifestJobsAnswerWhatTheAppDeclares() {
    FlutterPluginBinding binding = attach(new SignatureverificationPlugin());
    assertEquals("true", send(binding, "hasPermission", "android.permission.INTERNET"));
    assertEquals("false", send(binding, "hasPermission", "android.permission.CAMERA"));
    assertEquals("true", send(binding, "hasService", "com.example.movieapp.SignatureService"));
    // Each component kind is checked on its own, so a name declared as an activity is not found as
    // a service, and the other way round.
    assertEquals("false", send(binding, "hasService", "com.example.movieapp.MainActivity"));
    assertEquals("true", send(binding, "hasActivity", "com.example.movieapp.MainActivity"));
    assertEquals("false", send(binding, "hasActivity", "com.example.movieapp.SignatureService"));
    assertEquals("true", send(binding, "hasProvider", "com.muoujp.tv.provider"));
    assertEquals("false", send(binding, "hasProvider", "com.example.movieapp.SignatureProvider"));
    // True for the class name of the Application object actually running, false for any other
    // name.
    assertEquals("true", send(binding, "isCustomApplication", context.getClass().getName()));
    assertEquals("false", send(binding, "isCustomApplication", "com.example.movieapp.MainApplication"));
  }

  @Test
  public void adAnswersWhetherThePackageIsInstalled() {
    FlutterPluginBinding binding = attach(new SignatureverificationPlugin());
    assertEquals("true", send(binding, "ad", context.getPackageName()));
    // The shadow package manager knows only this app's own package, so any other name is not
    // installed.
    assertEquals("false", send(binding, "ad", "bin.mt.plus"));
  }
}
