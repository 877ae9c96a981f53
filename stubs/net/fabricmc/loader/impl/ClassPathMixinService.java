// Stand-in for Fabric Loader: the small part of it that applies the mixin configs a mod names, with
// the Mixin library, to classes read from this class path, before anything loads them.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/** The Mixin service (found through META-INF/services) and the one call that applies the configs. */
public final class ClassPathMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private static final ClassLoader LOADER = ClassPathMixinService.class.getClassLoader();
    private static boolean applied;
    private IConsumer<MixinEnvironment.Phase> phases;

    /** Once a process: transforms each target of the configs and defines it in its own package. */
    public static synchronized void applyMixins(JsonArray configs) {
        if (applied) return;
        applied = true;
        MixinBootstrap.init();
        for (JsonElement config : configs) Mixins.addConfiguration(config.getAsString());
        var service = (ClassPathMixinService) MixinService.getService();
        service.phases.accept(MixinEnvironment.Phase.DEFAULT);
        // The side is always client here, where Fabric Loader takes it from the environment it
        // launched in, so a config's server-only mixin list is never applied.
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        IMixinTransformer transformer = service.getInternal(IMixinTransformerFactory.class).createTransformer();
        try {
            var pending = List.copyOf(Mixins.getConfigs());
            String own = ClassPathMixinService.class.getName();
            transformer.transformClassBytes(own, own, bytes(own)); // selects the configs, which finds their targets
            for (Config config : pending) {
                for (String target : config.getConfig().getTargets()) {
                    // Fabric Loader's class loader transforms each class as it is loaded; here
                    // every target is transformed up front and defined into the class path loader,
                    // so no target may have been loaded before this call, or defining it again
                    // fails with a LinkageError.
                    byte[] transformed = transformer.transformClassBytes(target, target, bytes(target));
                    MethodHandles.privateLookupIn(besides(target), MethodHandles.lookup()).defineClass(transformed);
                }
            }
        } catch (IOException | ReflectiveOperationException | URISyntaxException error) {
            throw new IllegalStateException("mixins not applied", error);
        }
    }

    private static String path(String name) { return name.replace('.', '/') + ".class"; }

    private static byte[] bytes(String name) throws IOException, ClassNotFoundException {
        try (InputStream in = LOADER.getResourceAsStream(path(name))) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        }
    }

    /** Another class of the target's package, loaded without the target. */
    private static Class<?> besides(String target) throws IOException, ClassNotFoundException, URISyntaxException {
        Path file = Path.of(LOADER.getResource(path(target)).toURI());
        String own = target.substring(target.lastIndexOf('.') + 1);
        try (Stream<Path> files = Files.list(file.getParent())) {
            String other = files.map(f -> f.getFileName().toString())
                    .filter(n -> n.endsWith(".class") && !n.startsWith(own + ".") && !n.startsWith(own + "$"))
                    .findFirst().orElseThrow(() -> new ClassNotFoundException("no class beside " + target));
            String name = target.substring(0, target.length() - own.length()) + other.substring(0, other.length() - 6);
            return Class.forName(name, false, LOADER);
        }
    }

    @Override public String getName() { return "Atlas Minimap stand-in"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_21; }
    @Override public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }
    @Override protected ILogger createLogger(String name) { return new Slf4jLogger(name); }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, LOADER); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        ClassNode node = new ClassNode();
        new ClassReader(bytes(name.replace('/', '.'))).accept(node, readerFlags);
        return node;
    }

    /** Mixin's own log goes to slf4j. */
    private static final class Slf4jLogger extends LoggerAdapterAbstract {
        private final Logger logger;

        Slf4jLogger(String name) {
            super(name);
            logger = LoggerFactory.getLogger(name);
        }

        private org.slf4j.event.Level level(Level level) {
            return org.slf4j.event.Level.valueOf(level == Level.FATAL ? "ERROR" : level.name());
        }

        @Override public String getType() { return "slf4j"; }
        @Override public void catching(Level level, Throwable thrown) { log(level, "Catching", thrown); }
        @Override public void log(Level level, String message, Object... params) { logger.atLevel(level(level)).log(message, params); }
        @Override public void log(Level level, String message, Throwable thrown) { logger.atLevel(level(level)).setCause(thrown).log(message); }
        @Override public <T extends Throwable> T throwing(T thrown) {
            log(Level.WARN, "Throwing", thrown);
            return thrown;
        }
    }

    /** Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}

        private final Map<IPropertyKey, Object> values = new HashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
        @Override public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) values.getOrDefault(key, defaultValue); }
        @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            return value == null ? defaultValue : value.toString();
        }
    }
}
