package com.velrotor.example;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the uni-app host under Robolectric, and nothing more: it starts the app's hooks, accepts the
 * privacy prompt, starts the host activity and a page instance, creates modules and components by their
 * registered names, dispatches a page's calls the way the bridge does, and hands the activity's events and
 * permission answers to the page's modules and components. Everything the plug-ins hand to
 * the page (return values, callbacks, events) is recorded and, when printing, printed one line each.
 */
public class UniHost {

    /** An event that a component (ref set) or the instance (ref null, a global event) handed to the page. */
    public static class Event {
        public final String ref;
        public final String type;
        public final Map<String, Object> params;

        Event(String ref, String type, Map<String, Object> params) {
            this.ref = ref;
            this.type = type;
            this.params = params;
        }
    }

    /** The page's callback: records each result and prints it. */
    public class Callback implements UniJSCallback {
        private final String mName;
        private final List<Object> mResults = new ArrayList<>();

        Callback(String name) {
            mName = name;
        }

        @Override
        public void invoke(Object data) {
            mResults.add(data);
            print("[callback] " + mName + " -> " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        public List<Object> all() {
            return mResults;
        }

        public Object last() {
            return mResults.isEmpty() ? null : mResults.get(mResults.size() - 1);
        }

        public JSONObject lastJson() {
            return (JSONObject) JSON.toJSON(last());
        }
    }

    /** The app's assets/dcloud_uniplugins.json, read where the app packs it from. */
    private static final String PLUGINS_JSON = "src/main/assets/dcloud_uniplugins.json";

    private final ActivityController<PandoraEntryActivity> mController;
    private final Activity mActivity;
    private final UniSDKInstance mInstance;
    private final Map<String, UniModule> mModules = new HashMap<>();
    private final Map<String, UniComponent<?>> mComponents = new HashMap<>();
    private final List<Event> mEvents = new ArrayList<>();
    private boolean mPrinting;

    private UniHost(ActivityController<PandoraEntryActivity> controller) {
        mController = controller;
        mActivity = controller.get();
        mInstance = new UniSDKInstance(mActivity);
        mInstance.setEventReceiver((ref, type, params) -> {
            mEvents.add(new Event(ref, type, params));
            print((ref == null ? "[global] " : "[event] " + ref + ".") + type + " " + JSON.toJSONString(params));
        });
        mActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == mActivity) {
                    mModules.values().forEach(UniModule::onActivityResume);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == mActivity) {
                    mModules.values().forEach(UniModule::onActivityPause);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == mActivity) {
                    mModules.values().forEach(UniModule::onActivityDestroy);
                    mComponents.values().forEach(UniComponent::onActivityDestroy);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /** As the app starts: each plug-in's hooksClass from dcloud_uniplugins.json, the privacy prompt, the activity. */
    public static UniHost start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        JSONArray plugins = JSON.parseObject(new String(Files.readAllBytes(Paths.get(PLUGINS_JSON)),
                StandardCharsets.UTF_8)).getJSONArray("nativePlugins");
        for (int i = 0; i < plugins.size(); i++) {
            UniAppHookProxy proxy = (UniAppHookProxy) Class.forName(plugins.getJSONObject(i).getString("hooksClass"))
                    .getDeclaredConstructor().newInstance();
            proxy.onCreate(application);
        }
        PandoraEntryActivity.acceptPrivacyPrompt(application);
        return new UniHost(Robolectric.buildActivity(PandoraEntryActivity.class).setup());
    }

    /** The user answers the permission dialog just shown: grants or denies all it asked; the page's modules get the answer. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(mActivity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        for (UniModule module : mModules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** The user leaves the page (a settings page, another app) and comes back. */
    public void leaveAndComeBack() {
        mController.pause();
        mController.resume();
    }

    /** The page's activity ends. */
    public void closePage() {
        mController.pause().stop().destroy();
    }

    public UniHost printing() {
        mPrinting = true;
        return this;
    }

    public Activity activity() {
        return mActivity;
    }

    public UniSDKInstance instance() {
        return mInstance;
    }

    public List<Event> events() {
        return mEvents;
    }

    public Callback callback(String name) {
        return new Callback(name);
    }

    /** The module registered under name, made once per page as the host does. */
    @SuppressWarnings("unchecked")
    public <T extends UniModule> T module(String name) throws Exception {
        UniModule module = mModules.get(name);
        if (module == null) {
            Class<? extends UniModule> moduleClass = UniSDKEngine.getUniModule(name);
            if (moduleClass == null) {
                throw new IllegalArgumentException("no module " + name);
            }
            module = moduleClass.getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = mInstance;
            mModules.put(name, module);
        }
        return (T) module;
    }

    /** The component of the page with this ref; the first use creates it, its view, and puts it on the page. */
    @SuppressWarnings("unchecked")
    public <T extends UniComponent<?>> T component(String type, String ref) throws Exception {
        UniComponent<?> component = mComponents.get(ref);
        if (component == null) {
            Class<? extends UniComponent> componentClass = UniSDKEngine.getUniComponent(type);
            if (componentClass == null) {
                throw new IllegalArgumentException("no component " + type);
            }
            component = componentClass.getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                    .newInstance(mInstance, new AbsVContainer(), new AbsComponentData(ref));
            component.createViewImpl();
            View view = component.getHostView();
            ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(view);
            mComponents.put(ref, component);
        }
        return (T) component;
    }

    /**
     * The bridge: calls the @UniJSMethod named method on a module (by name) or a component (by ref), the JSON
     * arguments converted to the parameter types in order; each UniJSCallback parameter gets a printing callback.
     */
    public Object call(Object target, String method, JSONArray args) throws Exception {
        String name = target instanceof UniModule ? nameOf((UniModule) target) : ((UniComponent<?>) target).getRef();
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Type[] types = m.getGenericParameterTypes();
            Class<?>[] classes = m.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (classes[i] == UniJSCallback.class) {
                    values[i] = callback(name + "." + method);
                } else {
                    Object arg = args != null && next < args.size() ? args.get(next) : null;
                    next++;
                    values[i] = arg == null
                            ? (classes[i].isPrimitive() ? Array.get(Array.newInstance(classes[i], 1), 0) : null)
                            : JSON.parseObject(JSON.toJSONString(arg), types[i]);
                }
            }
            Object result = m.invoke(target, values);
            if (m.getReturnType() != void.class) {
                print("[return] " + name + "." + method + " -> " + JSON.toJSONString(result));
            }
            return result;
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    private String nameOf(UniModule module) {
        for (Map.Entry<String, UniModule> entry : mModules.entrySet()) {
            if (entry.getValue() == module) {
                return entry.getKey();
            }
        }
        return module.getClass().getSimpleName();
    }

    private void print(String line) {
        if (mPrinting) {
            System.out.println(line.length() > 400 ? line.substring(0, 400) + "...(" + line.length() + " chars)" : line);
        }
    }
}
