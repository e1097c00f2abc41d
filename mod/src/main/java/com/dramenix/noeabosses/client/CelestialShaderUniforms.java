/*
 * Registers per-frame shader uniforms with Iris through reflection, so no Iris class is referenced
 * at compile time. Each uniform is a supplier that reads CelestialLighting.current() or
 * PlanetSkyEffects whenever it is evaluated. After the uniforms, the pack's sun path rotation goes
 * to CelestialLighting.shaderPath. A reflective failure stops registration at the step that failed
 * and is logged once.
 */
package com.dramenix.noeabosses.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CelestialShaderUniforms {

    public static void register(Object holder, Object directives) {
        try {
            Class<?> frequency = Class.forName("net.irisshaders.iris.gl.uniform.UniformUpdateFrequency");
            // The raw Enum cast is needed because the enum class is only known at runtime.
            Object frame = Enum.valueOf((Class<Enum>) frequency, "PER_FRAME");
            Class<?> type = Class.forName("net.irisshaders.iris.gl.uniform.UniformHolder");
            Method scalar = type.getMethod("uniform1f", frequency, String.class, DoubleSupplier.class);
            Method vector = type.getMethod("uniform3f", frequency, String.class, Supplier.class);
            scalar.invoke(holder, frame, "noeaCelestialActive", (DoubleSupplier) () -> CelestialLighting.current().active() ? 1.0 : 0.0);
            // Reports 1 only when the player is in space and celestial lighting is active.
            scalar.invoke(holder, frame, "noeaSpace", (DoubleSupplier) () -> CelestialLighting.inSpace() && CelestialLighting.current().active() ? 1.0 : 0.0);
            scalar.invoke(holder, frame, "noeaEclipse", (DoubleSupplier) () -> CelestialLighting.current().eclipse());
            vector.invoke(holder, frame, "noeaDirectLight", (Supplier<Vector3f>) () -> CelestialLighting.current().direct());
            vector.invoke(holder, frame, "noeaAmbientLight", (Supplier<Vector3f>) () -> CelestialLighting.current().ambient());
            vector.invoke(holder, frame, "noeaSunDirection", (Supplier<Vector3f>) () -> {
                Vec3 d = CelestialLighting.current().sun();
                return new Vector3f((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_);
            });
            vector.invoke(holder, frame, "noeaAtmosphereColor", (Supplier<Vector3f>) () -> {
                int rgb = PlanetSkyEffects.atmosphereColor();
                Vector3f tint = new Vector3f(((rgb >> 16) & 0xFF) / 255.0f, ((rgb >> 8) & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f);
                // Unpacks 0xRRGGBB and divides by its luminance, with the divisor floored at 0.08.
                // Pure red 0xFF0000 has luminance 0.2126 and becomes (4.70, 0, 0); black divides
                // by 0.08 and stays zero.
                return tint.div(Math.max(0.08f, tint.dot(new Vector3f(0.2126f, 0.7152f, 0.0722f))));
            });
            // The result is unboxed through Number, so any numeric return type works.
            CelestialLighting.shaderPath(((Number) directives.getClass().getMethod("getSunPathRotation").invoke(directives)).floatValue());
        } catch (ReflectiveOperationException failure) {
            if (!warned) {
                warned = true;
                LogUtils.getLogger().warn("Noea celestial lighting uniforms could not be registered", failure);
            }
        }
    }

    /**
     * Set on the first failure so that later failures are not logged again.
     */
    private static boolean warned;

    private CelestialShaderUniforms() {
    }
}
