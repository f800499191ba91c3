/*
 * Drives the firmware upgrade from start to finish against a simulated vehicle, through a real
 * bound BlueService. A signed-in user opens a bike's info screen and picks an upgrade source. The
 * upgrade screen then connects, downloads a firmware file and sends it to the vehicle. chooser
 * walks to the source chooser, and upgrade checks the version text, starts the transfer and
 * confirms that the vehicle holds the bytes with full progress. The last test starts the upgrade
 * screen directly from a hand-built intent.
 */
package com.quamerio.ope.ble;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quamerio.ope.AppTest;
import com.quamerio.ope.R;
import com.quamerio.ope.main.BluetoothVersionActivity;
import com.quamerio.ope.main.CarInfoActivity;
import com.quamerio.ope.main.MainActivity;
import com.quamerio.ope.main.UpgradeBluetoothActivity;
import com.quamerio.ope.main.UpgradeVersionActivity;
import com.quamerio.ope.vehicle.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F7: CarInfoActivity's upgrade item → the source chooser → UpgradeVersionActivity → BlueService → the vehicle. */
public class UpgradeTest extends AppTest {
    private Vehicle vehicle;

    @Before
    public void vehicle() {
        // The simulated vehicle is created fresh for each test, and a test may change the versions
        // it reports before it advertises.
        vehicle = new Vehicle("A1:B2:C3:D4:E5:01");   // bike 1 (B1001), hardware HW02
        // The service is bound before any activity starts, so every screen that binds BlueService
        // reaches this instance and this vehicle.
        CarBleTest.bindable(BlueService.class, Robolectric.setupService(BlueService.class));
    }

    private UpgradeBluetoothActivity chooser() throws Exception {
        signIn("13800000004", "3");
        CarInfoActivity info = openVehicle(start(MainActivity.class), "B1001");
        // The upgrade entry is an options-menu item, so it is clicked through the activity's
        // shadow rather than through a view.
        shadowOf(info).clickMenuItem(R.id.menu_operation_update);
        // nextStarted gives the intent the info screen fired, so the chooser starts with the
        // extras the app itself put there.
        return start(UpgradeBluetoothActivity.class, nextStarted(info));
    }

    // connects, downloads the file, sends it to the vehicle: the vehicle holds it, the progress is full
    private void upgrade(Intent intent, String file) throws Exception {
        UpgradeVersionActivity screen = start(UpgradeVersionActivity.class, intent);
        // The vehicle advertises only after the screen is running, so the screen has to find it
        // while it is already up.
        vehicle.advertise();
        Button go = screen.findViewById(R.id.upgrade_version_start);
        // The start button turns enabled once the connection and download have finished, so
        // clicking before then would test nothing.
        waitUntil(go::isEnabled);
        String shown = text(screen, R.id.upgrade_version_message);
        // The message is checked only by prefix because the download line may run on. Passing
        // shown as the assertion message prints the actual text on failure.
        assertTrue(shown, shown.startsWith("当前固件版本：2.0.1\n硬件版本：HW02\n正在下载 " + file));
        go.performClick();
        // Both conditions are needed: the vehicle storing the firmware and the screen reporting
        // completion can happen at different moments.
        waitUntil(() -> vehicle.firmware != null && text(screen, R.id.upgrade_version_message).equals("升级完成：" + file));
        // ISO_8859_1 maps each byte to one char, so any firmware bytes decode without loss before
        // the hardware=file, prefix is checked.
        assertTrue(new String(vehicle.firmware, StandardCharsets.ISO_8859_1).startsWith("HW02=" + file + ","));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.upgrade_version_progress)).getProgress());
    }

    @Test
    public void localFile() throws Exception {
        UpgradeBluetoothActivity chooser = chooser();
        click(chooser, R.id.upgrade_bluetooth_local);
        BluetoothVersionActivity files = start(BluetoothVersionActivity.class, nextStarted(chooser));
        ListView list = files.findViewById(R.id.bluetooth_version_list);
        // The count includes a header and a footer, so two files give 4 rows, and position 1 is
        // the first file.
        waitUntil(() -> list.getCount() == 4);   // header, two files, footer
        assertEquals("V0200", text(list, 1, R.id.item_select_file_text));
        list.performItemClick(null, 1, 0);
        // Choosing a file finishes the list screen, and by then its progress dialog must be
        // closed.
        waitUntil(() -> files.isFinishing());
        assertFalse(dialog().isShowing());
        Intent intent = nextStarted(files);
        // Joining both extras into one string checks the hardware version and the local flag in a
        // single assert.
        assertEquals("HW02 true", intent.getStringExtra("HardVersion") + " " + intent.getBooleanExtra("Local", false));
        upgrade(intent, "V0200.bin");
    }

    @Test
    public void cloudNewest() throws Exception {
        UpgradeBluetoothActivity chooser = chooser();
        click(chooser, R.id.upgrade_bluetooth_online);
        upgrade(nextStarted(chooser), "V0201A.bin");
    }

    @Test
    public void noFileForTheHardware() throws Exception {
        // The vehicle now reports other versions, for which the server has no matching firmware.
        vehicle.version = new int[]{0, 3, 2, 0, 1};
        UpgradeVersionActivity screen = start(UpgradeVersionActivity.class,
                new Intent().putExtra("Bluetooth", "A1B2C3D4E501").putExtra("Local", false));
        vehicle.advertise();
        waitUntil(() -> text(screen, R.id.upgrade_version_message).endsWith("服务器没有该硬件的固件"));
        // With no file to send, the start button has to stay disabled.
        assertFalse(screen.findViewById(R.id.upgrade_version_start).isEnabled());
    }
}
