/*
 * Stand-in for react-native-screens, an RN plug-in of the React Native host (whose JS engine and
 * bridge are native and cannot load on the JVM). The fragment of a screen in a stack; here a
 * plain ScreenFragment, named by the app to exclude screens from auto tracking.
 */
package com.swmansion.rnscreens;

public class ScreenStackFragment extends ScreenFragment {
}
