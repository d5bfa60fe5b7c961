/*
 * Bridges a React Native view named "UnicornView" to a customer-service chat fragment from the
 * Unicorn SDK. JavaScript first sends the "create" command with the native view id. createFragment
 * then records that id, starts a per-frame manual layout of the container, configures SDK options
 * and listeners, and places the fragment into the container through the activity's fragment
 * manager. Later commands request or end a staff session or send text, and SDK callbacks become
 * bubbling React Native events aimed at the recorded view id. Width and height style props are
 * stored on the manager, and the frame callback reads them every frame.
 */
package com.valvario.school.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactPropGroup;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.orhanobut.logger.Logger;
import com.valvario.school.upgrade.utils.LogHelper;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.OnMessageItemClickListener;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.EventProcessFactory;
import com.qiyukf.unicorn.api.event.EventService;
import com.qiyukf.unicorn.api.event.RequestStaffCallback;
import com.qiyukf.unicorn.api.event.SDKEvents;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.ConnectionStaffResultEntry;
import com.qiyukf.unicorn.api.event.entry.RequestStaffEntry;
import com.qiyukf.unicorn.api.msg.MessageService;
import com.qiyukf.unicorn.api.msg.UnicornMessageBuilder;
import com.qiyukf.unicorn.ui.fragment.ServiceMessageFragment;

import java.util.Map;

/**
 * View Manager for the Unicorn (Qiyu) customer service component
 *
 */
public class UnicornViewManager extends ViewGroupManager<FrameLayout> {

    /**
     * Set by setStyle and read every frame by manuallyLayoutChildren; they live on the manager,
     * not on a view, so every container this manager lays out uses the last values received.
     */
    private int propWidth;
    private int propHeight;

    /**
     * Used to reach the JavaScript event emitter and the current activity.
     */
    private final ReactApplicationContext mReactContext;

    private static final String NAME = "UnicornView";

    /**
     * Each event name is registered in getExportedCustomBubblingEventTypeConstants with itself as
     * the bubbled registration name, so JavaScript listens under exactly this prop name.
     */
    private static final String NAME_ON_LINK_CLICK = "onLinkClick";

    private static final String NAME_ON_REQUEST_STAFF_SUCCESS = "onRequestStaffSuccess";

    private static final String NAME_ON_REQUEST_STAFF_FAILED = "onRequestStaffFailed";

    private static final String NAME_ON_FINISH_STAFF_SUCCESS = "onFinishStaffSuccess";

    private static final String NAME_ON_FINISH_STAFF_FAILED = "onFinishStaffFailed";

    private static final String NAME_ON_CONNECT_START = "onConnectStart";

    private static final String NAME_ON_CONNECT_SUCCESS = "onConnectSuccess";

    private static final String NAME_ON_CONNECT_FAILED = "onConnectFailed";

    private static final String TAG = "UnicornViewManager";

    /**
     * Command ids exported through getCommandsMap; receiveCommand parses the string id it receives
     * back into one of these numbers.
     */
    private final int COMMAND_CREATE = 1;

    private final int COMMAND_REQUEST_STAFF = 2;

    private final int COMMAND_FINISH_STAFF = 3;

    private final int COMMAND_SEND_MESSAGE = 4;

    /**
     * Target for bubbleReactNativeEvent: null until the first create, then the id from the latest
     * create, so staff and connection events follow the most recently created view.
     */
    private Integer mReactNativeViewId = null;

    public UnicornViewManager(ReactApplicationContext context) {
        mReactContext = context;
    }

