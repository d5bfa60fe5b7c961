/*
 * Tests the UnicornView native view as JS drives it through UIManagerModule inside MainActivity,
 * and the Fresco image loader the customer-service SDK uses. Views are created under one fixed tag
 * and receive commands by string id. The events a view sends back are read from the context's
 * recorded JS calls, filtered by that tag. createAndStart pauses the Choreographer, so frames run
 * only when frames() moves the looper forward one frame delay at a time; the view's self-reposting
 * layout callback would otherwise never let idling end. The image test polls a result array that
 * its listener fills while the main looper idles.
 */
package com.valvario.school.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.qiyukf.unicorn.LocalSession;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.event.entry.ConnectionStaffResultEntry;
import com.qiyukf.unicorn.api.msg.UnicornMessage;
import com.qiyukf.unicorn.ui.fragment.ServiceMessageFragment;
import com.valvario.school.MainActivity;
import com.valvario.school.TestApp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The customer-service view as JS drives it, and the SDK's Fresco image loader. */
@RunWith(RobolectricTestRunner.class)
public class UnicornViewTest {

  /**
   * The React tag of the view under test; the fragment tag, the fragment id and the event filter
   * all use it.
   */
  private static final int TAG = 42;

  /**
   * Collects event names in order from receiveEvent calls whose first argument is this view's tag;
   * other JS calls are skipped.
   */
  private static List<String> events(ReactContext context) {
    List<String> names = new ArrayList<>();
    for (ReactContext.JSCall call : context.getJSCalls()) {
      // The first argument is a boxed Integer, so equals compares its value with the autoboxed
      // TAG.
      if (call.method.equals("receiveEvent") && call.args.get(0).equals(TAG)) {
        names.add((String) call.args.get(1));
      }
    }
    return names;
  }

  @Test
  public void unicornViewRunsItsCommandsInMainActivity() throws Exception {
    ReactContext context = TestApp.agree();
    // Built without an intent after consent, so the React context already exists.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    UIManagerModule ui = context.getNativeModule(UIManagerModule.class);
    View view = createAndStart(activity, ui, JavaOnlyMap.of("width", 300, "height", 400));
    // 50 ms of looper time lets the posted fragment transaction run and the first frames lay out
    // the view.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    ServiceMessageFragment fragment = (ServiceMessageFragment)
        activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(TAG));
    // The fragment is registered under the tag's string and also carries the tag as its id.
    assertEquals(TAG, fragment.getId());
    assertEquals(5344402L, fragment.getSource().robotId);
    assertTrue(Unicorn.getOptions().uiCustomization.hideAudio);
    assertTrue(Unicorn.getOptions().uiCustomization.hideAudioWithRobot);
    // The width and height props set the view's measured size, 300 by 400.
    assertEquals(300, view.getWidth());
    assertEquals(400, view.getHeight());

    ui.dispatchViewManagerCommand(TAG, "2", null);
    // Command 2 produces these three events, in this order.
    assertEquals(List.of("onConnectStart", "onConnectSuccess", "onRequestStaffSuccess"), events(context));

    ui.dispatchViewManagerCommand(TAG, "4", JavaOnlyArray.of("hello"));
    // The first message in the local session carries the sent text, and its receiver is the same
    // number as the robot id above.
    UnicornMessage message = LocalSession.current().getMessages().get(0);
    assertEquals(List.of("5344402", "hello"), List.of(message.getReceiverId(), message.getText()));

    ui.dispatchViewManagerCommand(TAG, "3", null);
    // Command 3 closes the session; a second 3 on the closed session reports failure, so events 3
    // and 4 are the success and then the failure.
    assertEquals(LocalSession.State.CLOSED, LocalSession.current().getState());
    ui.dispatchViewManagerCommand(TAG, "3", null);
    assertEquals(List.of("onFinishStaffSuccess", "onFinishStaffFailed"), events(context).subList(3, 5));

    // A link click inside the fragment reaches JS as onLinkClick, with the URL under link.
    fragment.onLinkClicked("https://www.school.example/a");
    ReactContext.JSCall last = context.getJSCalls().get(context.getJSCalls().size() - 1);
    assertEquals("onLinkClick", last.args.get(1));
    assertEquals("https://www.school.example/a", ((JavaOnlyMap) last.args.get(2)).getString("link"));

