/*
 * Keeps the Application in a static field so static code can reach a Context and package name;
 * both getters return null until setApplication has run.
 */
package com.brirenex.yoga;

import android.app.Application;
import android.content.Context;

public class CacheConfig {
    private static Application application;

    public static void setApplication(Application a) {
        application = a;
    }

    public static String getPackageName() {
        Context c = getContext();
        if (c != null) {
            return c.getPackageName();
        }
        return null;
    }

    public static Context getContext() {
        return application;
    }

}
