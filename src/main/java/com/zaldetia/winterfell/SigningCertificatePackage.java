/*
 * Registers SigningCertificateModule with React Native: each call creates one module instance for
 * the given application context and contributes no view managers.
 */
package com.zaldetia.winterfell;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SigningCertificatePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fixed-size list holding the single module.
        return Arrays.<NativeModule>asList(new SigningCertificateModule(reactContext));
    }


    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
