/*
 * A boot broadcast starts BluetoothService only when a device type has been set and the service is
 * not already running. Before setDeviceType, and while the service runs, nothing is started.
 */
package com.meldatia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meldatia.AppCase;
import com.meldatia.services.BluetoothService;
import com.meldatia.utils.GeneralUtils;

import org.junit.Test;

public class RestartBroadcastReceiverTest extends AppCase {

    private Intent bootCompleted() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Returns null when the boot broadcast started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootRestartsTheBeaconWatchOfABluetoothDeviceOnce() {
        assertNull(bootCompleted());
        GeneralUtils.setDeviceType(app);
        assertEquals(BluetoothService.class.getName(), bootCompleted().getComponent().getClassName());
        running(BluetoothService.class);
        assertNull(bootCompleted());
    }
}
