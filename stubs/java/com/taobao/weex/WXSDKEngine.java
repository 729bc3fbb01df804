// Stand-in for the uni-app/weex host (not served by any registry here): a plain stand-in for the
// plug-in's host. registerModule keeps name -> class in a static map that a host example reads
// (getModuleClass) and newModule builds a module bound to an instance.
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class WXSDKEngine {
    /** A module the host tells, through destroy(), when its page goes away. */
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }

    private static final Map<String, Class<? extends WXModule>> MODULES = new LinkedHashMap<>();

    public static boolean registerModule(String name, Class<? extends WXModule> moduleClass) {
        if (name == null || moduleClass == null) {
            return false;
        }
        synchronized (MODULES) {
            MODULES.put(name, moduleClass);
        }
        return true;
    }

    // ---- for a host example, runs and tests ----

    public static Class<? extends WXModule> getModuleClass(String name) {
        synchronized (MODULES) {
            return MODULES.get(name);
        }
    }

    /** A new instance of the module registered under name, bound to instance; null if none. */
    public static WXModule newModule(String name, WXSDKInstance instance) throws ReflectiveOperationException {
        Class<? extends WXModule> c = getModuleClass(name);
        if (c == null) {
            return null;
        }
        WXModule module = c.getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = instance;
        return module;
    }
}
