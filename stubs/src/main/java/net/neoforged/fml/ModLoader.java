// Stand-in for the mod loader: finds mods through META-INF/neoforge.mods.toml, constructs them, wires their subscribers and posts the startup events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final byte[] MOD_DESC = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*[\"']([^\"']+)[\"']");

    private static final List<ModContainer> MODS = new ArrayList<>();
    private static IEventBus modBus;
    private static boolean loaded;

    private ModLoader() {
    }

    /** Every loaded mod, in discovery order. */
    public static List<ModContainer> mods() {
        return Collections.unmodifiableList(MODS);
    }

    /** Posts a mod-bus event (no-op before load). */
    public static <T extends Event> T postModEvent(T event) {
        if (modBus != null) {
            modBus.post(event);
        }
        return event;
    }

    /**
     * Loads every mod on the classpath and runs the startup sequence: registries, local configs,
     * payload handlers, key mappings, GUI layers, menu screens, client payload handlers, client setup.
     */
    public static synchronized void load(Path gameDir) {
        if (loaded) {
            throw new IllegalStateException("Mods are already loaded");
        }
        loaded = true;
        FMLPaths.setGameDir(gameDir);
        try {
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        modBus = BusBuilder.builder().build();

        List<FoundMod> found = discover();
        Language.loadNamespace("minecraft");
        for (FoundMod mod : found) {
            Language.loadNamespace(mod.modId);
        }
        for (FoundMod mod : found) {
            // All mods share this one bus, while the loader gives each mod a bus of its own.
            ModContainer container = new ModContainer(mod.modId, modBus);
            MODS.add(container);
            construct(mod, container);
            for (Class<?> subscriber : mod.subscribers) {
                registerSubscriber(subscriber);
            }
            LOGGER.info("Loaded mod {} ({} subscriber classes)", mod.modId, mod.subscribers.size());
        }

        // RegisterEvent goes out only for blocks, items and registries a DeferredRegister used,
        // not for every registry as in the loader.
        for (ResourceKey<? extends Registry<?>> key : registryOrder()) {
            modBus.post(new RegisterEvent(key, BuiltInRegistries.byKey(castKey(key))));
        }
        ConfigTracker.loadConfigs(ModConfig.Type.STARTUP, FMLPaths.CONFIGDIR.get());
        ConfigTracker.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        ConfigTracker.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        // The setup events go out one after another on the calling thread over the shared bus,
        // while the loader hands FMLCommonSetupEvent and FMLClientSetupEvent to each mod in
        // parallel.
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiLayersEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterClientPayloadHandlersEvent());
        modBus.post(new FMLClientSetupEvent());
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> castKey(ResourceKey<? extends Registry<?>> key) {
        return (ResourceKey<? extends Registry<T>>) (ResourceKey<?>) key;
    }

    /** Blocks, then items, then every other registry a DeferredRegister was attached for. */
    private static List<ResourceKey<? extends Registry<?>>> registryOrder() {
        Set<ResourceKey<? extends Registry<?>>> order = new LinkedHashSet<>();
        order.add(Registries.BLOCK);
        order.add(Registries.ITEM);
        order.addAll(DeferredRegister.registryKeysInUse());
        return new ArrayList<>(order);
    }

    private record FoundMod(String modId, Class<?> modClass, List<Class<?>> subscribers) {
    }

    private static List<FoundMod> discover() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ModLoader.class.getClassLoader();
        }
        List<FoundMod> found = new ArrayList<>();
        Enumeration<URL> urls;
        try {
            urls = loader.getResources(MODS_TOML);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            List<String> modIds = readModIds(url);
            if (modIds.isEmpty()) {
                LOGGER.warn("{} declares no [[mods]] modId", url);
                continue;
            }
            List<Class<?>> modClasses = new ArrayList<>();
            List<Class<?>> subscribers = new ArrayList<>();
            for (String name : scanRoot(url)) {
                Class<?> type;
                try {
                    type = Class.forName(name, false, loader);
                } catch (ClassNotFoundException | LinkageError e) {
                    LOGGER.warn("Cannot load class {}: {}", name, e.toString());
                    continue;
                }
                if (type.isAnnotationPresent(Mod.class)) {
                    modClasses.add(type);
                }
                if (type.isAnnotationPresent(EventBusSubscriber.class)) {
                    subscribers.add(type);
                }
            }
            subscribers.sort(Comparator.comparing(Class::getName));
            for (String modId : modIds) {
                Class<?> modClass = modClasses.stream()
                        .filter(c -> c.getAnnotation(Mod.class).value().equals(modId))
                        .findFirst().orElse(null);
                if (modClass == null) {
                    LOGGER.warn("No @Mod(\"{}\") class found next to {}", modId, url);
                }
                boolean onlyMod = modIds.size() == 1;
                List<Class<?>> own = new ArrayList<>();
                for (Class<?> subscriber : subscribers) {
                    EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
                    String owner = annotation.modid();
                    // Only subscribers whose sides include Dist.CLIENT are kept, matching the
                    // fixed client side given to constructors; the loader picks by the side it is
                    // running on.
                    boolean forClient = Arrays.asList(annotation.value()).contains(Dist.CLIENT);
                    if (forClient && (owner.equals(modId) || (owner.isEmpty() && onlyMod))) {
                        own.add(subscriber);
                    }
                }
                found.add(new FoundMod(modId, modClass, own));
            }
        }
        return found;
    }

    /** The modId of every [[mods]] table of a mods.toml file. */
    private static List<String> readModIds(URL url) {
        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + url, e);
        }
        List<String> ids = new ArrayList<>();
        String table = "";
        String openQuote = null;
        // Scans lines instead of parsing TOML as the loader does. A modId counts only when it
        // starts its own line under a header that reads [[mods]] once spaces are removed. Lines
        // after an unclosed triple quote are skipped until a line holds that quote again.
        for (String line : text.split("\r?\n")) {
            String trimmed = line.strip();
            if (openQuote != null) {
                if (trimmed.contains(openQuote)) {
                    openQuote = null;
                }
                continue;
            }
            for (String quote : new String[] {"'''", "\"\"\""}) {
                int first = trimmed.indexOf(quote);
                if (first >= 0 && trimmed.indexOf(quote, first + 3) < 0) {
                    openQuote = quote;
                }
            }
            if (trimmed.startsWith("[")) {
                int end = trimmed.lastIndexOf(']');
                table = (end > 0 ? trimmed.substring(0, end + 1) : trimmed).replace(" ", "");
                continue;
            }
            Matcher m = MOD_ID.matcher(line);
            if (table.equals("[[mods]]") && m.find()) {
                ids.add(m.group(1));
            }
        }
        return ids;
    }

    /** Names of the classes under the classpath root holding this mods.toml that carry @Mod or @EventBusSubscriber. */
    private static List<String> scanRoot(URL tomlUrl) {
        List<String> names = new ArrayList<>();
        try {
            if ("jar".equals(tomlUrl.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) tomlUrl.openConnection();
                Path jar = Path.of(connection.getJarFileURL().toURI());
                try (JarFile file = new JarFile(jar.toFile())) {
                    for (JarEntry entry : Collections.list(file.entries())) {
                        if (isCandidate(entry.getName())) {
                            try (InputStream in = file.getInputStream(entry)) {
                                if (annotated(in.readAllBytes())) {
                                    names.add(className(entry.getName()));
                                }
                            }
                        }
                    }
                }
            } else if ("file".equals(tomlUrl.getProtocol())) {
                Path root = Path.of(tomlUrl.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String relative = root.relativize(file).toString().replace('\\', '/');
                        if (Files.isRegularFile(file) && isCandidate(relative) && annotated(Files.readAllBytes(file))) {
                            names.add(className(relative));
                        }
                    }
                }
            } else {
                LOGGER.warn("Cannot scan classpath root of {}", tomlUrl);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan " + tomlUrl, e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Bad classpath URL " + tomlUrl, e);
        }
        Collections.sort(names);
        return names;
    }

    private static boolean isCandidate(String path) {
        return path.endsWith(".class") && !path.endsWith("module-info.class") && !path.startsWith("META-INF/");
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    /**
     * Searches for the annotation descriptor anywhere in the class bytes, so classes that merely
     * mention it also match. discover keeps only those where isAnnotationPresent holds, while the
     * loader reads annotations from parsed class files.
     */
    private static boolean annotated(byte[] bytes) {
        return contains(bytes, MOD_DESC) || contains(bytes, SUBSCRIBER_DESC);
    }

    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /** Calls the @Mod class's constructor, passing any of IEventBus, ModContainer and Dist it asks for. */
    private static void construct(FoundMod mod, ModContainer container) {
        if (mod.modClass == null) {
            return;
        }
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : mod.modClass.getDeclaredConstructors()) {
            boolean usable = Arrays.stream(constructor.getParameterTypes())
                    .allMatch(p -> p == IEventBus.class || p == ModContainer.class || p == Dist.class);
            if (usable && (chosen == null || constructor.getParameterCount() > chosen.getParameterCount())) {
                chosen = constructor;
            }
        }
        if (chosen == null) {
            throw new IllegalStateException("@Mod class " + mod.modClass.getName() + " has no constructor taking (IEventBus, ModContainer)");
        }
        Object[] args = Arrays.stream(chosen.getParameterTypes())
                .map(p -> p == IEventBus.class ? modBus : p == ModContainer.class ? container : Dist.CLIENT)
                .toArray();
        try {
            chosen.setAccessible(true);
            chosen.newInstance(args);
        } catch (InvocationTargetException e) {
            throw rethrow("Constructing mod " + mod.modId + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + mod.modId, e);
        }
    }

    /** Adds every static @SubscribeEvent method of the class to the mod bus or the game bus, by its event type. */
    @SuppressWarnings("unchecked")
    public static void registerSubscriber(Class<?> type) {
        Method[] methods = type.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        List<String> modHandlers = new ArrayList<>();
        List<String> gameHandlers = new ArrayList<>();
        for (Method method : methods) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) || params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + type.getName() + "." + method.getName()
                        + " must be static and take one Event parameter");
            }
            Class<Event> eventType = (Class<Event>) params[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            Consumer<Event> listener = event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw rethrow("Handler " + type.getName() + "." + method.getName() + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), eventType, listener);
            (bus == modBus ? modHandlers : gameHandlers).add(method.getName());
        }
        LOGGER.info("Subscriber {}: mod bus {}, game bus {}", type.getName(), modHandlers, gameHandlers);
    }

    private static RuntimeException rethrow(String message, Throwable cause) {
        if (cause instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (cause instanceof Error error) {
            throw error;
        }
        return new IllegalStateException(message, cause);
    }
}
