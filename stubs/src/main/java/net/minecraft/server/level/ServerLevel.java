// Stand-in for Minecraft's server level: blocks, entities, time, weather, forced chunks and saved data of one dimension on the server.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager;
    private final long seed;
    private final Set<Long> forcedChunks = new HashSet<>();
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private float sharedSpawnAngle;
    private int clearWeatherTime;
    private int rainTime;
    private boolean raining;
    private boolean thundering;
    private List<BlockState> ground = List.of();
    private int groundBottom;
    /** Who is sent the blocks that change here, as the chunk holders send them to the players who see their chunks. */
    private final List<Consumer<BlockPos>> blockWatchers = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, int minBuildHeight, int height, File dataFolder) {
        super(dimension, false, seed, minBuildHeight, height);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(dataFolder);
        this.structureManager = new StructureManager(this);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    public long m_7328_() {
        return seed;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public LevelLightEngine m_5518_() {
        return chunkSource.m_7827_();
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public DimensionDataStorage getDataStorage() {
        return m_8895_();
    }

    public StructureManager m_215010_() {
        return structureManager;
    }

    @Override
    public RegistryAccess m_9598_() {
        return server.m_206579_();
    }

    public RecipeManager m_7465_() {
        return server.m_129894_();
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        // Inhabited time and moon brightness are zero here, where the game reads them from the
        // chunk and the sky.
        return new DifficultyInstance(m_46791_(), m_46468_(), 0L, 0.0F);
    }

    /** Gives this level a flat generated ground: one layer of blocks for each height, from the lowest given up, as a flat world lays them. */
    public ServerLevel setGround(int lowest, List<BlockState> layers) {
        this.groundBottom = lowest;
        this.ground = List.copyOf(layers);
        return this;
    }

    @Override
    protected void generate(LevelChunk chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int layer = 0; layer < ground.size(); layer++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunk.m_6978_(pos.m_122178_(chunk.m_7697_().m_45604_() + x, groundBottom + layer, chunk.m_7697_().m_45605_() + z), ground.get(layer), false);
                }
            }
        }
    }

    @Override
    public void m_7260_(BlockPos pos, BlockState previous, BlockState state, int flags) {
        for (Consumer<BlockPos> watcher : blockWatchers) watcher.accept(pos.m_7949_());
    }

    public void watchBlocks(Consumer<BlockPos> watcher) {
        blockWatchers.add(watcher);
    }

    public void unwatchBlocks(Consumer<BlockPos> watcher) {
        blockWatchers.remove(watcher);
    }

    // ---- entities ----

    public Entity m_8791_(UUID uuid) {
        return entityByUuid(uuid);
    }

    public Iterable<Entity> m_8583_() {
        return entityList();
    }

    public Iterable<Entity> getAllEntities() {
        return m_8583_();
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entityList()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public List<ServerPlayer> players() {
        return m_6907_();
    }

    public boolean m_143340_(BlockPos pos) {
        // Entities tick by chunk column, at any height.
        return m_46739_(new BlockPos(pos.m_123341_(), m_141937_(), pos.m_123343_()));
    }

    /**
     * Always true here; the game asks its entity manager.
     */
    public boolean m_143319_(long chunkPos) {
        return true;
    }

    // ---- spawn, weather and forced chunks ----

    public BlockPos m_220360_() {
        return sharedSpawnPos;
    }

    public BlockPos getSharedSpawnPos() {
        return m_220360_();
    }

    public float m_220361_() {
        return sharedSpawnAngle;
    }

    /**
     * The game also moves its spawn chunk ticket to the new position; this stub stores the values
     * only.
     */
    public void m_8733_(BlockPos pos, float angle) {
        this.sharedSpawnPos = pos.m_7949_();
        this.sharedSpawnAngle = angle;
    }

    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /**
     * Only remembered in a set here; the game also saves it and adds or removes a forced ticket.
     */
    public boolean m_8602_(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    // ---- effects: nothing is drawn or heard ----

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        // No packet is sent; this only counts players whose squared distance is under 1024.
        for (ServerPlayer player : m_6907_()) if (player.m_20275_(x, y, z) < 1024.0D) sent++;
        return sent;
    }

    /**
     * Does nothing here; the game passes the event to its listeners.
     */
    public void gameEvent(Entity entity, GameEvent event, Vec3 position) {
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return m_5452_(type, pos);
    }

    /** One server tick of this level: its clocks, natural spawning and random ticks near its players, then its entities, each first asked whether it despawns. */
    public void m_8793_(java.util.function.BooleanSupplier hasTimeLeft) {
        tickTime();
        // Timers only count down here; raining and thundering never change, unlike in the game's
        // weather cycle.
        if (rainTime > 0) rainTime--;
        if (clearWeatherTime > 0) clearWeatherTime--;
        NaturalSpawner.tick(this);
        int randomTickSpeed = m_46469_().m_46215_(GameRules.f_46143_);
        for (ChunkPos pos : NaturalSpawner.near(this)) m_8714_(m_6325_(pos.f_45578_, pos.f_45579_), randomTickSpeed);
        for (Entity entity : entityList()) entity.m_6043_();
        tickEntities();
    }

    /** tickChunk: in each section holding a randomly ticking block, as many blocks as the random tick speed, picked at random, get a random tick. */
    public void m_8714_(LevelChunk chunk, int randomTickSpeed) {
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int index = 0; index < sections.length; index++) {
            // Only block states get random ticks here; the game also random-ticks fluids and may
            // strike lightning or form snow and ice.
            if (!sections[index].m_62988_()) continue;
            int bottom = chunk.m_151568_(index) << 4;
            for (int pick = 0; pick < randomTickSpeed; pick++) {
                BlockPos pos = new BlockPos(chunk.m_7697_().m_45604_() + f_46441_.m_188503_(16), bottom + f_46441_.m_188503_(16),
                        chunk.m_7697_().m_45605_() + f_46441_.m_188503_(16));
                BlockState state = sections[index].m_62982_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                if (state.m_60823_()) state.m_222972_(this, pos, f_46441_);
            }
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + m_46472_().m_135782_() + "]";
    }
}
