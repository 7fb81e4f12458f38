// Stand-in for the Baidu SDK (see README).
package com.baidu.mapapi.map;

public class MapPoi {
}
