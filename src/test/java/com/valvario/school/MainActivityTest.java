/*
 * Tests MainActivity under Robolectric. The first test checks the React root it shows, and a
 * bundle reload that a hot update queues and that runs when the activity goes to the background.
 * The second checks the ActivityManager stack, which follows each activity's creation and
 * destruction. The third checks the WebView data directory suffix chosen from the process name.
 * TestApp gives consent and waits for React contexts. Static fields changed through reflection
 * live on in the sandbox, so each test clears or restores the ones it touches.
 */
package com.valvario.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.valvario.school.manager.ActivityManager;
import com.valvario.school.manager.WebViewManager;
import com.valvario.school.sp.SPManager;
import com.valvario.school.update.UpdateFiles;
import com.valvario.school.update.service.UpdateServiceHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** The main React Native screen, the activity stack and WebView's data directory. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void backgroundRefreshReloadsTheTargetBundleIntoANewContext() throws Exception {
    // agree gives consent and returns the first React context; the reload is later checked against
    // it with assertNotSame.
    ReactContext first = TestApp.agree();
    // actionStart only records an intent on the launching activity; the next line builds
    // MainActivity from that started intent so its extras and flags take effect.
    MainActivity.actionStart(Robolectric.buildActivity(Activity.class).setup().get());
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, shadowOf(MainApplication.getInstance()).getNextStartedActivity()).setup();
    MainActivity main = controller.get();
    // React Native modules request runtime permissions through PermissionAwareActivity.
    assertTrue(main instanceof PermissionAwareActivity);
    // The React root is the first child of the content frame; a non-empty module name shows the
    // activity gave it a JS component to run.
    ReactRootView root = (ReactRootView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    assertFalse(root.getJSModuleName().isEmpty());

    // A hot update installed bundle 2.2.5.1 (assets hold 2.2.4.1) and asked to refresh when inactive.
    File bundle = UpdateFiles.getTargetBundleFile(main, "2.2.5", "1");
    // The file's content does not matter; the test only checks that the reloaded context reports
    // this file's path as its loaded bundle.
    Files.write(bundle.toPath(), "js".getBytes());
    // The stored latest version and code match the version and code used to name the file above,
    // and the assertion below expects the reload to load exactly that file.
    SPManager.get().setLatestBundleVersion("2.2.5");
    SPManager.get().setLatestBundleCode("1");
    // The refresh flag is set through reflection; pause and stop then send the activity to the
    // background, which is when the test expects the reload.
    ReflectionHelpers.setStaticField(UpdateServiceHelper.class, "sShouldRefreshBundleWhenInactive", true);
    controller.pause().stop();
    // awaitContext waits up to 10 seconds for the current context, then idles the main looper.
    ReactContext reloaded = TestApp.awaitContext();
    assertNotSame(first, reloaded);
    assertEquals(bundle.getAbsolutePath(), reloaded.getLoadedBundle());

    // The request is used up: the next trip to the background reloads nothing.
    controller.start().resume().pause().stop();
    assertSame(reloaded, TestApp.awaitContext());
    controller.destroy();
    // After destroy, the activity is no longer registered on the default EventBus.
    assertFalse(EventBus.getDefault().isRegistered(main));
  }

  @Test
  public void activityStackFollowsCreatedAndDestroyedActivities() {
    // Activities of earlier tests in this sandbox were never destroyed: start from an empty stack.
    ((List<?>) ReflectionHelpers.getStaticField(ActivityManager.class, "sActivities")).clear();
    // The plain Activity at the bottom is tracked as well; it becomes the top again once the
    // screen above it is destroyed.
    ActivityController<Activity> bottom = Robolectric.buildActivity(Activity.class).setup();
    // The title and blank URL are arbitrary; only the started intent is used.
    MainWebViewActivity.actionStart(bottom.get(), "t", "about:blank");
    ActivityController<MainWebViewActivity> top = Robolectric.buildActivity(MainWebViewActivity.class,
        shadowOf(bottom.get()).getNextStartedActivity()).setup();
    // The most recently created activity is the top of the stack.
    assertSame(top.get(), ActivityManager.getTopActivity());
    assertTrue(ActivityManager.isActivityExists(MainWebViewActivity.class));
    // A class with no tracked instance of its own reports false.
    assertFalse(ActivityManager.isActivityExists(AppCompatActivity.class));

    // Destroy removes the activity from the stack, and the one below becomes the top.
    top.pause().stop().destroy();
    assertFalse(ActivityManager.isActivityExists(MainWebViewActivity.class));
    assertSame(bottom.get(), ActivityManager.getTopActivity());
    // finishAll asks each tracked activity to finish; the test then destroys bottom itself, after
    // which the stack is empty and getTopActivity returns null.
    ActivityManager.finishAll();
    assertTrue(bottom.get().isFinishing());
    bottom.pause().stop().destroy();
    assertNull(ActivityManager.getTopActivity());
  }

  @Test
  public void webViewDataDirSuffixOnlyOutsideTheMainProcess() throws Exception {
    MainApplication app = MainApplication.getInstance();
    // WebViewFactory is a hidden framework class, so it is reached by name and reflection; its
    // static suffix is what handleWebViewDir sets.
    Class<?> factory = Class.forName("android.webkit.WebViewFactory");
    try {
      // In the main process, whose name equals the package name, no suffix is set.
      ShadowApplication.setProcessName(app.getPackageName());
      WebViewManager.handleWebViewDir(app);
      assertNull(ReflectionHelpers.callStaticMethod(factory, "getDataDirectorySuffix"));
      // For a process name with a colon part, the suffix is the whole process name.
      ShadowApplication.setProcessName(app.getPackageName() + ":xg_vip_service");
      WebViewManager.handleWebViewDir(app);
      assertEquals(app.getPackageName() + ":xg_vip_service",
          ReflectionHelpers.callStaticMethod(factory, "getDataDirectorySuffix"));
    } finally {
      // The suffix and the process name are static and outlive this test in the sandbox, so both
      // are reset even when an assertion fails.
      ReflectionHelpers.setStaticField(factory, "sDataDirectorySuffix", null);
      ShadowApplication.setProcessName(app.getPackageName());
    }
  }
}
