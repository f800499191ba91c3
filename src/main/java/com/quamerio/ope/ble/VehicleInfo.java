package com.quamerio.ope.ble;

import android.content.Context;

/**
 * BaseCar for VehicleBlueActivity, which reads the firmware version as mVersion (BaseCar's code).
 */
public class VehicleInfo extends BaseCar {
    public String mVersion = "";

    public VehicleInfo(Context context) {
    }

    @Override
    public String getVersion(byte[] data) {
        String str = super.getVersion(data);
        mVersion = code;
        return str;
    }
}
