package com.valvario.school;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.valvario.school.setting.SettingUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockWebServer;

/** Shared steps of the tests: consent, the React context, calls from JS, the local server. */
public final class TestApp {

  private TestApp() { }

  /** Gives consent as the privacy layout does, then waits for the React context. */
  public static ReactContext agree() throws Exception {
    // Storing a consent time is what agreeing does. Refusing leaves the value empty.
    SettingUtil.setPrivacyProtocolNew("2026-01-01 00:00:00");
    MainPrivacyManager.getInstance().initReactContext();
    MainPrivacyManager.getInstance().initSDKs(MainApplication.getInstance());
    // The init steps post work to the main looper, so it runs before the wait.
    idle();
    return awaitContext();
  }

  public static ReactInstanceManager manager() {
    return MainApplication.getInstance().getReactNativeHost().getReactInstanceManager();
  }

  public static ReactContext awaitContext() throws InterruptedException {
    // Waits up to 10 s for the context.
    ReactContext context = manager().awaitReactContext(10_000);
    idle();
    return context;
  }

  /** Runs what is due on the main looper. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A call from the JS side: module and method by name, the promise last. */
  public static PromiseImpl call(String module, String method, Object... args) {
    PromiseImpl promise = new PromiseImpl();
    // The promise goes after the JS arguments. Two arguments become an array of three.
    Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
    all[args.length] = promise;
    callVoid(module, method, all);
    return promise;
  }

  /** A call from the JS side to a method that takes no promise. */
  public static void callVoid(String module, String method, Object... args) {
    // A current context is needed, so a test calls agree first.
    manager().getCurrentReactContext().callNativeMethod(module, method, args);
    idle();
  }

  /** Waits for a promise, idling the main looper meanwhile. */
  public static PromiseImpl settle(PromiseImpl promise) throws InterruptedException {
    // Tries up to 200 × 50 ms, about 10 s. The promise is returned settled or not.
    for (int i = 0; i < 200 && !promise.isSettled(); i++) {
      idle();
      promise.await(50, TimeUnit.MILLISECONDS);
    }
    idle();
    return promise;
  }

  /** HTTPS on 127.0.0.1:443, where the hosts file of the test JVM maps the app's servers. */
  public static MockWebServer httpsServer() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = TestApp.class.getResourceAsStream("/tls/server.p12")) {
      keyStore.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    MockWebServer server = new MockWebServer();
    // Not a tunnel proxy: the server speaks HTTPS itself.
    server.useHttps(ssl.getSocketFactory(), false);
    // Port 443, so the app's https URLs without a port reach it.
    server.start(InetAddress.getByName("127.0.0.1"), 443);
    return server;
  }
}
