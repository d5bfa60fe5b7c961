/*
 * Tests the version check from end to end. JS calls PYSchool.checkVersion over the React bridge,
 * and the app POSTs its state to a MockWebServer. The answer must then resolve the promise, reach
 * JS as on_check_version, be cached in VcsManager.sCheckVersionData and leave a pending hot-update
 * job. Other tests cover failed checks that reject without caching, how the upgrade and
 * refreshType codes map to VcsVersion flags, and the version string comparisons in VersionManager
 * and UpdateUtils.
 */
package com.valvario.school.vcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valvario.school.MainActivity;
import com.valvario.school.MainApplication;
import com.valvario.school.TestApp;
import com.valvario.school.sp.SPManager;
import com.valvario.school.update.UpdateUtils;
import com.valvario.school.upgrade.manager.VersionManager;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The version check (JS checkVersion against the local server) and the version rules. */
@RunWith(RobolectricTestRunner.class)
public class VcsManagerTest {

  /**
   * Set by checkFromJs so that tearDown can shut down whichever server the test started.
   */
  private MockWebServer server;

  @After
  public void tearDown() throws Exception {
    // The rule-only tests never start a server, so this stays null for them.
    if (server != null) server.shutdown();
  }

  /** The answer reaches JS as the on_check_version event and is kept for later readers. */
  private static void assertCachedAndSentToJs(String body) throws InterruptedException {
    List<ReactContext.JSCall> js = TestApp.manager().getCurrentReactContext().getJSCalls();
    // The emitted map is expected to hold the body as both its key and its value.
    String emitted = "emit[on_check_version, {" + body + "=" + body + "}]";
    // The emit can come after the promise settles, so this polls up to 100 times at 50 ms (about 5
    // s); the assert below then fails on timeout.
    for (int i = 0; i < 100 && !js.toString().contains(emitted); i++) Thread.sleep(50);
    assertTrue(js.toString().contains(emitted));
    assertEquals(body, VcsManager.sCheckVersionData);
  }

  /**
   * The server gets exactly one queued response, so a second request in the same test needs
   * another enqueue.
   */
  private PromiseImpl checkFromJs(MockResponse response) throws Exception {
    TestApp.agree();
    Robolectric.buildActivity(MainActivity.class).setup();
    server = TestApp.httpsServer();
    server.enqueue(response);
    // The (Object) cast passes one null argument rather than a null varargs array.
    return TestApp.settle(TestApp.call("PYSchool", "checkVersion", (Object) null));
  }

  @Test
  public void checkPostsAppStateAndHandsResultToCallerJsAndHotUpdate() throws Exception {
    // This id must come back as userId in the posted body checked below.
    SPManager.get().setUserId("u1");
    // Hotfix upgrade 2 counts as needing an update (see upgradeAndRefreshCodes), and bundle 2.2.5
    // is above the 2.2.4 the app posts; this is the case the pending job at the end checks.
    String body = "{\"application\":{\"upgrade\":0},\"hotfix\":{\"upgrade\":2,\"bundleVersion\":\"2.2.5\"}}";
    PromiseImpl promise = checkFromJs(new MockResponse().setBody(body));
    assertTrue(promise.isResolved());
    // The promise resolves with the raw response text, unchanged.
    assertEquals(body, promise.getValue());

    RecordedRequest request = server.takeRequest();
    assertEquals("POST", request.getMethod());
    assertEquals("/check-version", request.getPath());
    assertEquals("www.school.example", request.getHeader(":authority"));
    // The test compares parsed JSON trees, so key order and whitespace don't matter. Gson's
    // lenient parsing accepts the unquoted keys and single quotes in the expected literal.
    JsonObject sent = new Gson().fromJson(request.getBody().readUtf8(), JsonObject.class);
    assertEquals(new Gson().fromJson("{userId:u1,business:'3',platform:'1',appVersion:'2.2.4',"
        + "bundleVersion:'2.2.4',basicBundleVersion:'2.2.4'}", JsonObject.class), sent);

    assertCachedAndSentToJs(body);
    JobScheduler jobs = MainApplication.getInstance().getSystemService(JobScheduler.class);
    assertNotNull("hotfix handed to the hot update", jobs.getPendingJob(1000));
  }

