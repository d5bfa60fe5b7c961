/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served by any Maven registry): checks
 * and requests runtime permissions for a fragment through a headless child fragment
 * (RxPermissionsFragment), and answers with one combined Permission.
 */
package com.tbruyelle.rxpermissions2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Unlike the library, only requestEachCombined is offered here, not request, requestEach or
 * isGranted.
 */
public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final Fragment fragment;

    public RxPermissions(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * On subscription (on the main thread) asks for the permissions not yet granted, and emits one
     * Permission: granted when all are, else whether any denied one may be asked again.
     */
    public Observable<Permission> requestEachCombined(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(final ObservableEmitter<Permission> emitter) {
                getHeadlessFragment().request(permissions, new RxPermissionsFragment.Callback() {
                    @Override
                    public void onResult(Permission permission) {
                        emitter.onNext(permission);
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    private RxPermissionsFragment getHeadlessFragment() {
        FragmentManager manager = fragment.getChildFragmentManager();
        RxPermissionsFragment headless = (RxPermissionsFragment) manager.findFragmentByTag(TAG);
        if (headless == null) {
            headless = new RxPermissionsFragment();
            manager.beginTransaction().add(headless, TAG).commitNow();
        }
        return headless;
    }
}
