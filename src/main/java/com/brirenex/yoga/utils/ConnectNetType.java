package com.brirenex.yoga.utils;

/**
 * The kind of network the device is on, as Utils.getAPNType tells it.
 */
public enum ConnectNetType {
	NONE, WIFI, CMWAP, CMNET
}