    // dropView removes the fragment once the main looper has idled.
    ui.dropView(TAG);
    TestApp.idle();
    assertNull(activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(TAG)));
  }

  @Test
  public void connectionResultOtherThan200AndZeroIsAFailedConnect() throws Exception {
    ReactContext context = TestApp.agree();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // No props are passed; this test only needs the view to exist.
    createAndStart(activity, context.getNativeModule(UIManagerModule.class), null);
    for (ConnectionStaffResultEntry entry : new ConnectionStaffResultEntry[] {
        new ConnectionStaffResultEntry(200, 1), new ConnectionStaffResultEntry(500, 0)}) {
      // eventOf(1) handles connection results, and both entries count as failures: 200 with 1
      // fails because the second value is not 0, and 500 with 0 fails because the code is not 200.
      Unicorn.getOptions().sdkEvents.eventProcessFactory.eventOf(1).onEvent(entry, activity, null);
    }
    assertEquals(List.of("onConnectFailed", "onConnectFailed"), events(context));
    // No handler is registered for event type 2.
    assertNull(Unicorn.getOptions().sdkEvents.eventProcessFactory.eventOf(2));
  }

  @Test
  public void resetSizeRepeatedCreateAndUnmountInTheBackground() throws Exception {
    ReactContext context = TestApp.agree();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    UIManagerModule ui = context.getNativeModule(UIManagerModule.class);
    // A null width leaves the width at 0, while the height becomes 400.
    View view = createAndStart(activity, ui, JavaOnlyMap.of("width", null, "height", 400));
    // A repeated create on the same tag.
    ui.dispatchViewManagerCommand(TAG, "1", JavaOnlyArray.of(TAG));
    frames(3);
    assertEquals(0, view.getWidth());
    assertEquals(400, view.getHeight());
    // One layout pass a frame, however often "create" came.
    int[] frames = {0};
    int[] layouts = {0};
    view.getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts[0]++);
    // Reposting itself, this callback counts every frame that runs.
    Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
      @Override
      public void doFrame(long frameTimeNanos) {
        frames[0]++;
        Choreographer.getInstance().postFrameCallback(this);
      }
    });
    frames(5);
    // Equal counts mean exactly one layout pass per frame, despite the repeated create.
    assertEquals(frames[0], layouts[0]);

    // JS unmounts the view while the activity is stopped: the fragment goes, the layout stops.
    controller.pause().saveInstanceState(new Bundle()).stop();
    ui.dropView(TAG);
    // The layout request stays pending over five frames, so the view no longer lays itself out
    // each frame once its fragment is gone.
    view.requestLayout();
    frames(5);
    assertTrue(view.isLayoutRequested());
    // On restart, the fragment dropped in the background does not come back.
    controller.restart();
    assertNull(activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(TAG)));
  }

  /** Runs the given number of frames, one vsync apart. */
  private static void frames(int count) {
    for (int i = 0; i < count; i++) {
      // Each step moves the looper forward one vsync delay, so exactly one frame runs.
      shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }
  }

  /**
   * The view in MainActivity, then "create". Frames come at vsync times, as on a device: the
   * view's layout callback reposts itself every frame, so frames that ran at once would never end.
   */
  private static View createAndStart(MainActivity activity, UIManagerModule ui, JavaOnlyMap props) {
    // A paused Choreographer runs frames only when looper time reaches them.
    ShadowChoreographer.setPaused(true);
    // The React root is the first child of the content frame and serves as the view's parent.
    ViewGroup parent = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    View view = ui.createView(TAG, "UnicornView", parent, props);
    ui.dispatchViewManagerCommand(TAG, "1", JavaOnlyArray.of(TAG));
    TestApp.idle();
    return view;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void frescoImageLoaderCopiesDecodedImagesAndReadsSyncOnlyFromMemory() throws Exception {
    TestApp.agree();
    UnicornImageLoader loader = Unicorn.getImageLoader();
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chat.png");
    ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png", file);
    String uri = "file://" + file.getAbsolutePath();
    // Before any load nothing is in memory, so the synchronous read returns null instead of
    // decoding the file.
    assertNull(loader.loadImageSync(uri, 0, 0));

    Object[] loaded = load(loader, uri);
    Bitmap bitmap = (Bitmap) loaded[0];
    // Decoded images come back as RGB_565 copies with the source's 20 by 10 size.
    assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
    assertEquals(20, bitmap.getWidth());
    // After the asynchronous load, the synchronous read finds the image in memory.
    Bitmap cached = loader.loadImageSync(uri, 0, 0);
    assertEquals(Bitmap.Config.RGB_565, cached.getConfig());
    assertEquals(10, cached.getHeight());

    // A missing file is reported through onLoadFailed with a Throwable and no bitmap.
    Object[] missing = load(loader, "file://" + file.getAbsolutePath() + ".missing");
    assertNull(missing[0]);
    assertTrue(missing[1] instanceof Throwable);

    // The copy waits in the background while the pipeline lets the image go.
    List<Runnable> copies = new ArrayList<>();
    // Copy tasks are collected instead of run, so the test decides when they execute.
    ShadowPausedAsyncTask.overrideExecutor(copies::add);
    File other = new File(file.getParent(), "other.png");
    ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_ARGB), "png", other);
    Object[] later = new Object[3];
    loader.loadImage("file://" + other.getAbsolutePath(), 0, 0, listener(later));
    // Waits at most 200 rounds of 25 ms, about 5 seconds, for the loader to queue its copy.
    for (int i = 0; i < 200 && copies.isEmpty(); i++) {
      TestApp.idle();
      Thread.sleep(25);
    }
    // The memory caches are cleared before the queued copy runs, and the bitmap still arrives with
    // the second image's width of 30.
    Fresco.getImagePipeline().clearMemoryCaches();
    copies.forEach(Runnable::run);
    TestApp.idle();
    assertEquals(30, ((Bitmap) later[0]).getWidth());
  }

  /** loadImage, waiting for its listener: {bitmap, failure}. */
  private static Object[] load(UnicornImageLoader loader, String uri) throws InterruptedException {
    // Three slots: bitmap, failure and a done flag, because a null bitmap alone cannot tell a
    // pending load from a failed one.
    Object[] result = new Object[3];
    loader.loadImage(uri, 0, 0, listener(result));
    // Polls up to 200 times with 25 ms sleeps, about 5 seconds, idling the main looper so
    // callbacks posted there can run.
    for (int i = 0; i < 200 && result[2] == null; i++) {
      TestApp.idle();
      Thread.sleep(25);
    }
    assertFalse(result[2] == null);
    return result;
  }

  /** A listener that fills {bitmap, failure, done}. */
  private static ImageLoaderListener listener(Object[] result) {
    // Either callback sets the done slot, which ends the polling loops.
    return new ImageLoaderListener() {
      @Override
      public void onLoadComplete(Bitmap bitmap) {
        result[0] = bitmap;
        result[2] = true;
      }

      @Override
      public void onLoadFailed(Throwable e) {
        result[1] = e;
        result[2] = true;
      }
    };
  }
}