  @Test
  public void failedCheckRejectsThePromise() throws Exception {
    // The field is static and may hold an answer from an earlier test; clearing it lets the final
    // check prove that neither failure cached anything.
    VcsManager.sCheckVersionData = null;
    // The connection drops before any response, a transport failure.
    PromiseImpl promise = checkFromJs(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
    assertTrue(promise.isRejected());
    // A 500 whose body would otherwise mean a forced upgrade must still reject, so the status code
    // decides, not the body.
    server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"application\":{\"upgrade\":2}}"));
    assertTrue(TestApp.settle(TestApp.call("PYSchool", "checkVersion", (Object) null)).isRejected());
    assertEquals(null, VcsManager.sCheckVersionData);
  }

  @Test
  public void answerWithoutApplicationOrHotfixIsStillCachedAndSentToJs() throws Exception {
    // A body with neither application nor hotfix still resolves, is emitted and is cached.
    String body = "{\"code\":1,\"msg\":\"busy\"}";
    assertTrue(checkFromJs(new MockResponse().setBody(body)).isResolved());
    assertCachedAndSentToJs(body);
  }

  @Test
  public void upgradeAndRefreshCodes() {
    Gson gson = new Gson();
    VcsVersion.Application optional = gson.fromJson("{\"upgrade\":1}", VcsVersion.Application.class);
    VcsVersion.Application forced = gson.fromJson("{\"upgrade\":2}", VcsVersion.Application.class);
    // A missing upgrade field leaves Gson's default, which must mean no upgrade at all.
    VcsVersion.Application none = gson.fromJson("{}", VcsVersion.Application.class);
    assertTrue(optional.isNeedUpgrade() && !optional.needForceUpdate());
    assertTrue(forced.isNeedUpgrade() && forced.needForceUpdate());
    assertFalse(none.isNeedUpgrade() || none.needForceUpdate());

    // upgrade and refreshType get the same code. For example, code 3 needs no update and matches
    // no refresh mode, while code 0 means refresh now.
    for (int code = 0; code <= 3; code++) {
      VcsVersion.Hotfix hotfix = gson.fromJson("{\"upgrade\":" + code + ",\"refreshType\":" + code + "}",
          VcsVersion.Hotfix.class);
      assertEquals(code == 1 || code == 2, hotfix.isNeedUpdate());
      assertEquals(code == 0, hotfix.refreshNow());
      assertEquals(code == 1, hotfix.refreshAsk());
      assertEquals(code == 2, hotfix.refreshWhenInactive());
    }
    // A missing refreshType acts like code 0.
    assertTrue(gson.fromJson("{}", VcsVersion.Hotfix.class).refreshNow());
  }

  @Test
  public void versionComparisons() {
    // Segments compare as numbers: 2.10.0 beats 2.9.9 because 10 > 9. An extra trailing segment
    // makes a version bigger, and "1" beats "".
    String[][] bigger = {{"2.10.0", "2.9.9"}, {"3.0", "2.99.99"}, {"2.2.5", "2.2.4"}, {"2.2.4.1", "2.2.4"}, {"1", ""}};
    // Equal versions and a null pair both give false.
    String[][] notBigger = {{"2.9.9", "2.10.0"}, {"2.2.4", "2.2.4"}, {"2.2", "2.2.1"}, {"", "1"}, {null, null}};
    for (String[] pair : bigger) {
      assertTrue(pair[0] + ">" + pair[1], VersionManager.isNewVersionBigger(pair[0], pair[1]));
      assertTrue(pair[0] + ">" + pair[1], UpdateUtils.isBiggerBundleVersion(pair[0], pair[1]));
    }
    for (String[] pair : notBigger) {
      assertFalse(pair[0] + "<=" + pair[1], VersionManager.isNewVersionBigger(pair[0], pair[1]));
      assertFalse(pair[0] + "<=" + pair[1], UpdateUtils.isBiggerBundleVersion(pair[0], pair[1]));
    }
    // A non-numeric segment gives false; this is checked for UpdateUtils only.
    assertFalse(UpdateUtils.isBiggerBundleVersion("2.x", "2.1"));

    // Bundle codes compare as integers, so "10" beats "9" although it sorts lower as a string.
    // Empty, null or non-numeric input gives false.
    assertTrue(VersionManager.isNewBundleCode("10", "9"));
    assertFalse(VersionManager.isNewBundleCode("9", "10"));
    assertFalse(VersionManager.isNewBundleCode("3", "3"));
    assertFalse(VersionManager.isNewBundleCode("", "1"));
    assertFalse(VersionManager.isNewBundleCode("2", null));
    assertFalse(VersionManager.isNewBundleCode("x", "1"));
  }
}
