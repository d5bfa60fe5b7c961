/*
 * Tests the privacy consent layout shown in a bare Activity. Agreeing stores the time, starts
 * MainActivity, and starts the React context and SDKs once, then hides the layout after a delay.
 * Refusing finishes the tracked activities and starts nothing. The policy link opens the policy
 * page in MainWebViewActivity. The @Before method resets the MainPrivacyManager singleton,
 * inflates activity_main_privacy, wires the listener and runs the fade-in, so each test starts
 * from a visible prompt that has not been agreed to. A recursive helper finds views of a given
 * type in the opened page.
 */
package com.valvario.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.qiyukf.unicorn.api.Unicorn;
import com.sensorsdata.sf.core.SensorsFocusAPI;
import com.tencent.android.tpush.XGPushConfig;
import com.valvario.school.setting.SettingUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The privacy prompt behind the signature gate: the activity_main_privacy screen in an activity,
 * its layout's listener set as MainPrivacyActivity sets it, shown as it shows it when not agreed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPrivacyLayoutTest {

  /**
   * The activity holding the inflated privacy screen; tests read its started intents and its
   * finishing state.
   */
  private Activity screen;
  private MainPrivacyLayout layout;

  @Before
  public void showPrompt() {
    // The manager's "SDKs started" flag lives as long as the process; the test sandbox outlives a test.
    ReflectionHelpers.setStaticField(MainPrivacyManager.class, "sInstance", null);
    screen = Robolectric.buildActivity(Activity.class).setup().get();
    screen.setContentView(R.layout.activity_main_privacy);
    layout = screen.findViewById(R.id.layout_privacy);
    // The listener runs after agreement and launches MainActivity from the screen, so the agree
    // test can find that intent there.
    layout.setListener(() -> MainActivity.actionStart(screen));
    assertFalse(MainPrivacyManager.getInstance().isUserAgreedPrivacy());
    // The layout starts hidden; only showWithAnimation makes it visible.
    assertEquals(View.GONE, layout.getVisibility());
    layout.showWithAnimation();
    assertEquals(View.VISIBLE, layout.getVisibility());
    TestApp.idle(); // runs the fade-in to its end
    // Full alpha on the content confirms the fade-in finished before any test clicks.
    assertEquals(1f, screen.findViewById(R.id.layout_content).getAlpha(), 0f);
  }

  @Test
  public void agreeStoresTimeStartsReactAndSdksOnceAndHidesLater() throws Exception {
    MainApplication app = MainApplication.getInstance();
    // Taken before the click so that the stored time can be compared with it below.
    long now = System.currentTimeMillis();
    screen.findViewById(R.id.tv_access).performClick();

    String time = SettingUtil.getPrivacyProtocolNew();
    // The time is stored as wall-clock text in yyyy-MM-dd HH:mm:ss form; the assertion message
    // shows that text on failure.
    assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    long stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
    // The text is parsed in the default time zone, and a one-minute margin allows for the test's
    // own run time.
    assertTrue(time, Math.abs(stored - now) < 60_000);
    assertTrue(MainPrivacyManager.getInstance().isUserAgreedPrivacy());
    Intent next = shadowOf(screen).getNextStartedActivity();
    // The layout's listener started MainActivity from the screen.
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

    // Consent began building the React context; once awaited, it reports a loaded bundle.
    ReactContext context = TestApp.awaitContext();
    assertNotNull(context.getLoadedBundle());
    assertTrue(Unicorn.isInitialized());
    assertNotNull(XGPushConfig.getToken(app));
    SensorsFocusAPI focus = SensorsFocusAPI.shareInstance();
    assertSame(app, focus.getContext());
    // Agreeing again (or the next start's calls) changes nothing.
    MainPrivacyManager.getInstance().initReactContext();
    MainPrivacyManager.getInstance().initSDKs(app);
    assertSame(context, TestApp.awaitContext());
    assertSame(focus, SensorsFocusAPI.shareInstance());

    assertEquals(View.VISIBLE, layout.getVisibility());
    // The hide comes exactly 600 ms after the click: at 599 ms the layout is still visible, and
    // one more millisecond hides it.
    ShadowLooper.idleMainLooper(599, TimeUnit.MILLISECONDS);
    assertEquals(View.VISIBLE, layout.getVisibility());
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    assertEquals(View.GONE, layout.getVisibility());
  }

  @Test
  public void refuseFinishesEveryTrackedActivityAndStoresNothing() {
    // A second activity, created outside the prompt, must also finish; this shows refusal reaches
    // every tracked activity.
    Activity other = Robolectric.buildActivity(Activity.class).setup().get();
    screen.findViewById(R.id.tv_cancel).performClick();
    // Runs what the refusal posted to the main looper, including the hide.
    TestApp.idle();
    assertEquals(View.GONE, layout.getVisibility());
    assertTrue(screen.isFinishing());
    assertTrue(other.isFinishing());
    assertEquals("", SettingUtil.getPrivacyProtocolNew());
    assertFalse(MainPrivacyManager.getInstance().isUserAgreedPrivacy());
    // Refusal never begins creating the React context.
    assertFalse(TestApp.manager().hasStartedCreatingInitialContext());
    assertNull(shadowOf(screen).getNextStartedActivity());
  }

  @Test
  public void policySpanOpensThePolicyPage() {
    TextView tip = screen.findViewById(R.id.tv_content_tip);
    // LinkMovementMethod is what lets a ClickableSpan in a TextView respond to taps.
    assertTrue(tip.getMovementMethod() instanceof LinkMovementMethod);
    Spanned text = (Spanned) tip.getText();
    ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
    // Exactly one span: only the policy name in the tip is a link, and the text it covers must
    // equal that name.
    assertEquals(1, spans.length);
    assertEquals("隐私政策",
        text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    // Calling onClick directly does what a tap on the link does.
    spans[0].onClick(tip);

    Intent intent = shadowOf(screen).getNextStartedActivity();
    // The started intent is turned into a real MainWebViewActivity so its title and the URL its
    // WebView loaded can be checked.
    MainWebViewActivity page = Robolectric.buildActivity(MainWebViewActivity.class, intent).setup().get();
    View content = page.findViewById(android.R.id.content);
    assertEquals("隐私政策", first(content, TextView.class).getText().toString());
    assertEquals("https://www.school.example/wap/agree/newprivacy",
        shadowOf(first(content, WebView.class)).getLastLoadedUrl());
  }

  /**
   * Depth-first search in pre-order: it returns the view itself if it matches, otherwise the first
   * match among the children in index order, or null when nothing matches.
   */
  private static <T extends View> T first(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = first(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
