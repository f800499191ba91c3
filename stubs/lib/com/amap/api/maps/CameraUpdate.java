// Stand-in for the AMap map SDK's CameraUpdate: the placeholder map has no camera to move.
package com.amap.api.maps;

public class CameraUpdate {
}
