// Stand-in for Forge's Mixin service: lets the served Mixin library read classes and resources from the class path and tells it the side (client) and the classes already loaded.
package net.minecraftforge.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public class HostMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    /** The binary names of the classes the application class loader has defined. */
    static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    static volatile IMixinTransformer transformer;

    @Override
    public String getName() {
        return "noeabosses stand-in host";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_17;
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
        super.offer(internal);
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(ClientSide.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return ClassLoader.getSystemResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new Log(name);
    }

    // ---- classes ----

    @Override
    public URL[] getClassPath() {
        // Gives an empty class path; classes and their bytes are found by name through the system
        // class loader instead.
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, ClassLoader.getSystemClassLoader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, ClassLoader.getSystemClassLoader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return findClass(name, initialize);
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // The runTransformers flag is ignored here and in both shorter overloads: the node is
        // always parsed from the class's raw bytes on the class path, untransformed.
        String resource = name.replace('.', '/') + ".class";
        try (InputStream input = ClassLoader.getSystemResourceAsStream(resource)) {
            if (input == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(input.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    @Override
    public void registerInvalidClass(String name) {
    }

    @Override
    public boolean isClassLoaded(String name) {
        return LOADED.contains(name);
    }

    @Override
    public String getClassRestrictions(String name) {
        // An empty string, so no class is reported as restricted.
        return "";
    }

    /** The platform agent that tells Mixin the side this host plays: the game's client. */
    public static class ClientSide extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        @Override
        public void init() {
        }

        @Override
        public String getSideName() {
            return "CLIENT";
        }

        @Override
        public Collection<IContainerHandle> getMixinContainers() {
            return List.of();
        }

        @Override
        public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        }

        @Override
        public void unwire() {
        }
    }

    /** Mixin's warnings and errors on stderr, one line each; its fatal errors reach the agent, which reports them. */
    private static final class Log extends LoggerAdapterAbstract {
        Log(String name) {
            super(name);
        }

        @Override
        public String getType() {
            return "stderr";
        }

        /**
         * Caught throwables are dropped, not logged.
         */
        @Override
        public void catching(Level level, Throwable thrown) {
        }

        @Override
        public void log(Level level, String message, Object... parameters) {
            if (level == Level.WARN || level == Level.ERROR) {
                System.err.println("[" + getId() + "/" + level + "] " + new FormattedMessage(message, parameters).getMessage());
            }
        }

        @Override
        public void log(Level level, String message, Throwable thrown) {
            // Only the throwable's toString is printed, not its stack trace, and only for WARN and
            // ERROR.
            log(level, message + ": " + thrown);
        }

        @Override
        public <T extends Throwable> T throwing(T thrown) {
            // Returns the throwable without logging it.
            return thrown;
        }
    }
}
