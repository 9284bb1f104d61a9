/*
 * Stand-in for the map SDK's MapActivity (stubs/, not the SDK's code): a plain Activity.
 */
package com.amap.mapapi.map;

import android.app.Activity;

public class MapActivity extends Activity {
}
