/*
 * Exposes integrity and environment checks to Dart over the "signatureverification" method
 * channel. onAttachedToEngine must run first, because it stores the application context that every
 * handler uses. onMethodCall dispatches by method name and replies synchronously for most calls,
 * but "getApkSignatureSha1" runs on a single background thread and posts its reply back to the
 * main looper. Both signing-certificate lookups share a tamper check that returns the creation
 * timestamp in seconds instead of a digest.
 */
package com.example.signatureverification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SignatureverificationPlugin implements FlutterPlugin, MethodCallHandler {
  private MethodChannel channel;
  private Context applicationContext;
  /**
   * Seconds at creation, returned as plain digits with no colons, so callers can tell it apart
   * from a hex digest.
   */
  long timestamp = System.currentTimeMillis() / 1000;
  /**
   * One worker thread, so background signature lookups run one at a time in submission order.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "signatureverification");
    channel.setMethodCallHandler(this);
    applicationContext = flutterPluginBinding.getApplicationContext();
  }

  /**
   * Two uppercase hex digits per byte joined by colons: {0x0A, 0xFF} gives "0A:FF", a 20-byte
   * SHA-1 gives 59 characters, and an empty array gives "".
   */
  static String bytesToHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      if (i > 0) {
        hex.append(":");
      }
      hex.append(String.format("%02X", bytes[i]));
    }
    return hex.toString();
  }


/**
 * Streams the file in 1 KB chunks into SHA-256, so the whole APK is never held in memory; any
 * failure prints the trace and returns null.
 */
public static String getApkSha256(String apkPath) {
  try {
    FileInputStream fis = new FileInputStream(apkPath);

    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[1024];
    int bytesRead;
    while ((bytesRead = fis.read(buffer)) != -1) {
      md.update(buffer, 0, bytesRead);
    }
    fis.close();

    return bytesToHex(md.digest());

  } catch (Exception e) {
    e.printStackTrace();
    return null;
  }
}

  @SuppressLint("DefaultLocale")
  private String getApkSignatureSha1() {
    try {
      PackageManager packageManager = applicationContext.getPackageManager();
      // API 28 and above request signing certificates, older releases the legacy signatures,
      // matching which field is read below.
      PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);

      // On signs of hooking or signature-killer tools, return the timestamp instead of a real signature
      if(Proxy.isProxyClass(packageInfo.getClass())){
        return String.format("%d",timestamp);
      }

      // Proxy.isProxyClass is true only for classes generated by java.lang.reflect.Proxy, so
      // ordinary framework classes pass this check.
      if(Proxy.isProxyClass(packageManager.getClass())){
        return String.format("%d",timestamp);
      }

      if (isKillerApplicationExist()){
        return String.format("%d",timestamp);
      }

      Signature[] signatures;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Only the first signer is hashed, so an APK with several signers is identified by
        // signatures[0] alone.
        signatures = packageInfo.signingInfo.getApkContentsSigners();
      } else {
        signatures = packageInfo.signatures;
      }

      // A null or empty array falls through to the null return, which "text" reports as an error.
      if (signatures != null && signatures.length > 0) {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        messageDigest.update(signatures[0].toByteArray());
        return bytesToHex(messageDigest.digest());
      }
    } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return null;
  }

  @SuppressLint("DefaultLocale")
  private String getApkSignatureShav2(){
    try{
      PackageManager packageManager = applicationContext.getPackageManager();
      // Unlike the SHA-1 path this requests GET_SIGNING_CERTIFICATES on every release and catches
      // every Exception, so any failure, including in signatureFromSVC.SVC, returns null.
      PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);

      // On signs of hooking or signature-killer tools, return the timestamp instead of a real signature
      if(Proxy.isProxyClass(packageInfo.getClass())){
        return String.format("%d",timestamp);
      }

      if(Proxy.isProxyClass(packageManager.getClass())){
        return String.format("%d",timestamp);
      }

      if (isKillerApplicationExist()){
        return String.format("%d",timestamp);
      }

      return signatureFromSVC.SVC(applicationContext);
    }
    catch (Exception e){
      e.printStackTrace();
    }
    return null;
  }


  /**
   * True when a class of that name can be loaded, meaning it is present on the app's classpath.
   */
  public boolean isKillerApplicationExist() {
    try {
      Class.forName("bin.mt.signature.KillerApplication");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }


  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    Object response = null;
    // Calls that take an argument read it as call.arguments.toString(), so they expect a non-null
    // argument.
    switch (call.method) {

      case "text":
        response = getApkSignatureSha1();
        // Failure is reported as UNAVAILABLE instead of a successful null reply.
        if (response == null) {
          result.error("UNAVAILABLE", "Could not retrieve SHA-1 signature", null);
          return;
        }
        break;

      case "ad":
        response = callad.ad(call.arguments.toString(),applicationContext);
        break;

      case "getPlatformVersion":
        response = "Android " + Build.VERSION.RELEASE;
        break;

      case "getApkSha256":
        // The base APK path of the installed package, hashed in full.
        response = getApkSha256(applicationContext.getPackageResourcePath());
        if (response == null) {
          result.error("UNAVAILABLE", "Could not retrieve SHA-1 signature", null);
          return;
        }
        break;

      case "getApkSignatureSha1":
        // The reply comes later from the callback, so the early return keeps the success call
        // below from replying a second time.
        performTaskWithCallback(signature -> {
          if (signature != null) {
            result.success(signature);
          } else {
            result.error("UNAVAILABLE", "Could not retrieve SHA-1 signature", null);
          }
        });
        return;

      case "vpn":
        response = NetworkCheckUtil.isProxyOrVPN(applicationContext);
        break;

      case "hasPermission":
        response = ManifestCheckUtils.hasPermission(applicationContext,call.arguments.toString());
        break;

      case "hasService":
        response = ManifestCheckUtils.hasService(applicationContext,call.arguments.toString());
        break;

      case "hasActivity":
        response = ManifestCheckUtils.hasActivity(applicationContext,call.arguments.toString());
        break;

      case "hasProvider":
        response = ManifestCheckUtils.hasProvider(applicationContext,call.arguments.toString());
        break;

      case "isCustomApplication":
        response = ManifestCheckUtils.isCustomApplication(applicationContext,call.arguments.toString());
        break;

      default:
        // Returns directly so success is not also sent for an unknown method.
        result.notImplemented();
        return;
    }

    // Each branch that breaks out replies exactly once here.
    result.success(response);
  }

  public void performTaskWithCallback(Callback callback) {
    executor.submit(() -> {
      String shaValue = getApkSignatureShav2();
      // Flutter results are delivered on the main thread, so the worker posts the value through a
      // main-looper Handler.
      new Handler(Looper.getMainLooper()).post(() -> callback.onResult(shaValue));
    });
  }

  /**
   * Single-method interface, so the lambda in onMethodCall can receive the background result.
   */
  public interface Callback {
    void onResult(String shaValue);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    // shutdown stops accepting new tasks, but a task already running still finishes and posts its
    // reply.
    executor.shutdown();
  }
}
