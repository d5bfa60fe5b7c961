/*
 * Runs the app-upgrade flow end to end under Robolectric. An HTTPS MockWebServer answers
 * /check-version with an application upgrade and serves an APK of a chosen size and status for
 * every other path. The check starts through the React bridge or VcsManager, and each test drives
 * the UpgradeDialog it finds by fragment tag. The download helper taps the update button and
 * answers the storage permission request, and until polls the idled main looper for a condition.
 * Results are read from the dialog's views, the posted notifications, toasts and the intents
 * started.
 */
package com.valvario.school.upgrade.ui;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.GsonUtils;
import com.valvario.school.MainActivity;
import com.valvario.school.MainApplication;
import com.valvario.school.MainWebViewActivity;
import com.valvario.school.R;
import com.valvario.school.TestApp;
import com.valvario.school.dialog.PYAlertDialog;
import com.valvario.school.vcs.VcsManager;
import com.valvario.school.vcs.VcsVersion;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

/** The app upgrade: check answer from the local server, dialog, permissions, APK download, install. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {

  /**
   * 2 * 1024 * 1024 + 100 = 2097252 bytes; throttled at 128 KiB per 100 ms, that takes 17 chunks,
   * about 1.7 seconds, long enough to observe progress.
   */
  private static final int APK = 2 * 1024 * 1024 + 100;
  /**
   * The download page in the check answer; addBrowser makes opening it resolve to an activity.
   */
  private static final String PAGE = "https://www.school.example/download";
  private final MainApplication app = MainApplication.getInstance();
  private MockWebServer server;
  /**
   * The HTTP status of APK responses; a test sets it before calling serve to make the download
   * fail.
   */
  private int apkStatus = 200;
  /**
   * Holds the activity under test; tearDown destroys only the one held last.
   */
  private ActivityController<? extends FragmentActivity> controller;

  @Before
  public void forgetFileProviderRoots() throws Exception {
    // FileProvider keeps its roots in a static cache; each Robolectric test has other directories.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  @After
  public void tearDown() throws Exception {
    // Idling after the destroy lets posted main-thread work run before the server shuts down.
    if (controller != null) controller.destroy();
    TestApp.idle();
    if (server != null) server.shutdown();
  }

  /** Serves the check answer with the upgrade code and an APK of the given size, slowly if asked. */
  private void serve(int upgrade, int size, boolean slow) throws Exception {
    // System.nanoTime() gives each serve call its own APK URL.
    String json = "{\"application\":{\"upgrade\":" + upgrade + ",\"appVersion\":\"9.9.9\",\"url\":"
        + "\"https://www.school.example/app-" + System.nanoTime() + ".apk\",\"downloadPage\":\"" + PAGE
        + "\",\"description\":\"<p>修复问题</p><p>提升速度</p>\"},\"hotfix\":{\"upgrade\":0}}";
    server = TestApp.httpsServer();
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // Every other path gets the APK: size zero bytes with apkStatus, throttled to 128 KiB per
        // 100 ms when slow is set.
        if (request.getPath().equals("/check-version")) return new MockResponse().setBody(json);
        MockResponse apk = new MockResponse().setResponseCode(apkStatus).setBody(new Buffer().write(new byte[size]));
        return slow ? apk.throttleBody(128 * 1024, 100, TimeUnit.MILLISECONDS) : apk;
      }
    });
  }

  /**
   * Agrees first, then builds and sets up MainActivity, keeping its controller for tearDown.
   */
  private MainActivity mainActivity() throws Exception {
    TestApp.agree();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return (MainActivity) controller.get();
  }

  /**
   * Waits until the fragment under the tag exists and has a view, so callers can read its widgets.
   */
  private static UpgradeDialog shown(FragmentActivity activity, String tag) throws Exception {
    return until(() -> {
      UpgradeDialog dialog = (UpgradeDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
      return dialog != null && dialog.getView() != null ? dialog : null;
    });
  }

  /** Taps 立即更新 and answers the storage permission request of the React activity. */
  private static void download(MainActivity activity, UpgradeDialog dialog, int answer) {
    // The tap starts the storage permission request; the next started activity is the system
    // permission screen, which answers it.
    dialog.requireView().findViewById(R.id.cpb_update).performClick();
    // The React activity asks for write and then read external storage, in that order.
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
    // The answer comes back as the system's permission screen returns it.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {answer, answer}));
  }

  /**
   * Up to 400 tries, 50 ms apart, about 20 seconds, idling before each try. null and Boolean.FALSE
   * mean not yet, and any other value is returned, so the helper waits for objects and for
   * booleans alike.
   */
  private static <T> T until(Supplier<T> condition) throws InterruptedException {
    for (int i = 0; i < 400; i++) {
      TestApp.idle();
      T value = condition.get();
      if (value != null && !Boolean.FALSE.equals(value)) return value;
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /**
   * The first notification posted; the tests expect it to be the download notification.
   */
  private Notification notification() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
  }

  /**
   * Registers a browser for PAGE, so opening the website starts an activity the shadow records.
   */
  private void addBrowser() {
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)),
        ShadowResolveInfo.newResolveInfo("Browser", "org.browser", "org.browser.Main"));
  }

  /**
   * Joins action, MIME type and content URI authority into one string, so a mismatch shows all
   * three. The authority is the app's FileProvider string resource.
   */
  private static void assertInstall(Intent intent) {
    assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive content://"
        + MainApplication.getInstance().getString(R.string.FileProvider),
        intent.getAction() + " " + intent.getType() + " " + intent.getData().getScheme() + "://" + intent.getData().getAuthority());
  }

  @Test
  public void optionalUpgradeDownloadsAndStartsTheInstall() throws Exception {
    serve(1, APK, false);
    MainActivity activity = mainActivity();
    // Starts the check through the React module method PYSchool.checkVersion, with a null
    // argument.
    TestApp.call("PYSchool", "checkVersion", (Object) null);
    UpgradeDialog dialog = shown(activity, "UpgradeDialog");
    View view = dialog.requireView();
    assertEquals("9.9.9", text(view, R.id.tv_version_code));
    assertEquals("修复问题\n提升速度", text(view, R.id.tv_update_text).trim());
    assertEquals("立即更新", text(view, R.id.cpb_update));
    // Upgrade code 1 leaves the close icon visible.
    assertEquals(View.VISIBLE, view.findViewById(R.id.iv_close).getVisibility());

    // Answer 0 is PackageManager.PERMISSION_GRANTED for both permissions.
    download(activity, dialog, 0);
    // When done, the dialog goes away, the install intent is started, and the notification carries
    // the same intent.
    until(() -> !dialog.isAdded());
    Intent install = shadowOf(app).getNextStartedActivity();
    assertInstall(install);
    Notification done = notification();
    assertTrue(done.extras.getString(Notification.EXTRA_TITLE).endsWith("(9.9.9)下载完成"));
    assertEquals("点击安装", done.extras.getString(Notification.EXTRA_TEXT));
    assertTrue(install.filterEquals(shadowOf(done.contentIntent).getSavedIntent()));
  }

  /**
   * Granted permissions and a 1024-byte APK over the web page activity; the test expects the
   * download to end in the retry state.
   */
  @Test
  public void smallApkOverAnotherActivityOffersRetryAndTheWebsite() throws Exception {
    serve(1, 1024, false);
    shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
    addBrowser();
    controller = Robolectric.buildActivity(MainWebViewActivity.class,
        new Intent().putExtra("title", "t").putExtra("url", "about:blank")).setup();
    FragmentActivity activity = controller.get();
    VcsManager.checkVersion(activity);
    View view = shown(activity, "UpgradeDialog").requireView();

    view.findViewById(R.id.cpb_update).performClick();
    // In the retry state, the hide-dialog text is gone and the website link shows.
    until(() -> text(view, R.id.cpb_update).equals("重新下载"));
    assertEquals(View.GONE, view.findViewById(R.id.tv_hide_dialog).getVisibility());
    TextView web = view.findViewById(R.id.tv_goto_web);
    assertEquals(View.VISIBLE, web.getVisibility());
    ((Spanned) web.getText()).getSpans(0, web.length(), ClickableSpan.class)[0].onClick(web);
    // Tapping the link's ClickableSpan opens PAGE.
    assertEquals(Uri.parse(PAGE), shadowOf(activity).getNextStartedActivity().getData());
  }

  /**
   * Answer -1 is PackageManager.PERMISSION_DENIED. Each denial shows an alert offering settings or
   * the website, and the loop taps negative first and positive second.
   */
  @Test
  public void deniedPermissionsOfferTheSettingsAndTheWebsite() throws Exception {
    serve(1, APK, false);
    addBrowser();
    MainActivity activity = mainActivity();
    VcsManager.checkVersion(activity);
    UpgradeDialog dialog = shown(activity, "UpgradeDialog");
    for (int button : new int[] {R.id.dialog_button_negative, R.id.dialog_button_positive}) {
      download(activity, dialog, -1);
      PYAlertDialog alert = (PYAlertDialog) ShadowDialog.getLatestDialog();
      View buttons = alert.getWindow().getDecorView();
      assertEquals("更改权限设置|前往官网", text(buttons, R.id.dialog_button_negative) + "|" + text(buttons, R.id.dialog_button_positive));
      alert.findViewById(button).performClick();
    }
    // The website from the second tap is read before the settings screen from the first.
    assertEquals(Uri.parse(PAGE), shadowOf(activity).getNextStartedActivity().getData());
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
    // The button keeps its first label, so a denial starts no download.
    assertEquals("立即更新", text(dialog.requireView(), R.id.cpb_update));
  }

  @Test
  public void errorStatusOfTheDownloadOffersRetryAndNoInstall() throws Exception {
    // Every APK request gets 404.
    apkStatus = 404;
    serve(1, APK, false);
    MainActivity activity = mainActivity();
    VcsManager.checkVersion(activity);
    UpgradeDialog dialog = shown(activity, "UpgradeDialog");
    download(activity, dialog, 0);
    until(() -> text(dialog.requireView(), R.id.cpb_update).equals("重新下载"));
    // No install intent was started.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  /**
   * Without a downloadPage, the website button after a denial starts nothing. A dialog re-created
   * with its activity closes, and a new one can then show.
   */
  @Test
  public void versionWithoutDownloadPageAndTheDialogRecreatedWithItsActivity() throws Exception {
    MainActivity activity = mainActivity();
    VcsVersion.Application version = GsonUtils.fromJson("{\"upgrade\":1,\"appVersion\":\"9.9.9\","
        + "\"url\":\"https://www.school.example/app.apk\",\"description\":\"\"}", VcsVersion.Application.class);
    new UpgradeDialog(version).show(activity.getSupportFragmentManager(), "UpgradeDialog");
    download(activity, shown(activity, "UpgradeDialog"), -1);
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
    assertNull(shadowOf(activity).getNextStartedActivity());
    // Destroyed here because controller is replaced below, and tearDown destroys only the last
    // one.
    controller.destroy();

    // Over the web page, which the system re-creates with its fragments (e.g. on rotation):
    // re-created without its version, the dialog closes itself; the next one shows.
    controller = Robolectric.buildActivity(MainWebViewActivity.class,
        new Intent().putExtra("title", "t").putExtra("url", "about:blank")).setup();
    new UpgradeDialog(version).show(controller.get().getSupportFragmentManager(), "UpgradeDialog");
    shown(controller.get(), "UpgradeDialog");
    controller.recreate();
    FragmentActivity recreated = controller.get();
    until(() -> recreated.getSupportFragmentManager().findFragmentByTag("UpgradeDialog") == null);
    new UpgradeDialog(version).show(recreated.getSupportFragmentManager(), "UpgradeDialog");
    shown(recreated, "UpgradeDialog");
  }

  /**
   * With a slow download, closing the dialog happens mid-download.
   */
  @Test
  public void closedDialogKeepsDownloadingThenComesBackWithInstall() throws Exception {
    serve(1, APK, true);
    MainActivity activity = mainActivity();
    VcsManager.checkVersion(activity);
    UpgradeDialog dialog = shown(activity, "UpgradeDialog");
    download(activity, dialog, 0);
    dialog.requireView().findViewById(R.id.iv_close).performClick();
    until(() -> !dialog.isAdded());

    // After the download, a dialog returns under the tag VcsUpdateDialog, along with a toast, and
    // its button now installs.
    UpgradeDialog again = shown(activity, "VcsUpdateDialog");
    assertEquals("新版安装包下载完成", ShadowToast.getTextOfLatestToast());
    View view = again.requireView();
    assertEquals("立即安装", text(view, R.id.cpb_update));
    view.findViewById(R.id.cpb_update).performClick();
    assertInstall(shadowOf(app).getNextStartedActivity());
    until(() -> !again.isAdded());
  }

  /**
   * Upgrade code 2 hides the close icon and blocks the back key, both before and during the
   * download.
   */
  @Test
  public void forcedUpgradeCannotBeClosedBeforeOrDuringTheDownload() throws Exception {
    serve(2, APK, true);
    MainActivity activity = mainActivity();
    VcsManager.checkVersion(activity);
    UpgradeDialog dialog = shown(activity, "UpgradeDialog");
    View view = dialog.requireView();
    assertEquals(View.GONE, view.findViewById(R.id.iv_close).getVisibility());
    assertBackBlocked(dialog.getDialog());

    download(activity, dialog, 0);
    // Waits for a progress label past 0%; the running notification's progress must then show the
    // same percentage.
    String progress = until(() -> {
      String text = text(view, R.id.cpb_update);
      return text.endsWith("%") && !text.equals("0%") ? text : null;
    });
    Notification running = notification();
    assertEquals(progress, running.extras.getInt(Notification.EXTRA_PROGRESS) + "%");
    assertTrue(running.extras.getString(Notification.EXTRA_TITLE).endsWith("(9.9.9)正在下载"));
    assertEquals(View.GONE, view.findViewById(R.id.iv_close).getVisibility());
    assertEquals(View.GONE, view.findViewById(R.id.tv_hide_dialog).getVisibility());
    assertBackBlocked(dialog.getDialog());
    until(() -> !dialog.isAdded());
  }

  /**
   * Sends a full back key press and expects the dialog to still be showing.
   */
  private static void assertBackBlocked(Dialog dialog) {
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    TestApp.idle();
    assertTrue(dialog.isShowing());
  }
}
