// Stand-in for Forge's mixin loading: a java agent that starts the served Mixin library with the host's service, adds the configurations the mod jars name in MixinConfigs, and passes each class the application class loader defines through Mixin's transformer, reporting on stderr each mixin that fails and each handler that injects nothing.
package net.minecraftforge.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class MixinAgent implements ClassFileTransformer {
    private static final List<String> HOST_PACKAGES = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "org/objectweb/", "net/minecraftforge/fml/loading/mixin/");
    private static final Pattern MIXIN_NAME = Pattern.compile("\\.json:([\\w.$]+)");
    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    private static final Pattern HANDLER = Pattern.compile("^(handler|redirect|modify|localvar|constant|args)\\$");
    /** Each mixin that failed, or whose handler injected nothing, with why; in the order reported. */
    private static final Map<String, String> FAILURES = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The configurations added, as Mixin holds them (its own queue empties once they are selected). */
    private static final List<Config> CONFIGS = new ArrayList<>();
    private static volatile boolean weaving;

    private MixinAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) HostMixinService.LOADED.add(loaded.getName());
        MixinBootstrap.init();
        for (String config : configurations()) Mixins.addConfiguration(config);
        CONFIGS.addAll(Mixins.getConfigs());
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Mixin did not move to its default phase", exception);
        }
        weaving = true;
        instrumentation.addTransformer(new MixinAgent());
    }

    /** Whether the mixins are woven in this run (the agent is on the command line). */
    public static boolean weaving() {
        return weaving;
    }

    /** The mixin configurations woven in this run. */
    public static List<Config> configs() {
        return List.copyOf(CONFIGS);
    }

    /** The mixins that failed to apply or whose handlers injected nothing so far, each with the reason. */
    public static Map<String, String> failures() {
        synchronized (FAILURES) {
            return new LinkedHashMap<>(FAILURES);
        }
    }

    /** The configurations that the MixinConfigs attribute of each manifest on the class path names. */
    private static List<String> configurations() {
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/MANIFEST.MF"))) {
                try (InputStream input = url.openStream()) {
                    String listed = new Manifest(input).getMainAttributes().getValue("MixinConfigs");
                    if (listed == null) continue;
                    for (String name : listed.split(",")) if (!name.isBlank()) names.add(name.trim());
                }
            }
        } catch (IOException exception) {
            System.err.println("Mixin configurations could not be read: " + exception);
        }
        return names;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (className == null || loader != ClassLoader.getSystemClassLoader()) return null;
        String name = className.replace('/', '.');
        HostMixinService.LOADED.add(name);
        for (String prefix : HOST_PACKAGES) if (className.startsWith(prefix)) return null;
        try {
            byte[] woven = HostMixinService.transformer.transformClassBytes(name, name, bytes);
            if (woven == bytes || woven == null) return null;
            checkInjected(name, woven);
            return woven;
        } catch (Throwable failure) {
            report(name, failure);
            return null;
        }
    }

    /** Reports the mixin that Mixin names in its error (or the target, where it names none) and every reason in the chain. */
    private static void report(String target, Throwable failure) {
        StringBuilder reason = new StringBuilder();
        String mixin = null;
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            String message = cause.getClass().getSimpleName() + ": " + cause.getMessage();
            reason.append(reason.length() == 0 ? "" : " <- ").append(message);
            Matcher named = MIXIN_NAME.matcher(String.valueOf(cause.getMessage()));
            if (mixin == null && named.find()) mixin = named.group(1);
        }
        String key = mixin != null ? mixin : target;
        FAILURES.putIfAbsent(key, "on " + target + ": " + reason);
        System.err.println("Mixin " + key + " failed on " + target + ": " + reason);
    }

    /** Reports each handler merged into the woven class that nothing in the class calls: it found no target. */
    private static void checkInjected(String target, byte[] woven) {
        ClassNode node = new ClassNode();
        new ClassReader(woven).accept(node, ClassReader.SKIP_FRAMES);
        Set<String> called = new HashSet<>();
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call && call.owner.equals(node.name)) called.add(call.name + call.desc);
            }
        }
        for (MethodNode method : node.methods) {
            if (!HANDLER.matcher(method.name).find() || called.contains(method.name + method.desc)) continue;
            String mixin = mergedFrom(method);
            String handler = method.name.split("\\$", 3)[2];
            String reason = "on " + target + ": handler " + handler + " injected nothing";
            FAILURES.putIfAbsent(mixin, reason);
            System.err.println("Mixin " + mixin + " " + reason);
        }
    }

    /** A mixin's name as its configuration lists it, relative to the configuration's package. */
    private static String listedName(String className) {
        for (Config config : CONFIGS) {
            String prefix = config.getConfig().getMixinPackage();
            if (className.startsWith(prefix)) return className.substring(prefix.length());
        }
        return className;
    }

    private static String mergedFrom(MethodNode method) {
        for (List<AnnotationNode> annotations : Arrays.asList(method.visibleAnnotations, method.invisibleAnnotations)) {
            if (annotations == null) continue;
            for (AnnotationNode annotation : annotations) {
                if (!annotation.desc.equals(MERGED) || annotation.values == null) continue;
                for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i).equals("mixin")) return listedName(String.valueOf(annotation.values.get(i + 1)));
                }
            }
        }
        return method.name;
    }
}
