package com.valvario.school.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.GsonUtils;
import com.facebook.react.bridge.ReactContext;
import com.valvario.school.MainActivity;
import com.valvario.school.MainApplication;
import com.valvario.school.MainWebViewActivity;
import com.valvario.school.R;
import com.valvario.school.TestApp;
import com.valvario.school.event.UpdateEvent;
import com.valvario.school.sp.SPManager;
import com.valvario.school.update.bean.TargetBundleInfo;
import com.valvario.school.update.service.UpdateServiceHelper;
import com.valvario.school.update.ui.UpdateConfirmDialog;
import com.valvario.school.upgrade.utils.MD5Util;
import com.valvario.school.vcs.VcsVersion;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The bundle in use, the steps behind the patch signature check, and the refresh. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

  private static final String HOTFIX = "{\"upgrade\":1,\"bundleVersion\":\"2.2.5\",\"bundleCode\":\"1\","
      + "\"description\":\"<p>修复问题</p>\",\"refreshType\":1}";

  private Context app;
  /**
   * The root for per-version bundle directories; the tests expect UpdateManager and UpdateHelper
   * to look for bundles under this same path.
   */
  private File target;
  /**
   * Bytes of the packaged android.jsbundle asset: a raw copy must equal them, and the test patch
   * is diffed against them.
   */
  private byte[] assetsBundle;
  /**
   * Counts the UpdateEvent posts received while this test is registered on the default EventBus;
   * the refresh test reads it to see whether a reload was requested.
   */
  private int events;

  @Before
  public void setUp() throws Exception {
    app = MainApplication.getContext();
    target = new File(app.getFilesDir(), "react_native_bundles/target");
    // An empty version and code mean no downloaded bundle is recorded, so the assets bundle loads
    // until a test records one.
    record("", "");
    try (InputStream in = app.getAssets().open("android.jsbundle")) {
      assetsBundle = in.readAllBytes();
    }
  }

  /**
   * Stores the latest bundle version and code in SPManager; getJSBundleFile compares this pair
   * with the current version and looks up its directory.
   */
  private static void record(String version, String code) {
    SPManager.get().setLatestBundleVersion(version);
    SPManager.get().setLatestBundleCode(code);
  }

  private File write(String path, byte[] bytes) throws Exception {
    File f = new File(target, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes);
    return f;
  }

  /**
   * EventBus calls this for each UpdateEvent posted while the test is registered; the method only
   * counts.
   */
  @Subscribe
  public void onUpdateEvent(UpdateEvent event) {
    events++;
  }

  @Test
  public void jsBundleFileIsTheRecordedTargetOnlyWhenNewerAndPresent() throws Exception {
    // With nothing recorded, the assets bundle is used and the current bundle version reads 2.2.4.
    assertEquals("assets://android.jsbundle", UpdateManager.getJSBundleFile(app));
    assertEquals("2.2.4", SPManager.get().getBundleVersion());
    write("2.2.3.1/android.jsbundle", new byte[] {1});
    record("2.2.3", "1");
    assertEquals("assets://android.jsbundle", UpdateManager.getJSBundleFile(app));
    record("2.2.5", "1");
    assertEquals("assets://android.jsbundle", UpdateManager.getJSBundleFile(app));
    // Once the file exists, its absolute path is returned, and the current version and code follow
    // the recorded pair.
    File file = write("2.2.5.1/android.jsbundle", new byte[] {1});
    assertEquals(file.getAbsolutePath(), UpdateManager.getJSBundleFile(app));
    assertEquals("2.2.5", SPManager.get().getBundleVersion());
    assertEquals("1", SPManager.get().getBundleCode());

    write("2.2.6.1/android.jsbundle", new byte[] {1});
    UpdateHelper.removeOutDateTargetBundles(app, "2.2.5", "1");
    assertArrayEquals(new String[] {"2.2.6.1"}, target.list());
  }

  @Test
  public void bundleIsCopiedRawOrPatchedWithBsdiffAndHashed() throws Exception {
    assertTrue(UpdateHelper.copyBundleFileToDir(app, UpdateFiles.getTargetBundleDir(app, "2.2.5", "1")));
    assertArrayEquals(assetsBundle, Files.readAllBytes(new File(target, "2.2.5.1/android.jsbundle").toPath()));

    byte[] newBundle = "console.log('2.2.6');".getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream patch = new ByteArrayOutputStream();
    Diff.diff(assetsBundle, newBundle, patch);
    write("2.2.6.1/jsbundle.patch", patch.toByteArray());
    // Patching reads the old side from the base directory, so the assets bundle is copied there
    // first.
    assertTrue(UpdateHelper.copyBundleFileToDir(app, UpdateFiles.getBaseDir(app)));
    assertTrue(UpdateHelper.patchBundleFileToTarget(app, "2.2.4", "1", "2.2.6", "1"));
    File bundle = UpdateFiles.getTargetBundleFile(app, "2.2.6", "1");
    assertArrayEquals(newBundle, Files.readAllBytes(bundle.toPath()));
    // The file MD5 of the result equals the string MD5 of the source text, so the two MD5Util
    // helpers agree on the same bytes.
    assertEquals(MD5Util.MD5("console.log('2.2.6');"), MD5Util.getFileMD5(bundle));
    // A second patch attempt for the same pair of versions is expected to fail.
    assertFalse(UpdateHelper.patchBundleFileToTarget(app, "2.2.4", "1", "2.2.6", "1"));

    write("2.2.7.1/jsbundle.patch", new byte[] {1, 2, 3});
    assertFalse(UpdateHelper.patchBundleFileToTarget(app, "2.2.4", "1", "2.2.7", "1"));
    assertFalse(UpdateFiles.getTargetBundleFile(app, "2.2.7", "1").exists());
  }

  @Test
  public void bundleAssetsAreCopiedFromResourcesAndHashed() throws Exception {
    byte[] drawable;
    // The drawable's bytes go to a probe file only to obtain the MD5 the manifest must carry.
    try (InputStream in = app.getResources().openRawResource(R.drawable.ic_dialog_close)) {
      drawable = in.readAllBytes();
    }
    String hash = MD5Util.getFileMD5(write("probe", drawable));
    write("2.2.5.1/android-bundle.json", ("{\"bundleVersion\":\"2.2.5\",\"bundleCode\":\"1\","
        + "\"bundleFileMeta\":{\"path\":\"android.jsbundle\",\"hash\":\"h\",\"type\":\"raw\"},"
        + "\"bundleAssetMetas\":[{\"path\":\"./drawable-mdpi/ic_dialog_close.xml\",\"hash\":\"" + hash
        + "\"},{\"path\":\"./raw/no_such_sound.mp3\",\"type\":\"raw\"}]}").getBytes(StandardCharsets.UTF_8));
    // Parsing reads the manifest of the given version, including the raw type of the bundle file
    // and both asset entries; a version with no manifest, 2.2.9, yields null.
    TargetBundleInfo info = UpdateHelper.parseTargetBundleInfo(app, "2.2.5", "1");
    assertEquals("2.2.5", info.getBundleVersion());
    assertTrue(info.isBundleFileRaw());
    assertEquals(2, info.getBundleAssetMetas().size());
    assertNull(UpdateHelper.parseTargetBundleInfo(app, "2.2.9", "1"));

    // Copying succeeds even though the second asset is absent from the resources; that file is
    // just not created.
    assertTrue(UpdateHelper.copyBundleAssetsToTarget(app, "2.2.5", "1", info));
    File dir = UpdateFiles.getTargetBundleDir(app, "2.2.5", "1");
    TargetBundleInfo.ItemMeta drawableMeta = info.getBundleAssetMetas().get(0);
    // getRelativeFile resolves the ./-prefixed manifest path against the version directory.
    File copied = UpdateFiles.getRelativeFile(dir, drawableMeta.path);
    assertArrayEquals(drawable, Files.readAllBytes(copied.toPath()));
    // The hash check passes for the manifest's MD5 and fails for any other digest.
    assertTrue(UpdateFiles.isFileHashMatched(copied, drawableMeta.hash));
    assertFalse(UpdateFiles.isFileHashMatched(copied, MD5Util.MD5("other")));
    assertFalse(new File(dir, "raw/no_such_sound.mp3").exists());
  }

  /**
   * Covers the confirmation dialog's back key, close and update buttons, and the deferred reload
   * that runs when the activity stops while a refresh is pending.
   */
  @Test
  public void refreshReloadsTheTargetBundleFromDialogOrWhenInactive() throws Exception {
    // The first React context loads the assets bundle.
    ReactContext first = TestApp.agree();
    assertEquals("assets://android.jsbundle", first.getLoadedBundle());
    // Records a newer target whose bundle exists, so any reload from here should load that file.
    File bundle = write("2.2.5.1/android.jsbundle", new byte[] {1});
    record("2.2.5", "1");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // Registered only now, so only events from the dialog and the lifecycle are counted. It is
    // unregistered in finally because the default EventBus outlives the test.
    EventBus.getDefault().register(this);
    VcsVersion.Hotfix hotfix = GsonUtils.fromJson(HOTFIX, VcsVersion.Hotfix.class);
    try {
      new UpdateConfirmDialog(hotfix).show(activity.getSupportFragmentManager(), "UpdateConfirmDialog");
      TestApp.idle();
      android.app.Dialog dialog = ShadowDialog.getLatestDialog();
      // The version label shows version and code joined, as 2.2.5.1.
      assertTrue(((TextView) dialog.findViewById(R.id.tv_version_code)).getText().toString().contains("(2.2.5.1)"));
      assertEquals("修复问题", ((TextView) dialog.findViewById(R.id.tv_update_text)).getText().toString().trim());
      // A full back press does not dismiss this dialog.
      dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      TestApp.idle();
      assertTrue(dialog.isShowing());
      // Closing with the close icon dismisses the dialog without posting an UpdateEvent.
      dialog.findViewById(R.id.iv_close).performClick();
      TestApp.idle();
      assertFalse(dialog.isShowing());
      assertEquals(0, events);

      new UpdateConfirmDialog(hotfix).show(activity.getSupportFragmentManager(), "UpdateConfirmDialog");
      TestApp.idle();
      // The update button posts one event, and a new React context comes up loading the target
      // bundle's absolute path.
      ShadowDialog.getLatestDialog().findViewById(R.id.cpb_update).performClick();
      TestApp.idle();
      assertEquals(1, events);
      ReactContext reloaded = TestApp.awaitContext();
      assertNotSame(first, reloaded);
      assertEquals(bundle.getAbsolutePath(), reloaded.getLoadedBundle());

      // Stopping with no pending refresh triggers nothing.
      controller.pause().stop();
      assertEquals(1, events);
      // Sets the private static pending flag by reflection.
      Field pending = UpdateServiceHelper.class.getDeclaredField("sShouldRefreshBundleWhenInactive");
      pending.setAccessible(true);
      pending.set(null, true); // what a signed update with refreshType 2 leaves
      // Two further stop cycles raise the count by one, not two, so the first reload consumes the
      // flag.
      controller.restart().resume().pause().stop();
      controller.restart().resume().pause().stop();
      assertEquals(2, events);
      assertNotSame(reloaded, TestApp.awaitContext());
    } finally {
      EventBus.getDefault().unregister(this);
      controller.destroy();
    }
  }

  /**
   * With nothing recorded, reloadJsBundleFile still creates a new React context, and that context
   * loads the assets bundle again.
   */
  @Test
  public void reloadWithoutATargetLoadsTheAssetsBundleAgain() throws Exception {
    ReactContext first = TestApp.agree();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    UpdateManager.reloadJsBundleFile(controller.get());
    ReactContext reloaded = TestApp.awaitContext();
    assertNotSame(first, reloaded);
    assertEquals("assets://android.jsbundle", reloaded.getLoadedBundle());
    controller.destroy();
  }

  @Test
  public void confirmDialogRecreatedWithItsActivityClosesItself() throws Exception {
    TestApp.agree();
    VcsVersion.Hotfix hotfix = GsonUtils.fromJson(HOTFIX, VcsVersion.Hotfix.class);
    // Over the web page, which the system re-creates with its fragments (e.g. on rotation).
    ActivityController<MainWebViewActivity> controller = Robolectric.buildActivity(MainWebViewActivity.class,
        new Intent().putExtra("title", "t").putExtra("url", "about:blank")).setup();
    new UpdateConfirmDialog(hotfix).show(controller.get().getSupportFragmentManager(), "UpdateConfirmDialog");
    TestApp.idle();
    // Re-created without its version, the dialog closes itself; the next one shows.
    controller.recreate();
    TestApp.idle();
    FragmentManager fragments = controller.get().getSupportFragmentManager();
    // No fragment remains under the tag, so the dialog shown next is the only one.
    assertNull(fragments.findFragmentByTag("UpdateConfirmDialog"));
    new UpdateConfirmDialog(hotfix).show(fragments, "UpdateConfirmDialog");
    TestApp.idle();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    controller.destroy();
  }
}
