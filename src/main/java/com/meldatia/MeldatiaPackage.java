/*
 * Each call hands the bridge new instances of InitializeModule, CheckPermissionsModule and
 * DeleteAccountDataModule, in that order, all built on the ReactApplicationContext passed in.
 */
package com.meldatia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.meldatia.modules.CheckPermissionsModule;
import com.meldatia.modules.DeleteAccountDataModule;
import com.meldatia.modules.InitializeModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's three native modules with React Native; it has no view managers.
 */
public class MeldatiaPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so a caller can read items from it but cannot
        // add any or remove any.
        return Arrays.asList(
                new InitializeModule(reactContext),
                new CheckPermissionsModule(reactContext),
                new DeleteAccountDataModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
