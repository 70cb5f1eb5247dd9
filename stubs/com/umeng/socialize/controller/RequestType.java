/*
 * Stand-in for the social sharing SDK's request type (the SDK is not to be had).
 */
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
