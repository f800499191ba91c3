// Stand-in for the AMap map SDK's CameraUpdate: the point the placeholder map is to centre on, if any.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
