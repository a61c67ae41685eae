// Stand-in for the uni-app host (io.dcloud): the registry of plug-in modules and components
// that the host dispatches a page's calls by.
package io.dcloud.feature.uniapp;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;
import java.util.Map;

public class UniSDKEngine {
    private static final Map<String, Class<? extends UniModule>> sModules = new HashMap<>();
    private static final Map<String, Class<? extends UniComponent>> sComponents = new HashMap<>();

    public static boolean registerUniModule(String moduleName, Class<? extends UniModule> moduleClass) {
        sModules.put(moduleName, moduleClass);
        return true;
    }

    public static boolean registerUniComponent(String type, Class<? extends UniComponent> componentClass) {
        sComponents.put(type, componentClass);
        return true;
    }

    public static Class<? extends UniModule> getUniModule(String moduleName) {
        return sModules.get(moduleName);
    }

    public static Class<? extends UniComponent> getUniComponent(String type) {
        return sComponents.get(type);
    }
}
