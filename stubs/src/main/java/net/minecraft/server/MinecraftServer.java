// Stand-in for Minecraft's integrated server: its levels by key (saved and read back), player list, tick count, game rules, difficulty, commands, advancements, functions, recipes, the world folder, and the work queued for its thread.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.GameData;

public class MinecraftServer implements CommandSource, Executor {
    private final Path worldDirectory;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerFunctionLibrary functions = new ServerFunctionLibrary();
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleMessages = new ArrayList<>();
    private final Thread serverThread;
    private final boolean dedicated;
    private GameProfile singleplayerProfile;
    /**
     * In this stub the difficulty stays NORMAL and PvP stays on, since nothing sets either field,
     * while Minecraft's server can change both at run time.
     */
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean pvp = true;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path worldDirectory, long seed, boolean dedicated) {
        this.worldDirectory = worldDirectory;
        this.seed = seed;
        this.dedicated = dedicated;
        this.serverThread = Thread.currentThread();
    }

    /** Creates a level of this server for the dimension, with its saved data under the world folder. */
    public ServerLevel createLevel(ResourceKey<Level> dimension, int minBuildHeight, int height) {
        ServerLevel level = new ServerLevel(this, dimension, seed, minBuildHeight, height, dataFolder(dimension));
        levels.put(dimension, level);
        return level;
    }

    private File dataFolder(ResourceKey<Level> dimension) {
        if (worldDirectory == null) return null;
        if (dimension == Level.f_46428_) return worldDirectory.resolve("data").toFile();
        return worldDirectory.resolve("dimensions").resolve(dimension.m_135782_().m_135827_())
                .resolve(dimension.m_135782_().m_135815_()).resolve("data").toFile();
    }

    // ---- levels ----

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return m_129880_(dimension);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    // ---- players, rules, commands ----

    public PlayerList m_6846_() {
        return playerList;
    }

    public PlayerList getPlayerList() {
        return m_6846_();
    }

    public GameRules m_129900_() {
        return gameRules;
    }

    public Difficulty difficulty() {
        return difficulty;
    }

    public boolean m_129799_() {
        return pvp;
    }

    public Commands m_129892_() {
        return commands;
    }

    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        return new CommandSourceStack(this, overworld == null ? Vec3.f_82478_ : Vec3.m_82528_(overworld.m_220360_()), Vec2.f_82462_,
                overworld, 4, "Server", Component.m_237113_("Server"), this, null);
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public ServerAdvancementManager getAdvancements() {
        return m_129889_();
    }

    /** The datapacks' functions, which /function runs. */
    public ServerFunctionLibrary getFunctionLibrary() {
        return functions;
    }

    public RecipeManager m_129894_() {
        return recipeManager;
    }

    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    public boolean m_129792_() {
        return singleplayerProfile != null;
    }

    public void m_236740_(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean m_7779_(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equals(profile.getName());
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDirectory.resolve(resource.m_78187_()).normalize();
    }

    public Path getWorldPath(LevelResource resource) {
        return m_129843_(resource);
    }

    // ---- the server's own console ----

    @Override
    public void m_213846_(Component message) {
        // This stub keeps each console message in a list until takeConsoleMessages hands it over,
        // where Minecraft's server writes it to its log.
        consoleMessages.add(message);
    }

    /** Hands over what was written to the server console since the last call and forgets it. */
    public List<Component> takeConsoleMessages() {
        List<Component> taken = new ArrayList<>(consoleMessages);
        consoleMessages.clear();
        return taken;
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }


    // ---- ticking and queued work ----

    public boolean m_129911_() {
        return running;
    }

    public void m_7570_(boolean wait) {
        // The wait flag is ignored in this stub, which only clears the running flag, whereas
        // Minecraft's server stops its thread and, when asked to wait, waits for it to end.
        running = false;
    }

    public int m_129921_() {
        return tickCount;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    @Override
    public void execute(Runnable task) {
        // This stub always queues the task until runAllTasks or a tick runs it, whereas
        // Minecraft's server can run it at once when called on its own thread.
        pendingTasks.add(task);
    }

    /** Runs the work queued so far. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    /** One server tick: queued work, then each level's clocks and entities. */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : new ArrayList<>(levels.values())) level.m_8793_(hasTimeLeft);
        runAllTasks();
    }

    /** Reads back each level's saved clock, chunks and entities, before the server has started. */
    public void loadLevels() {
        if (worldDirectory == null) return;
        for (ServerLevel level : levels.values()) ChunkSerializer.loadLevel(level, dataFolder(level.m_46472_()).getParentFile());
    }

    /** Saves each level's saved data, clock, chunks and entities, and in level.dat the ids of the registries, as Forge adds them there. */
    public boolean m_129885_(boolean suppressLog, boolean flush, boolean forced) {
        for (ServerLevel level : levels.values()) {
            level.m_8895_().m_78151_();
            ChunkSerializer.saveLevel(level, dataFolder(level.m_46472_()).getParentFile());
        }
        CompoundTag forge = new CompoundTag();
        forge.m_128365_("Registries", GameData.takeSnapshot());
        File levelFile = worldDirectory.resolve("level.dat").toFile();
        try {
            CompoundTag levelData = levelFile.exists() ? NbtIo.readCompressed(levelFile) : new CompoundTag();
            levelData.m_128365_("fml", forge);
            NbtIo.writeCompressed(levelData, levelFile);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return true;
    }

}
