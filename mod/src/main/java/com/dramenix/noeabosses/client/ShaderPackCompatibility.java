/*
 * Looks up the optional shader-pack API by reflection once, when the class loads, trying two
 * package prefixes. It then answers whether a shader pack is in use and whether a shadow pass is
 * rendering. A missing API or any reflective failure gives false.
 */
package com.dramenix.noeabosses.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

/** Reflective bridge to the optional Iris shader-pack API. */
public final class ShaderPackCompatibility {
    static boolean active() {
        // The first failed query is logged once through the warned flag; later failures return
        // false silently.
        if (API == null) return false;
        try {
            return Boolean.TRUE.equals(API.enabled.invoke(API.instance));
        } catch (ReflectiveOperationException failure) {
            if (!warned) {
                warned = true;
                LogUtils.getLogger().warn("Noea could not query the optional shader-pack API", failure);
            }
            return false;
        }
    }

    public static boolean shadowPass() {
        // The shadow-pass method is optional, and its failures are never logged.
        if (API == null || API.shadow == null) return false;
        try {
            return Boolean.TRUE.equals(API.shadow.invoke(API.instance));
        } catch (ReflectiveOperationException failure) {
            return false;
        }
    }

    private static Api findApi() {
        // Prefixes are tried in order and the first that loads wins. A missing class moves on
        // silently, and other reflective errors are logged before moving on.
        for (String prefix : new String[]{"net.irisshaders.iris", "net.coderbot.iris"}) {
            try {
                Class<?> type = Class.forName(prefix + ".api.v0.IrisApi");
                Method shadow;
                try {
                    shadow = type.getMethod("isRenderingShadowPass");
                } catch (NoSuchMethodException absent) {
                    shadow = null;
                }
                return new Api(type.getMethod("getInstance").invoke(null),
                        type.getMethod("isShaderPackInUse"), shadow);
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException failure) {
                LogUtils.getLogger().warn("Noea could not initialise the optional shader-pack API", failure);
            }
        }
        return null;
    }

    private record Api(Object instance, Method enabled, Method shadow) { }

    /**
     * Set during class initialisation; null means no shader-pack API was found.
     */
    private static final Api API = findApi();
    private static boolean warned;

    private ShaderPackCompatibility() {
    }
}
