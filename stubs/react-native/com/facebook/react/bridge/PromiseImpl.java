/*
 * Stand-in for React Native (react-android): its JS engine and bridge are native and cannot load
 * on the JVM, so there is no JS promise behind this one. It keeps how it was settled (value, or
 * code, message and throwable) for the JS side to read; only the first settle counts, as in RN.
 */
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromiseImpl implements Promise {

    private static final String ERROR_DEFAULT_CODE = "EUNSPECIFIED";

    private final CountDownLatch mSettled = new CountDownLatch(1);
    private boolean mResolved;
    private Object mValue;
    private String mCode;
    private String mMessage;
    private Throwable mThrowable;

    @Override
    public void resolve(Object value) {
        settle(true, value, null, null, null);
    }

    @Override
    public void reject(String code, String message) {
        settle(false, null, code, message, null);
    }

    @Override
    public void reject(Throwable throwable) {
        settle(false, null, ERROR_DEFAULT_CODE, throwable.getMessage(), throwable);
    }

    private synchronized void settle(boolean resolved, Object value, String code, String message, Throwable throwable) {
        if (mSettled.getCount() == 0) {
            return;
        }
        mResolved = resolved;
        mValue = value;
        mCode = code;
        mMessage = message;
        mThrowable = throwable;
        mSettled.countDown();
    }

    /** Waits until the promise is settled; false if the time ran out first. */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return mSettled.await(timeout, unit);
    }

    public boolean isSettled() {
        return mSettled.getCount() == 0;
    }

    public synchronized boolean isResolved() {
        return isSettled() && mResolved;
    }

    public synchronized boolean isRejected() {
        return isSettled() && !mResolved;
    }

    public synchronized Object getValue() {
        return mValue;
    }

    public synchronized String getCode() {
        return mCode;
    }

    public synchronized String getMessage() {
        return mMessage;
    }

    public synchronized Throwable getThrowable() {
        return mThrowable;
    }
}
