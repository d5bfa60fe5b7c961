/*
 * Stand-in for react-native-screens, an RN plug-in of the React Native host (whose JS engine and
 * bridge are native and cannot load on the JVM). The fragment that hosts one JS screen; here a
 * plain androidx Fragment, named by the app to exclude screens from auto tracking.
 */
package com.swmansion.rnscreens;

import androidx.fragment.app.Fragment;

public class ScreenFragment extends Fragment {
}
