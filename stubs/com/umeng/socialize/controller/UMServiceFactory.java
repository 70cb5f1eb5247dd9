/*
 * Stand-in for the social sharing SDK's service factory: one plain UMSocialService per
 * descriptor.
 */
package com.umeng.socialize.controller;

import java.util.HashMap;

public class UMServiceFactory {

	private static final HashMap<String, UMSocialService> services = new HashMap<String, UMSocialService>();

	public static synchronized UMSocialService getUMSocialService(String descriptor, RequestType type) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			services.put(descriptor, service);
		}
		return service;
	}
}