    /**
     * @return the name of this view manager. This will be the name used to reference this view
     * manager from JavaScript in createReactNativeComponentClass.
     */
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        // Each view is a UnicornContainer, and createFragment and setupLayout cast it back to that
        // type.
        return new UnicornContainer(reactContext);
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // A command sent by name arrives as its number in string form, e.g. "sendMessage" arrives
        // as "4", which receiveCommand parses.
        return MapBuilder.of(
                "create", COMMAND_CREATE,
                "requestStaff", COMMAND_REQUEST_STAFF,
                "finishStaff", COMMAND_FINISH_STAFF,
                "sendMessage", COMMAND_SEND_MESSAGE
        );
    }

    @Override
    public void receiveCommand(FrameLayout root, String commandId, ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        // An id outside 1 to 4 matches no case and does nothing.
        switch (Integer.parseInt(commandId)) {

            case COMMAND_CREATE:
                // Without an argument the id stays 0, and createFragment then looks up and targets
                // id 0.
                int reactNativeViewId = 0;
                if (args != null && args.size() > 0) {
                    reactNativeViewId = args.getInt(0);
                }
                createFragment(root, reactNativeViewId);
                break;

            case COMMAND_REQUEST_STAFF:
                EventService.requestStaff(true, new RequestStaffCallback() {

                    @Override
                    public void onSuccess() {
                        Logger.t(TAG).v("requestStaff: success");
                        bubbleReactNativeEvent(NAME_ON_REQUEST_STAFF_SUCCESS);
                    }

                    @Override
                    public void onFailed(int code) {
                        Logger.t(TAG).v("requestStaff: failed");
                        bubbleReactNativeEvent(NAME_ON_REQUEST_STAFF_FAILED);
                    }
                });
                break;

            case COMMAND_FINISH_STAFF:
                // Ends the current session: closing is tried first, and leaving the queue is tried
                // only when closing returns false, so success means that one of the two calls
                // worked.
                String sessionId = UnicornMessageBuilder.getSessionId();
                boolean success = EventService.closeSession(sessionId, "您退出了咨询");
                if (!success) {
                    success = EventService.quitQueue(sessionId);
                }
                Logger.t(TAG).v("finishStaff: success = %s", success);
                if (success) {
                    bubbleReactNativeEvent(NAME_ON_FINISH_STAFF_SUCCESS);
                } else {
                    bubbleReactNativeEvent(NAME_ON_FINISH_STAFF_FAILED);
                }
                break;

            case COMMAND_SEND_MESSAGE:
                // Only a non-empty first argument is sent; a null, missing or empty text sends
                // nothing and raises no event.
                if (args != null && args.size() > 0) {
                    String message = args.getString(0);
                    if (!TextUtils.isEmpty(message)) {
                        // Same robot id as the ConsultSource built in createFragment; the message
                        // builder takes it as a string.
                        long sdkRobotId = 5344402L;
                        MessageService.sendMessage(UnicornMessageBuilder.buildTextMessage(String.valueOf(sdkRobotId), message));
                    }
                }
                break;

        }
    }

    /**
     * Index follows the order of names, so 0 is width and 1 is height; a removed or reset prop
     * arrives as null and sets 0.
     */
    @ReactPropGroup(names = {"width", "height"}, customType = "Style")
    public void setStyle(FrameLayout view, int index, Integer value) {
        // The new size takes effect on the next frame, when manuallyLayoutChildren reads these
        // fields.
        if (index == 0) propWidth = value == null ? 0 : value;
        if (index == 1) propHeight = value == null ? 0 : value;
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Registers all eight event names with a bubbled phase only.
        MapBuilder.Builder builder = MapBuilder.builder();
        builder.put(NAME_ON_LINK_CLICK,
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", NAME_ON_LINK_CLICK)));
        builder.put(NAME_ON_REQUEST_STAFF_SUCCESS,
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", NAME_ON_REQUEST_STAFF_SUCCESS)));
        builder.put(NAME_ON_REQUEST_STAFF_FAILED,
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", NAME_ON_REQUEST_STAFF_FAILED)));
        builder.put(NAME_ON_FINISH_STAFF_SUCCESS,
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", NAME_ON_FINISH_STAFF_SUCCESS)));
        builder.put(NAME_ON_FINISH_STAFF_FAILED,
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", NAME_ON_FINISH_STAFF_FAILED)));
        builder.put(NAME_ON_CONNECT_START,
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", NAME_ON_CONNECT_START)));
        builder.put(NAME_ON_CONNECT_SUCCESS,
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", NAME_ON_CONNECT_SUCCESS)));
        builder.put(NAME_ON_CONNECT_FAILED,
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", NAME_ON_CONNECT_FAILED)));
        return builder.build();
    }

    private void bubbleReactNativeEvent(String eventName) {
        // Drops the event when no create has run yet, since there is no view id to send it to;
        // sent events carry an empty map.
        if (mReactNativeViewId == null) {
            return;
        }
        WritableMap event = Arguments.createMap();
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(mReactNativeViewId, eventName, event);
    }

    public void createFragment(FrameLayout root, final int reactNativeViewId) {
        // Recorded first so that SDK callbacks firing later know which view to target.
        mReactNativeViewId = reactNativeViewId;
        // findViewById also matches root itself when its own id equals the argument, so this
        // returns the container the command was sent to.
        UnicornContainer container = root.findViewById(reactNativeViewId);
        // A repeated create replaces the container's pending frame callback through
        // setLayoutCallback rather than adding a second loop.
        setupLayout(container);

        // 设置初始化信息，可以不设置
        ConsultSource source = new ConsultSource("", "", "custom information string");
        // 机器人接待组ID
        long sdkRobotId = 5344402L;
        source.robotId = sdkRobotId;

        // 第二步：设置选项或者直接null
        YSFOptions options = new YSFOptions();

        // 自定义需要的UI
        UICustomization customization = new UICustomization();
        options.uiCustomization = customization;
        customization.hideAudio = true;
        // 隐藏机器人输入时的语音按钮
        customization.hideAudioWithRobot = true;

        // 第三步：设置相关监听，可以简单设置为null
        options.onMessageItemClickListener = new OnMessageItemClickListener() {
            @Override
            public void onURLClicked(Context context, String url) {
                LogHelper.trace("onMessageItemClickListener, action = " + url);
                WritableMap event = Arguments.createMap();
                event.putString("link", url);
                // Unlike bubbleReactNativeEvent, this uses the id captured by this create call
                // instead of the field, and sends the URL under the key "link".
                mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(reactNativeViewId, NAME_ON_LINK_CLICK, event);
            }
        };

        options.sdkEvents = new SDKEvents();
        options.sdkEvents.eventProcessFactory = new EventProcessFactory() {

            @Override
            public UnicornEventBase eventOf(final int eventType) {
                Logger.t(TAG).v("UnicornEventBase = " + eventType);
                // event type 0 carries the staff request, 1 the connection result
                if (eventType == 0 || eventType == 1) {

                    return new UnicornEventBase() {

                        @Override
                        public void onEvent(Object param, Context context, EventCallback callback) {
                            if (eventType == 0 && param instanceof RequestStaffEntry) {
                                bubbleReactNativeEvent(NAME_ON_CONNECT_START);
                            }

                            if (eventType == 1 && param instanceof ConnectionStaffResultEntry) {
                                ConnectionStaffResultEntry entry = (ConnectionStaffResultEntry) param;
                                // Success needs both checks; e.g. code 200 with connect result 1
                                // bubbles onConnectFailed.
                                boolean success = entry.getCode() == 200 && entry.getConnectResult() == 0;
                                if (success) {
                                    bubbleReactNativeEvent(NAME_ON_CONNECT_SUCCESS);
                                } else {
                                    bubbleReactNativeEvent(NAME_ON_CONNECT_FAILED);
                                }
                            }

                            // The callback is acknowledged with the same param after any event is
                            // bubbled, so the SDK continues its own handling.
                            if (callback != null) {
                                callback.onProcessEventSuccess(param);
                            }
                        }

                    };
                }
                // Event types other than 0 and 1 get no custom handler.
                return null;
            }

        };

        // Options are handed to the SDK before the fragment is built.
        Unicorn.updateOptions(options);
        ServiceMessageFragment fragment = Unicorn.newServiceFragment("", source, null);
        FragmentActivity activity = (FragmentActivity) mReactContext.getCurrentActivity();
        if (activity != null) {
            // replace puts the fragment into the container by view id, tagged with that id as
            // text; commit schedules the transaction instead of running it at once. Without a
            // current activity nothing is added, and the container keeps no fragment to remove on
            // detach.
            activity.getSupportFragmentManager().beginTransaction().replace(reactNativeViewId, fragment, String.valueOf(reactNativeViewId)).commit();

            container.setQiyuFragment(fragment);
        }

    }

    /**
     * view must be a UnicornContainer, as the cast below requires.
     */
    public void setupLayout(View view) {
        // The callback reposts itself every frame until the container cancels it: on detach, or
        // when a later create sets up a new one.
        Choreographer.FrameCallback layoutCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // Measures and lays out the container at the prop size, then fires global-layout
                // listeners so that observers of the tree see the new size, then reposts itself
                // for the next frame.
                manuallyLayoutChildren(view);
                view.getViewTreeObserver().dispatchOnGlobalLayout();
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
        ((UnicornContainer) view).setLayoutCallback(layoutCallback);
        // Registering before posting means a later setLayoutCallback or detach can remove this
        // same instance, which is the one that keeps reposting.
        Choreographer.getInstance().postFrameCallback(layoutCallback);
    }

    public void manuallyLayoutChildren(View view) {
        // propWidth and propHeight coming from react-native props
        int width = propWidth;
        int height = propHeight;
        // EXACTLY specs force the container to the prop size whatever its children ask for; e.g.
        // width 300 with height unset lays it out as 300 by 0 at the parent's top-left.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );
        view.layout(0, 0, width, height);
    }

}
