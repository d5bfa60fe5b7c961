/*
 * Drives the hot-update check and the background download under Robolectric, with an HTTPS
 * MockWebServer whose dispatcher serves whatever the zip field holds: a HEAD request gets only a
 * Content-Length, and any other request gets the bytes. setUp registers the download library's
 * content provider, clears the recorded latest bundle, and gives the bundle directory free space
 * through ShadowStatFs. Each test feeds the service intents built by work and hotfix. It then
 * checks the requests made, the analytics events, the files left in react_native_bundles and the
 * recorded version.
 */
package com.valvario.school.update.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.listener.SAEventListener;
import com.valvario.school.MainApplication;
import com.valvario.school.TestApp;
import com.valvario.school.sp.SPManager;
import com.valvario.school.update.UpdateManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** UpdateManager.check and the service's work: the gates, the download and the signature check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceHelperTest {

  /**
   * The download URL placed in each hotfix answer; the tests expect fetching it to reach the mock
   * server.
   */
  private static final String URL = "https://www.school.example/hotfix/patchs.zip";
  private MockWebServer server;
  /**
   * Marked volatile because the dispatcher reads it on the server's thread while a test replaces
   * it. It stays empty until a test builds a zip.
   */
  private volatile byte[] zip = new byte[0];
  private File bundles;

  @Before
  public void setUp() throws Exception {
    // Android creates the manifest's providers at start; Robolectric only on demand.
    Robolectric.setupContentProvider(OkDownloadProvider.class);
    // Clearing the recorded latest version and code makes 2.2.4, the current version, the baseline
    // each hotfix is compared with.
    SPManager.get().setLatestBundleVersion("");
    SPManager.get().setLatestBundleCode("");
    bundles = new File(MainApplication.getContext().getFilesDir(), "react_native_bundles");
    ShadowStatFs.registerStats(bundles, 1000, 1000, 1000); // free space, as a device has
    server = TestApp.httpsServer();
    // The dispatcher reads zip on every request, so a test can swap the archive after setUp.
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // a real server sends no body for HEAD
        return "HEAD".equals(request.getMethod())
            ? new MockResponse().setHeader("Content-Length", zip.length)
            : new MockResponse().setBody(new Buffer().write(zip));
      }
    });
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  /**
   * Builds a hotfix JSON with the given upgrade flag, version and URL, with code 1 and refreshType
   * 0.
   */
  private static String hotfix(int upgrade, String version, String url) {
    return "{\"upgrade\":" + upgrade + ",\"bundleVersion\":\"" + version
        + "\",\"bundleCode\":\"1\",\"url\":\"" + url + "\",\"refreshType\":0}";
  }

  /**
   * Wraps a hotfix in the download action intent the service handles, under its version-info
   * extra.
   */
  private static Intent work(String hotfix) {
    return new Intent("com.puyifund.planner.ACTION_UPDATE_DOWNLOAD")
        .putExtra("com.puyifund.planner.EXTRA_VERSION_INFO", hotfix);
  }

  /**
   * Takes alternating entry names and contents, so zip("a", "x") yields one entry a containing x.
   * An odd count throws on the last, unpaired name.
   */
  private static byte[] zip(String... entries) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(out)) {
      for (int i = 0; i < entries.length; i += 2) {
        zos.putNextEntry(new ZipEntry(entries[i]));
        zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return out.toByteArray();
  }

  /**
   * Writes a one-byte marker file, with its parent directories, so the tests can check whether
   * cleanup removed or kept it.
   */
  private File file(String path) throws Exception {
    File f = new File(bundles, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), new byte[] {1});
    return f;
  }

  /**
   * Follows a full update whose signature check fails: scheduling, download, cleanup, the
   * analytics report, and the state left behind.
   */
  @Test
  public void forgedPatchIsDownloadedThenRejectedAndReported() throws Exception {
    TestApp.agree();
    // The rn_patch event may arrive from another thread, so it is collected in a blocking queue
    // that poll can wait on.
    LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    SensorsDataAPI.sharedInstance().addEventListener(new SAEventListener() {
      @Override public void trackEvent(JSONObject event) {
        if ("rn_patch".equals(event.optString("event"))) {
          events.add(event.optJSONObject("properties"));
        }
      }
      @Override public void login() { }
      @Override public void logout() { }
      @Override public void identify() { }
      @Override public void resetAnonymousId() { }
    });
    File outdated = file("target/2.2.3.1/android.jsbundle");
    File staleBase = file("base/android.jsbundle");
    File staleTarget = file("target/2.2.5.1/old.txt");
    // The zip holds a 2.2.5 manifest with a raw bundle file but no bundle entry, and a sign.json
    // whose 128-byte Base64 value the check is expected to reject.
    zip = zip("android-bundle.json", "{\"bundleVersion\":\"2.2.5\",\"bundleCode\":\"1\","
            + "\"bundleFileMeta\":{\"path\":\"android.jsbundle\",\"type\":\"raw\"},\"bundleAssetMetas\":[]}",
        "sign.json", "{\"value\":\"" + android.util.Base64.encodeToString(new byte[128], android.util.Base64.NO_WRAP) + "\"}");

    Context app = MainApplication.getContext();
    // check does not run the work itself; it schedules it with JobScheduler under job id 1000,
    // pointing at UpdateJobIntentService.
    UpdateManager.check(app, hotfix(1, "2.2.5", URL));
    JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1000);
    assertEquals(UpdateJobIntentService.class.getName(), job.getService().getClassName());

    // The scheduled job is run by hand: the test creates the service and passes it the same work
    // intent.
    UpdateJobIntentService service = Robolectric.buildService(UpdateJobIntentService.class).create().get();
    service.onHandleWork(work(hotfix(1, "2.2.5", URL)));
    TestApp.idle();

    // The zip is downloaded and kept as patchs.zip, and the failure is reported as a signature
    // error from 2.2.4 to 2.2.5. Stale files are gone, no bundle is extracted, nothing is
    // recorded, and the assets bundle still loads.
    assertTrue(server.getRequestCount() > 0);
    JSONObject reported = events.poll(10, TimeUnit.SECONDS);
    assertEquals("签名检验异常", reported.getString("rn_type"));
    assertEquals("2.2.4", reported.getString("from_bundle_version"));
    assertEquals("2.2.5", reported.getString("to_bundle_version"));
    assertFalse(outdated.exists() || staleBase.exists() || staleTarget.exists());
    assertTrue(new File(bundles, "target/2.2.5.1/patchs.zip").exists());
    assertFalse(new File(bundles, "target/2.2.5.1/android.jsbundle").exists());
    assertEquals("", SPManager.get().getLatestBundleVersion());
    assertEquals("assets://android.jsbundle", UpdateManager.getJSBundleFile(app));
  }

  /**
   * Checks that each gate stops an update before any download, and that an archive entry climbing
   * out of its version directory is not written.
   */
  @Test
  public void gatesStopTheUpdateBeforeAnyDownloadAndZipSlipIsRejected() throws Exception {
    Context app = MainApplication.getContext();
    File stale = file("base/android.jsbundle");
    // With 2.2.6 recorded, a hotfix must be newer than that to go ahead.
    SPManager.get().setLatestBundleVersion("2.2.6");
    // Each of these is stopped: upgrade 0, 2.2.5 below the recorded 2.2.6, 2.2.4 not above the
    // current version, 2.2.6 equal to the recorded one, and a newer version on an ftp URL.
    for (String hotfix : new String[] {hotfix(0, "2.2.5", URL), hotfix(1, "2.2.4", URL),
        hotfix(1, "2.2.6", URL), hotfix(1, "2.2.7", "ftp://www.school.example/p.zip")}) {
      UpdateServiceHelper.getInstance(app).onHandle(work(hotfix));
      TestApp.idle();
    }
    // The stale base file survives, so the gates also stop before any cleanup.
    assertEquals(0, server.getRequestCount());
    assertTrue(stale.exists());

    zip = zip("android-bundle.json", "{}", "../2.2.6.1/android.jsbundle", "evil");
    UpdateServiceHelper.getInstance(app).onHandle(work(hotfix(1, "2.2.7", URL)));
    TestApp.idle();
    // The download happens, but neither the climbing entry nor the manifest is written, and the
    // recorded 2.2.6 stays unchanged.
    assertTrue(server.getRequestCount() > 0);
    assertFalse(new File(bundles, "target/2.2.6.1/android.jsbundle").exists());
    assertFalse(new File(bundles, "target/2.2.7.1/android-bundle.json").exists());
    assertEquals("2.2.6", SPManager.get().getLatestBundleVersion());
  }
}
