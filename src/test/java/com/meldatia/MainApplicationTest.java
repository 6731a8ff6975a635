/*
 * Checks that MainApplication's host has a React instance and that its packages yield the three
 * modules under these bridge names.
 */
package com.meldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldatia.modules.CheckPermissionsModule;
import com.meldatia.modules.DeleteAccountDataModule;
import com.meldatia.modules.InitializeModule;

import org.junit.Test;

import java.util.List;

public class MainApplicationTest extends AppCase {

    @Test
    public void theReactHostCreatesTheThreeModules() {
        // hasInstance is true only after getReactInstanceManager has been called, which
        // MainApplication.onCreate does.
        assertTrue(app.getReactNativeHost().hasInstance());
        assertEquals(List.of("InitializeModule", "CheckPermissionsModule", "DeleteAccountDataModule"),
                List.of(module(InitializeModule.class).getName(), module(CheckPermissionsModule.class).getName(),
                        module(DeleteAccountDataModule.class).getName()));
    }
}
