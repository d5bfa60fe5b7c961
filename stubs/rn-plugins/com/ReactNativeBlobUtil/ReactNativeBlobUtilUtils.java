/*
 * Stand-in for react-native-blob-util, an RN plug-in of the React Native host (whose JS engine and
 * bridge are native and cannot load on the JVM). The app sets the trust manager that the
 * plug-in's HTTP client would use; the field keeps it.
 */
package com.ReactNativeBlobUtil;

import javax.net.ssl.X509TrustManager;

public class ReactNativeBlobUtilUtils {

    public static X509TrustManager sharedTrustManager;
}
