// Stand-in for the game client's main: loads the mod as Forge does and plays a single-player session in a console, reading chat and commands from standard input and printing what the player sees.
package net.minecraft.client.main;

import com.dragonminez.client.ClientEvents;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.server.ServerEvents;
import com.mojang.authlib.GameProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.jar.Manifest;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.Util;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.mixin.MixinAgent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.Curios;

/**
 * Usage: {@code java -cp <stand-ins, libraries, mod> net.minecraft.client.main.Main [--username NAME] [--seed N] [--world NAME] [--player NAME]...}.
 * Each line read is chat, a command when it starts with '/', or the player's hands when it starts with '!'
 * (see {@link PlayerHands#USAGE}); a line starting with '@NAME ' is played by the joined player of that name
 * ({@link JoinedPlayer}); after each line the game runs 20 ticks.
 */
public final class Main {
    private static final int TICKS_PER_LINE = 20;
    /** The game's pace: 20 ticks a second. */
    private static final long NANOS_PER_TICK = 50_000_000L;
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final Set<String> TRACED = new HashSet<>();
    private static final ProfilerFiller PROFILER = new ProfilerFiller() {
    };

    private final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
    private final IEventBus gameBus = MinecraftForge.EVENT_BUS;
    private ModFiles mod;
    private Minecraft minecraft;
    private MinecraftServer server;
    private ServerPlayer player;
    private LocalPlayer localPlayer;
    private ClientLevel clientLevel;
    private String shownScreen;
    /** The title, subtitle and action bar text last printed. */
    private final String[] shownHud = new String[3];
    /** The boss bars shown to the player, and their names as last printed. */
    private final List<BossEvent> bossBars = new ArrayList<>();
    /** What the last frame's HUD layers drew. */
    private List<String> hud = List.of();
    /** The screen the last frame drew and the text it drew, with where; the screen last printed. */
    private Screen drawnScreen;
    private List<String> screenText = List.of();
    private Screen shownScreenInstance;
    private String shownBossBars = "";
    /** The boss bars with their progress, as last printed. */
    private String shownBossBarProgress = "";
    /** What show() printed since the last line of input. */
    private final List<String> printed = new ArrayList<>();
    private final PlayerHands hands = new PlayerHands(this::print, this::tick);
    private ClientWorld clientWorld;
    /** The players joined besides the console's own, as to a world opened to LAN. */
    private final List<JoinedPlayer> joined = new ArrayList<>();
    private Path world;
    /** Whether the world is the one named at the start, kept when the session ends. */
    private boolean keepWorld;
    /** Whether each tick waits for its time at the game's pace, as the console's session does; a session started from code runs unpaced until told. */
    private boolean paced;
    /** When the next paced tick may start, in System.nanoTime(). */
    private long nextTick;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        String username = "Player";
        long seed = new Random().nextLong();
        String worldName = null;
        List<String> players = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--player")) players.add(args[i + 1]);
            else if (args[i].equals("--username")) username = args[i + 1];
            else if (args[i].equals("--seed")) seed = Long.parseLong(args[i + 1]);
            else if (args[i].equals("--world")) worldName = args[i + 1];
        }
        Main session = start(username, seed, worldName, true);
        for (String name : players) session.join(name);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            session.play(line);
        }
        session.stop();
        System.exit(0);
    }

    /** Loads the mod, starts the server in a new temporary world and logs one player in. */
    public static Main start(String username, long seed) throws IOException {
        return start(username, seed, null);
    }

    /** The same in the world of that name in the game's saves, opened as it was saved, or new; null for a temporary world. */
    public static Main start(String username, long seed, String worldName) throws IOException {
        return start(username, seed, worldName, false);
    }

    /** The same, at the game's pace or unpaced; the game runs its first second as the player joins, before the first line is read. */
    private static Main start(String username, long seed, String worldName, boolean paced) throws IOException {
        Main session = new Main();
        session.loadMod();
        session.keepWorld = worldName != null;
        session.world = session.openWorld(worldName);
        EffectiveSide.set(LogicalSide.SERVER);
        session.startServer(session.world, seed);
        EffectiveSide.set(LogicalSide.CLIENT);
        session.logIn(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username));
        session.show();
        session.paced(paced);
        for (int tick = 0; tick < TICKS_PER_LINE; tick++) session.tick();
        return session;
    }

    /** What was printed for the player since the last line of input, or since joining before the first. */
    public List<String> shown() {
        return new ArrayList<>(printed);
    }

    /** Takes one line of input, runs 20 ticks, and returns what was printed for the player meanwhile. */
    public List<String> play(String line) {
        printed.clear();
        // What changed since the last line without a tick (a screen closed by code) is shown first.
        show();
        OUT.println("> " + line);
        handle(line);
        for (int tick = 0; tick < TICKS_PER_LINE; tick++) tick();
        // What changes on a shown screen and the boss bars' progress are printed once a line, not each tick.
        if (minecraft.f_91080_ == drawnScreen) showScreen();
        for (JoinedPlayer other : joined) other.showScreen();
        if (!bossBars.isEmpty() && !bossBarProgress().equals(shownBossBarProgress)) showBossBars();
        return new ArrayList<>(printed);
    }

    /** Runs the ticks that follow at the game's pace, a tick every 50 ms, or as fast as they go. */
    public void paced(boolean paced) {
        this.paced = paced;
        this.nextTick = System.nanoTime();
    }

    /** Joins another player to the server, as a player joins a world opened to LAN. */
    public void join(String name) {
        joined.add(JoinedPlayer.join(server, name, this::print, this::tick));
    }

    /** The joined player of that name leaves the server. */
    public void leave(String name) {
        for (JoinedPlayer other : List.copyOf(joined)) {
            if (!other.name.equalsIgnoreCase(name)) continue;
            other.leave();
            joined.remove(other);
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public List<String> hud() {
        return hud;
    }

    // ---- loading the mod, as Forge's loader does ----

    private void loadMod() throws IOException {
        FMLEnvironment.dist = Dist.CLIENT;
        minecraft = new Minecraft(FMLPaths.GAMEDIR.get().toFile(), 854, 480);
        ClassLoader loader = Main.class.getClassLoader();
        mod = ModFiles.find(loader);
        ModList.get().add(new ModContainer(mod.modId, mod.version));
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : mod.annotatedClassNames()) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                Mod modAnnotation = type.getAnnotation(Mod.class);
                if (modAnnotation != null) {
                    if (modAnnotation.value().equals(mod.modId)) modClasses.add(type);
                    else System.err.println("Skipped " + name + ": @Mod(\"" + modAnnotation.value() + "\") is not in mods.toml");
                }
                if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(type);
            } catch (ClassNotFoundException | LinkageError error) {
                System.err.println("Skipped " + name + ": it does not load: " + error);
            }
        }
        if (modClasses.isEmpty()) System.err.println("No @Mod(\"" + mod.modId + "\") class in " + mod.root);
        // The game's bootstrap puts its own blocks and items in their registries before any mod's, and Forge its attributes.
        List.of(Blocks.f_50016_, Items.f_41852_, ForgeMod.ENTITY_GRAVITY);
        // DragonMineZ, which the host loads first, attaches its own deferred registers to the bus.
        MainBlocks.register(modBus);
        MainItems.register(modBus);
        MainEntities.register(modBus);
        MainEffects.register(modBus);
        MainParticles.register(modBus);
        MainSounds.register(modBus);
        EntityAttributes.register(modBus);
        ServerEvents.register(gameBus);
        ClientEvents.register(gameBus);
        Curios.register(gameBus);
        for (Class<?> modClass : modClasses) {
            run("constructing " + modClass.getName(), () -> {
                try {
                    modClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception.getCause() != null ? exception.getCause() : exception);
                }
            });
        }
        for (Class<?> subscriber : subscribers) register(subscriber, mod.modId);
        run("reading the mixin configuration", () -> checkMixins(loader));
        for (ModConfig.Type type : List.of(ModConfig.Type.CLIENT, ModConfig.Type.COMMON)) {
            run("loading " + type + " configs", () -> ConfigTracker.INSTANCE.loadConfigs(type, modBus));
        }
        postRegistryEvents();
        run("EntityAttributeCreationEvent", () -> ForgeHooks.modifyAttributes(modBus));
        setUpClient(mod.root);
    }

    /**
     * Reads the mod's mixin configuration (named by MixinConfigs in the jar manifest). With the agent
     * (MixinAgent) the Mixin library weaves them as their targets load, and reports those that fail;
     * without it, checks that each mixin it lists loads, not woven.
     */
    private void checkMixins(ClassLoader loader) {
        String configName = mod.modId + ".mixins.json";
        Path manifest = mod.root.resolve("META-INF/MANIFEST.MF");
        try {
            if (Files.exists(manifest)) {
                try (InputStream input = Files.newInputStream(manifest)) {
                    String listed = new Manifest(input).getMainAttributes().getValue("MixinConfigs");
                    if (listed != null) configName = listed.split(",")[0].trim();
                }
            }
            JsonObject config = JsonParser.parseString(Files.readString(mod.root.resolve(configName))).getAsJsonObject();
            String prefix = config.get("package").getAsString() + ".";
            int count = 0;
            for (String side : List.of("mixins", "client")) {
                if (!config.has(side)) continue;
                for (JsonElement name : config.getAsJsonArray(side)) {
                    count++;
                    if (MixinAgent.weaving()) continue; // Mixin refuses a direct load of a mixin class.
                    try {
                        Class.forName(prefix + name.getAsString(), false, loader);
                    } catch (ClassNotFoundException | LinkageError error) {
                        System.err.println("Mixin " + name.getAsString() + " in " + configName + " does not load: " + error);
                    }
                }
            }
            System.err.println("Mixin configuration " + configName + ": " + count + " mixins listed; "
                    + (MixinAgent.weaving() ? "woven by the Mixin library" : "not woven (start with the agent)"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Registers a subscriber's static listeners on the bus it names, when it is for this mod and the client side. */
    private void register(Class<?> subscriber, String modId) {
        Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
        String owner = annotation.modid().isEmpty() ? modId : annotation.modid();
        if (!owner.equals(modId) || !List.of(annotation.value()).contains(FMLEnvironment.dist)) return;
        run("registering " + subscriber.getName(), () -> annotation.bus().bus().get().register(subscriber));
    }

    /** One registry event per registry, each creating the entries the deferred registers hold for it. */
    private void postRegistryEvents() {
        Set<ResourceLocation> posted = new HashSet<>();
        boolean more = true;
        while (more) {
            more = false;
            List<ForgeRegistry<?>> registries = new ArrayList<>();
            ForgeRegistries.all().forEach(registries::add);
            for (ForgeRegistry<?> registry : registries) {
                if (!posted.add(registry.getRegistryKey().m_135782_())) continue;
                post(modBus, new RegisterEvent(registry.getRegistryKey(), registry));
                more = true;
            }
        }
    }

    private void setUpClient(Path modRoot) {
        post(modBus, new RegisterKeyMappingsEvent(new ArrayList<KeyMapping>()));
        post(modBus, new RegisterDimensionSpecialEffectsEvent(DimensionSpecialEffects.f_108857_));
        Map<ParticleType<?>, ParticleEngine.SpriteParticleRegistration<?>> particles = new LinkedHashMap<>();
        post(modBus, new RegisterParticleProvidersEvent(particles));
        particles.forEach((type, registration) -> addParticleProvider(minecraft.f_91061_, type, registration));
        post(modBus, new EntityRenderersEvent.RegisterRenderers(EntityRenderers.PROVIDERS, BlockEntityRenderers.PROVIDERS));
        List<PreparableReloadListener> reloadListeners = new ArrayList<>();
        post(modBus, new RegisterClientReloadListenersEvent(reloadListeners));
        // The first resource load: the client's assets, the entity renderers built from their providers, the shaders.
        ResourceManager assets = new MultiPackResourceManager("assets", List.of(modRoot));
        minecraft.setResourceManager(assets);
        reload(reloadListeners, assets);
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        run("building entity renderers", () -> dispatcher.m_6213_(assets));
        post(modBus, new EntityRenderersEvent.AddLayers(dispatcher.f_114362_, new HashMap<String, EntityRenderer<?>>(dispatcher.getSkinMap())));
        post(modBus, new RegisterShadersEvent(assets));
        post(modBus, new FMLClientSetupEvent());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addParticleProvider(ParticleEngine engine, ParticleType type, ParticleEngine.SpriteParticleRegistration registration) {
        engine.m_107378_(type, registration);
    }

    /** Runs reload listeners one after the other on this thread, each prepared then applied. */
    private static void reload(List<PreparableReloadListener> listeners, ResourceManager manager) {
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> m_6769_(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        for (PreparableReloadListener listener : listeners) {
            run("reloading " + listener.getClass().getName(), () -> listener.m_5540_(barrier, manager, PROFILER, PROFILER, Runnable::run, Runnable::run).join());
        }
    }

    /**
     * The game opens on its title screen; the world is opened from there through the world open flow, the named
     * folder in the game's saves or a new one. A saved world's registry ids are checked against those registered.
     */
    private Path openWorld(String worldName) throws IOException {
        TitleScreen title = new TitleScreen(true);
        minecraft.m_91152_(title);
        run("rendering the title screen", () -> title.m_88315_(new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_()), 0, 0, 1.0F));
        Path saves = Files.createDirectories(minecraft.f_91069_.toPath().resolve("saves"));
        Path world = worldName == null ? Files.createTempDirectory(saves, "noea-world") : Files.createDirectories(saves.resolve(worldName));
        WorldOpenFlows flows = minecraft.m_231466_();
        flows.m_233133_(title, world.getFileName().toString());
        if (flows.requestedLevel() == null) throw new IOException("the world was not opened: " + describe(minecraft.f_91080_));
        File levelData = world.resolve("level.dat").toFile();
        if (levelData.exists()) {
            CompoundTag saved = NbtIo.readCompressed(levelData);
            run("loading the registry snapshot", () -> GameData.injectSnapshot(saved.m_128469_("fml").m_128469_("Registries")));
        }
        return world;
    }

    // ---- the integrated server ----

    private void startServer(Path world, long seed) throws IOException {
        server = new MinecraftServer(world, seed, false);
        AddReloadListenerEvent dataListeners = new AddReloadListenerEvent();
        post(gameBus, dataListeners);
        List<PreparableReloadListener> listeners = new ArrayList<>();
        listeners.add(server.m_129889_());
        listeners.add(server.getFunctionLibrary());
        listeners.addAll(dataListeners.getListeners());
        ResourceManager data = new MultiPackResourceManager("data", List.of(mod.root));
        reload(listeners, data);
        loadBiomes(data);
        loadDamageTypes(data);
        post(gameBus, new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        run("loading SERVER configs", () -> ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, modBus));
        run("loading DragonMineZ configs", ConfigManager::initialize);
        run("ServerAboutToStartEvent", () -> ServerLifecycleHooks.handleServerAboutToStart(server));
        // The overworld's ground: bedrock, stone, three dirt and grass on top at y 63, the usual surface height.
        List<BlockState> ground = new ArrayList<>(List.of(Blocks.f_50752_.m_49966_()));
        while (ground.size() < 124) ground.add(Blocks.f_50069_.m_49966_());
        while (ground.size() < 127) ground.add(Blocks.f_50493_.m_49966_());
        ground.add(Blocks.f_50440_.m_49966_());
        server.createLevel(Level.f_46428_, -64, 384).setGround(-64, ground);
        server.createLevel(dimension("the_nether"), 0, 256);
        server.createLevel(dimension("the_end"), 0, 256);
        // The host's other dimensions are DragonMineZ's; the mod's own come from its data.
        Set<String> dimensions = new LinkedHashSet<>(List.of("dragonminez:namek", "dragonminez:otherworld"));
        dimensions.addAll(mod.dimensionIds());
        for (String id : dimensions) {
            if (server.m_129880_(dimension(id)) == null) createLevel(data, id);
        }
        // DragonMineZ's Other World lies on its cloud floor at y 2.
        server.m_129880_(dimension("dragonminez:otherworld")).setGround(2, List.of(MainBlocks.OTHERWORLD_CLOUD.get().m_49966_()));
        run("loading the saved chunks", server::loadLevels);
        run("ServerStartedEvent", () -> ServerLifecycleHooks.handleServerStarted(server));
    }

    /** A level spans its dimension type's min_y and height: the type its dimension JSON names, or for the host's own dimensions the type of the same id. */
    private void createLevel(ResourceManager data, String id) {
        JsonObject dimension = json(data, "dimension", id);
        JsonObject type = json(data, "dimension_type", dimension == null ? id : dimension.get("type").getAsString());
        server.createLevel(dimension(id), type == null ? -64 : type.get("min_y").getAsInt(), type == null ? 384 : type.get("height").getAsInt());
    }

    private static JsonObject json(ResourceManager data, String folder, String id) {
        ResourceLocation location = new ResourceLocation(id);
        return data.m_213713_(new ResourceLocation(location.m_135827_(), folder + "/" + location.m_135815_() + ".json")).map(resource -> {
            try (InputStream input = resource.m_215507_()) {
                return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }).orElse(null);
    }

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id));
    }

    /** Each data/<namespace>/worldgen/biome/<name>.json goes into the biome registry as <namespace>:<name>. */
    private void loadBiomes(ResourceManager data) {
        MappedRegistry<Biome> biomes = (MappedRegistry<Biome>) server.m_206579_().<Biome>m_175515_(Registries.f_256952_);
        String folder = "worldgen/biome";
        data.m_214159_(folder, location -> location.m_135815_().endsWith(".json")).forEach((location, resource) -> run("loading biome " + location, () -> {
            try (InputStream input = resource.m_215507_()) {
                JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            String path = location.m_135815_();
            ResourceLocation id = new ResourceLocation(location.m_135827_(), path.substring(folder.length() + 1, path.length() - ".json".length()));
            biomes.m_255290_(ResourceKey.m_135785_(Registries.f_256952_, id), new Biome());
        }));
    }

    /** The vanilla damage types, then each data/<namespace>/damage_type/<name>.json, go into the damage type registry as <namespace>:<name>. */
    private void loadDamageTypes(ResourceManager data) {
        MappedRegistry<DamageType> types = (MappedRegistry<DamageType>) server.m_206579_().<DamageType>m_175515_(Registries.f_268580_);
        DamageTypes.bootstrap(types::m_255290_);
        String folder = "damage_type";
        data.m_214159_(folder, location -> location.m_135815_().endsWith(".json")).forEach((location, resource) -> run("loading damage type " + location, () -> {
            JsonObject type;
            try (InputStream input = resource.m_215507_()) {
                type = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            String path = location.m_135815_();
            ResourceLocation id = new ResourceLocation(location.m_135827_(), path.substring(folder.length() + 1, path.length() - ".json".length()));
            types.m_255290_(ResourceKey.m_135785_(Registries.f_268580_, id), new DamageType(type.get("message_id").getAsString(), type.get("exhaustion").getAsFloat()));
        }));
    }

    /** The local player joins: on the server first, then as the client's own player in a client level. */
    private void logIn(GameProfile profile) {
        server.m_236740_(profile);
        ServerLevel overworld = server.m_129783_();
        player = new ServerPlayer(server, overworld, profile);
        NetworkHooks.setLocalServerPlayer(player);
        Connection link = new Connection(work -> hands.receive(() -> JoinedPlayer.asClient(minecraft, () -> player, work)));
        onServer(() -> run("placing " + profile.getName() + " in " + overworld, () -> server.m_6846_().m_11261_(link, player)));
        clientLevel = new ClientLevel(minecraft, overworld.m_46472_(), overworld.m_7328_(), overworld.m_141937_(), overworld.m_141928_());
        minecraft.m_91156_(clientLevel);
        if (minecraft.f_91080_ instanceof TitleScreen) minecraft.m_91152_(null);
        ClientPacketListener connection = new ClientPacketListener(minecraft);
        connection.addPlayer(profile);
        minecraft.setConnection(connection);
        localPlayer = new LocalPlayer(minecraft, clientLevel, profile);
        // The login packet gives the client's player the id its server player has, so packets naming that id find it.
        localPlayer.m_20234_(player.m_19879_());
        localPlayer.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        run("adding " + profile.getName() + " to the client level", () -> clientLevel.m_7967_(localPlayer));
        minecraft.setPlayer(localPlayer);
        hands.logIn(minecraft, player, localPlayer);
        clientWorld = new ClientWorld(minecraft);
        post(gameBus, new ClientPlayerNetworkEvent.LoggingIn());
        // What the server sends as the player joins reaches the client after its login packet made its level and player.
        onServer(() -> post(gameBus, new PlayerEvent.PlayerLoggedInEvent(player)));
    }

    /** A command is run as the player through the dispatcher; a line starting with '!' is the player's hands; other text is chat to everyone. */
    private void handle(String line) {
        String name = line.startsWith("@") ? line.substring(1).split(" ", 2)[0] : null;
        if (name != null) {
            JoinedPlayer other = joined.stream().filter(each -> each.name.equalsIgnoreCase(name)).findFirst().orElse(null);
            if (other == null) print("[console] no player named " + name + " joined");
            else other.play(line.substring(name.length() + 1).trim());
        } else if (line.startsWith("!")) {
            // The player acts on what was last drawn: a screen opened since the last frame is drawn first.
            renderFrame(1.0F);
            run("input " + line, () -> hands.act(line.substring(1)));
        } else if (line.startsWith("/")) {
            onServer(() -> run("command " + line, () -> server.m_129892_().m_230957_(player.m_20203_(), line)));
        } else if (!line.isBlank()) {
            server.m_6846_().m_240416_(Component.m_237113_("<" + player.m_5446_().getString() + "> " + line), false);
        }
        show();
    }

    /** Stops the server as the game does on quitting, saving the players and the world, and deletes a temporary world. */
    public void stop() throws IOException {
        post(gameBus, new ClientPlayerNetworkEvent.LoggingOut());
        post(gameBus, new LevelEvent.Unload(clientLevel));
        onServer(() -> {
            run("ServerStoppingEvent", () -> ServerLifecycleHooks.handleServerStopping(server));
            run("saving the players", () -> server.m_6846_().m_11302_());
            for (ServerPlayer leaving : new ArrayList<>(server.m_6846_().m_11314_())) {
                post(gameBus, new PlayerEvent.PlayerLoggedOutEvent(leaving));
                server.m_6846_().m_11314_().remove(leaving);
                leaving.disconnect();
                run("removing " + leaving.m_36316_().getName(), leaving::m_146870_);
            }
            run("saving the world", () -> server.m_129885_(true, true, true));
            for (ServerLevel level : server.m_129785_()) post(gameBus, new LevelEvent.Unload(level));
            run("ServerStoppedEvent", () -> ServerLifecycleHooks.handleServerStopped(server));
        });
        show();
        if (keepWorld) return;
        try (Stream<Path> files = Files.walk(world)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    // ---- one game tick: the server's, the client's, and a frame ----

    /** A game tick runs as the console's client, with its keys, also while a joined player's key is held down. */
    private void tick() {
        JoinedPlayer.asClient(minecraft, () -> player, this::gameTick);
    }

    private void gameTick() {
        if (paced) {
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
            nextTick = Math.max(nextTick, System.nanoTime() - NANOS_PER_TICK) + NANOS_PER_TICK;
        }
        List<ServerLevel> levels = new ArrayList<>();
        server.m_129785_().forEach(levels::add);
        List<ServerPlayer> players = new ArrayList<>(server.m_6846_().m_11314_());
        // The server's part of the tick runs on the logical server, the rest on the logical client.
        onServer(() -> {
            post(gameBus, new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            for (ServerLevel level : levels) post(gameBus, new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            for (ServerPlayer each : players) post(gameBus, new TickEvent.PlayerTickEvent(TickEvent.Phase.START, each));
            run("server tick", () -> server.m_5705_(() -> true));
            for (ServerPlayer each : players) post(gameBus, new TickEvent.PlayerTickEvent(TickEvent.Phase.END, each));
            for (ServerLevel level : levels) post(gameBus, new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            post(gameBus, new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        });
        run("client world", () -> clientWorld.sync(player, localPlayer));
        clientLevel = minecraft.f_91073_;

        post(gameBus, new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        run("client work", minecraft::m_18699_);
        minecraft.f_91063_.m_109148_();
        minecraft.f_91060_.m_109823_();
        if (minecraft.f_91080_ != null) run("screen tick", minecraft.f_91080_::m_86600_);
        else run("key bindings", minecraft::handleKeybinds);
        post(gameBus, new TickEvent.LevelTickEvent(TickEvent.Phase.START, clientLevel));
        post(gameBus, new TickEvent.PlayerTickEvent(TickEvent.Phase.START, localPlayer));
        run("client level tick", () -> {
            clientLevel.tickTime();
            // The server's time packet: the client's clock follows its level's on the server.
            ServerLevel shown = server.m_129880_(clientLevel.m_46472_());
            if (shown != null) clientLevel.setGameTime(shown.m_46467_());
            clientLevel.tickEntities();
        });
        post(gameBus, new TickEvent.PlayerTickEvent(TickEvent.Phase.END, localPlayer));
        post(gameBus, new TickEvent.LevelTickEvent(TickEvent.Phase.END, clientLevel));
        post(gameBus, new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        run("connection", hands::syncToClient);
        for (JoinedPlayer other : joined) other.tick();
        renderFrame(1.0F);
        show();
    }

    /** One frame: the camera, the level's stages with its entities, the hands, the HUD layers and the open screen. Nothing is drawn. */
    private void renderFrame(float partialTick) {
        post(gameBus, new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        PoseStack poseStack = new PoseStack();
        run("rendering the level", () -> minecraft.f_91063_.m_109089_(partialTick, Util.m_137550_(), poseStack));
        for (InteractionHand hand : InteractionHand.values()) {
            post(gameBus, new RenderHandEvent(hand, poseStack, buffers, FULL_BRIGHT, partialTick, localPlayer.m_21120_(hand)));
        }
        GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            if (!post(gameBus, new RenderGuiOverlayEvent.Pre(graphics, partialTick, overlay.type()))) {
                if (overlay == VanillaGuiOverlay.PLAYER_HEALTH) run("rendering the player's health", () -> minecraft.f_91065_.m_280173_(graphics));
                if (overlay == VanillaGuiOverlay.CROSSHAIR) run("rendering the crosshair", () -> minecraft.f_91065_.m_280130_(graphics));
                post(gameBus, new RenderGuiOverlayEvent.Post(graphics, partialTick, overlay.type()));
            }
        }
        post(gameBus, new RenderGuiEvent.Post(graphics, partialTick));
        hud = graphics.drawn();
        Screen screen = minecraft.f_91080_;
        if (screen != null && !post(gameBus, new ScreenEvent.Render.Pre(screen, graphics, 0, 0, partialTick))) {
            run("rendering " + screen.getClass().getName(), () -> screen.m_88315_(graphics, 0, 0, partialTick));
            post(gameBus, new ScreenEvent.Render.Post(screen, graphics, 0, 0, partialTick));
        }
        drawnScreen = screen;
        screenText = textOf(graphics.drawn().subList(hud.size(), graphics.drawn().size()));
        buffers.m_109911_();
        post(gameBus, new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    /** The text among what was drawn, each line with where it was drawn. */
    static List<String> textOf(List<String> drawn) {
        return drawn.stream().filter(line -> line.startsWith("text ")).map(line -> line.substring("text ".length())).toList();
    }

    // ---- what the player sees ----

    /** Prints the messages the player got since the last call, and the titles, action bar text and screen when they change. */
    private void show() {
        Gui hud = minecraft.f_91065_;
        ServerPlayer respawned = server.m_6846_().m_11259_(player.m_20148_());
        if (respawned != null && respawned != player) {
            player = respawned;
            NetworkHooks.setLocalServerPlayer(player);
            hands.logIn(minecraft, player, localPlayer);
        }
        for (ServerPlayer.SentMessage message : player.takeMessages()) {
            if (message.actionBar()) hud.m_93063_(message.message(), false);
            else print(message.message().getString());
        }
        for (Packet<?> packet : player.f_8906_.takeSentPackets()) {
            if (packet instanceof ClientboundSetTitleTextPacket title) hud.m_168711_(title.m_179392_());
            else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) hud.m_168713_(subtitle.m_179386_());
            else if (packet instanceof ClientboundBossEventPacket bar && bar.shown()) bossBars.add(bar.event());
            else if (packet instanceof ClientboundBossEventPacket bar) bossBars.remove(bar.event());
            else if (packet instanceof ClientboundPlayerPositionPacket position) minecraft.m_91403_().m_5682_(position);
            else if (packet instanceof ClientboundPlayerCombatKillPacket kill) minecraft.m_91403_().m_5771_(kill);
            else if (packet instanceof ClientboundGameEventPacket event) minecraft.m_91403_().handleGameEvent(event);
            else if (packet instanceof ClientboundLevelChunkWithLightPacket chunk) ClientWorld.receive(minecraft.f_91073_, chunk);
        }
        showIfChanged(0, "[title] ", hud.title());
        showIfChanged(1, "[subtitle] ", hud.subtitle());
        showIfChanged(2, "[action bar] ", hud.overlayMessage());
        String bars = String.join(" | ", bossBars.stream().map(bar -> bar.m_18861_().getString()).toList());
        if (!bars.isEmpty() && !bars.equals(shownBossBars)) showBossBars();
        shownBossBars = bars;
        // A screen shows once a frame has drawn it: at once when it opens or closes, and what changes on it once a line.
        if (minecraft.f_91080_ == drawnScreen && drawnScreen != shownScreenInstance) showScreen();
    }

    private void showIfChanged(int slot, String label, Component text) {
        String value = text == null ? null : text.getString();
        if (value != null && !value.equals(shownHud[slot])) print(label + value);
        shownHud[slot] = value;
    }

    private void print(String text) {
        OUT.println(text);
        printed.add(text);
    }

    private String bossBarProgress() {
        return String.join(" | ", bossBars.stream().map(bar -> bar.m_18861_().getString() + " (" + Math.round(bar.m_142717_() * 100.0F) + "%)").toList());
    }

    private void showBossBars() {
        shownBossBarProgress = bossBarProgress();
        print("[boss bar] " + shownBossBarProgress);
    }

    private void showScreen() {
        String screen = describe(drawnScreen, screenText);
        if (!screen.equals(shownScreen) && (shownScreen != null || drawnScreen != null)) print(screen);
        shownScreen = screen;
        shownScreenInstance = drawnScreen;
    }

    /** A drawn screen as the player reads it: its widgets, then each line of the text it drew, with where. */
    static String describe(Screen screen, List<String> text) {
        StringBuilder described = new StringBuilder(describe(screen));
        for (String drawn : text) described.append("\n  ").append(drawn);
        return described.toString();
    }

    static String describe(Screen screen) {
        if (screen == null) return "[screen closed]";
        StringBuilder text = new StringBuilder("[screen] ").append(screen.getClass().getSimpleName());
        if (screen.m_96636_() != null && !screen.m_96636_().getString().isEmpty()) {
            text.append(": ").append(screen.m_96636_().getString());
        }
        Map<Object, Boolean> seen = new IdentityHashMap<>();
        List<Object> widgets = new ArrayList<>(screen.f_169369_);
        widgets.addAll(screen.m_6702_());
        for (Object widget : widgets) {
            if (!(widget instanceof AbstractWidget shown) || seen.put(widget, Boolean.TRUE) != null || !shown.f_93624_) continue;
            text.append("\n  [").append(shown.m_6035_() == null ? "" : shown.m_6035_().getString());
            if (shown instanceof EditBox box) text.append(": ").append(box.m_94155_());
            text.append(shown.f_93623_ ? "]" : "] (inactive)");
        }
        return text.toString();
    }

    // ---- events and errors ----

    /** Posts an event; a listener that throws is reported with the event's name, and the session goes on. */
    private static boolean post(IEventBus bus, Event event) {
        try {
            return bus.post(event);
        } catch (RuntimeException | LinkageError | AssertionError | StackOverflowError error) {
            report(event.getClass().getName(), error);
            return false;
        }
    }

    /** Server work runs on the logical server, as on the game's server thread; the rest of the host's work on the logical client. */
    static void onServer(Runnable work) {
        EffectiveSide.set(LogicalSide.SERVER);
        try {
            work.run();
        } finally {
            EffectiveSide.set(LogicalSide.CLIENT);
        }
    }

    static void run(String what, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError | AssertionError | StackOverflowError error) {
            report(what, error);
        }
    }

    /** Prints the error and its causes on stderr; its stack trace the first time the same error comes from the same place. */
    private static void report(String what, Throwable error) {
        StringBuilder line = new StringBuilder("[" + what + "] failed: " + error);
        for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) line.append(" <- ").append(cause);
        System.err.println(line);
        StackTraceElement[] trace = error.getStackTrace();
        if (TRACED.add(what + error.getClass().getName() + (trace.length > 0 ? trace[0] : ""))) error.printStackTrace();
    }
}
