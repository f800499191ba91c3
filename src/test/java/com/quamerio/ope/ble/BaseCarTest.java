/*
 * Feeds hand-built frames to BaseCar's parse methods and checks the texts and flags they leave
 * behind. Within a test, state carries over from one call to the next: getDeviceInfo and
 * getElectric set values that later getMileage calls use.
 */
package com.quamerio.ope.ble;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The frame rules the Bluetooth screens rest on (F2–F5).
 */
public class BaseCarTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh car.
     */
    private final BaseCar car = new BaseCar();

    // code, then three 4-byte counters lowest byte first
    private static byte[] counters(int code, long a, long b, long c) {
        byte[] frame = new byte[13];
        frame[0] = (byte) code;
        long[] values = {a, b, c};
        for (int i = 0; i < 12; i++) {
            // Byte i+1 holds byte i%4 of counter i/4. For example, 1000 is 0x3E8, so frame[1..4]
            // becomes E8 03 00 00.
            frame[i + 1] = (byte) (values[i / 4] >> (8 * (i % 4)));
        }
        return frame;
    }

    @Test
    public void guardStatus() {
        assertEquals("解锁状态", car.getGuardStatus(new byte[]{3, 0}));
        assertFalse(car.isGuarded);
        assertEquals("ATCmd", car.getGuardStatus(new byte[]{3, 3}));
        assertTrue(car.isGuarded);
        // After an unlocked frame, an unknown value reports a data error and isGuarded is true
        // again.
        car.getGuardStatus(new byte[]{3, 0});
        assertEquals("数据错误", car.getGuardStatus(new byte[]{3, 9}));
        assertTrue(car.isGuarded);
    }

    @Test
    public void mileageFromDeviceInfoAndCharge() {
        // one-key mode, gears 1:1, 4 pole pairs, 14 inch wheel: 6.312e-5 km per pulse
        car.getDeviceInfo(new byte[]{4, 0, 1, 1, 1, 4, 14, 20, 1});
        car.getElectric(counters(6, 1000, 800, 0));
        car.getMileage(counters(7, 100000, 50000, 20000));
        assertEquals("3公里", car.strRemainderMileage);
        // 100000 pulses × 6.312e-5 km = 6.312 km, shown as "6.31"; reading it again gives the same
        // total.
        assertTrue(car.getMileage(counters(7, 100000, 50000, 20000)).contains("总里程:6.31公里"));
        // below half charge the remaining mileage is estimated from the charge: 0.4 × 126 − 31.5
        car.getElectric(counters(6, 1000, 400, 0));
        car.getMileage(counters(7, 100000, 50000, 20000));
        assertEquals("19公里", car.strRemainderMileage);
        // generic mode takes the tyre ratio out, once however often it is read
        car.getDeviceInfo(new byte[]{4, 0, 0, 1, 1, 4, 14, 20, 1});
        car.getMileage(counters(7, 100000, 0, 0));
        assertTrue(car.getMileage(counters(7, 100000, 0, 0)).contains("总里程:4.65公里"));
    }

    @Test
    public void chargePercentage() {
        // 37 of 80 is 46.25 %, shown as "46%" and not low.
        car.getElectric(counters(6, 80, 37, 0));
        assertEquals("46%", car.electricityPercent);
        assertFalse(car.isLowEnergy);
        // With a zero first counter the text is "0.5%" and the low-charge flag is set.
        car.getElectric(counters(6, 0, 37, 0));
        assertEquals("0.5%", car.electricityPercent);
        assertTrue(car.isLowEnergy);
    }

    @Test
    public void faultBits() {
        // 0x21 has bits 0 and 5 set; their two fault texts are joined by a newline, and the car is
        // then not healthy.
        car.getErrorStatus(new byte[]{5, 0x21});
        assertEquals("电机缺相\n转把故障", car.mErrorStatus);
        assertFalse(car.isHealthy);
        // Bits 1 and 2 add no fault text.
        car.getErrorStatus(new byte[]{5, 0x06});
        assertEquals("", car.mErrorStatus);
        car.getErrorStatus(new byte[]{5, 0});
        assertEquals("", car.mErrorStatus);
        assertTrue(car.isHealthy);
    }

    @Test
    public void version() {
        // Bytes 1 and 2 form the PCB version "1.2", and bytes 3 to 5 the code "3.4.5".
        assertTrue(car.getVersion(new byte[]{0x0E, 1, 2, 3, 4, 5}).contains("PCB版本号：1.2"));
        assertEquals("3.4.5", car.code);
    }
}
