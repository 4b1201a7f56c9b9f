// Stand-in for React Native's ReactNativeHost: it lists the packages whose native modules ReactActivity creates.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * The application argument is dropped here, while React Native's host keeps it.
 */
public abstract class ReactNativeHost {
    protected ReactNativeHost(Application application) {
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
