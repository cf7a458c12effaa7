/*
 * Drives the plug-in the way a Flutter host would, under Robolectric: install() copies the APK's
 * JAR signer certificate into the shadow package manager's signing info, attach() hands the
 * plug-in a binding over the stub messenger, and send() dispatches one MethodCall and pumps the
 * main looper until a reply string arrives. The run test calls install first, so the signer is in
 * place before any call reads it, and detaches the plug-in at the end.
 */
package com.example.signatureverification;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The example host: it does the Flutter engine's and the installer's part, then sends each call
 * of the {@code calls} property ({@code method} or {@code method=argument}) and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

  /** Records the APK's own signing certificate as the app's signer, as an installer does. */
  static byte[] install() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    try (JarFile apk = new JarFile(context.getPackageResourcePath())) {
      JarEntry manifest = apk.getJarEntry("AndroidManifest.xml");
      // The entry is read to its end first because a JarEntry only reports its code signers once
      // all its bytes have been read and verified; before that getCodeSigners() gives null.
      apk.getInputStream(manifest).readAllBytes();
      byte[] certificate = manifest.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded();
      SigningInfo signingInfo = new SigningInfo();
      shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
      // The signer goes into the package info that the shadow PackageManager hands out for this
      // package, so later signature lookups through the PackageManager see it.
      shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signingInfo;
      // Returned so tests can digest the same bytes and compare with the plug-in's answer.
      return certificate;
    }
  }

  static FlutterPluginBinding attach(FlutterPlugin plugin) {
    FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), new BinaryMessenger());
    plugin.onAttachedToEngine(binding);
    return binding;
  }

  /** Sends one call and pumps the main looper until it is answered, for ten seconds at most. */
  static String send(FlutterPluginBinding binding, String method, Object argument) {
    // A one-element array lets the anonymous Result write the reply back, since a captured local
    // must be effectively final; null means no answer yet.
    String[] reply = new String[1];
    binding.getBinaryMessenger().send("signatureverification", new MethodCall(method, argument), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply[0] = String.valueOf(result);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        // For example "UNAVAILABLE Could not retrieve SHA-1 signature", the form the tests compare
        // against.
        reply[0] = errorCode + " " + errorMessage;
      }

      @Override
      public void notImplemented() {
        reply[0] = "not implemented";
      }
    });
    // A reply posted to the main looper only arrives when that looper runs, so this idles it until
    // a reply is set or ten seconds pass, and then null is returned.
    long end = System.currentTimeMillis() + 10_000;
    while (reply[0] == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    return reply[0];
  }

  @Test
  public void run() throws Exception {
    install();
    SignatureverificationPlugin plugin = new SignatureverificationPlugin();
    FlutterPluginBinding binding = attach(plugin);
    // With -Dcalls="text ad=bin.mt.plus" this sends two calls; an unset or blank property splits
    // into one empty word, which is skipped.
    for (String word : System.getProperty("calls", "").trim().split("\\s+")) {
      if (word.isEmpty()) {
        continue;
      }
      // Only the first '=' splits, so "hasPermission=a=b" sends the argument "a=b", and a word
      // without '=' sends null.
      String[] call = word.split("=", 2);
      String argument = call.length > 1 ? call[1] : null;
      System.out.println(word + " -> " + send(binding, call[0], argument));
    }
    plugin.onDetachedFromEngine(binding);
  }
}
