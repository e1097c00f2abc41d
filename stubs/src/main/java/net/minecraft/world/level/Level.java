// Stand-in for Minecraft's level: blocks kept in chunks by position, block entities, entities (added, found by id, UUID and box, removed), game and day time, dimension key, random, border and height range.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    public final RandomSource random;
    public final boolean isClientSide;
    public static final ResourceKey<Level> OVERWORLD = f_46428_;
    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int height;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private final GameRules ownGameRules = new GameRules();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final RegistryAccess ownRegistryAccess = new RegistryAccess();
    private float rainLevel;
    private float thunderLevel;
    private long gameTime;
    private long dayTime;

    protected Level() {
        this(f_46428_, true, 0L, -64, 384);
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, long seed, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        // Seeds the random from the seed mixed with the dimension key's string hash, so runs
        // repeat, where Minecraft's level random is unseeded.
        this.f_46441_ = RandomSource.m_216335_(seed ^ dimension.toString().hashCode());
        this.random = f_46441_;
        this.isClientSide = isClientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public boolean isClientSide() {
        return f_46443_;
    }

    public ChunkSource m_7726_() {
        return chunkSource;
    }

    public RegistryAccess m_9598_() {
        return ownRegistryAccess;
    }

    public RegistryAccess registryAccess() {
        return m_9598_();
    }

    public <T> HolderGetter<T> m_246945_(ResourceKey<? extends Registry<? extends T>> registry) {
        Registry<T> found = m_9598_().m_175515_(registry);
        return found::m_203636_;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public RandomSource m_213780_() {
        return f_46441_;
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    public MinecraftServer getServer() {
        return m_7654_();
    }

    /**
     * Falls back to this level's own rules when m_7654_ gives null, which it does unless a
     * subclass overrides it, where Minecraft reads the rules from the level data.
     */
    public GameRules m_46469_() {
        MinecraftServer server = m_7654_();
        return server == null ? ownGameRules : server.m_129900_();
    }

    @Override
    public Difficulty m_46791_() {
        MinecraftServer server = m_7654_();
        return server == null ? Difficulty.NORMAL : server.difficulty();
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    public WorldBorder getWorldBorder() {
        return m_6857_();
    }

    public LevelLightEngine m_5518_() {
        return lightEngine;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    @Override
    public int m_141928_() {
        return height;
    }

    @Override
    public int m_141937_() {
        return minBuildHeight;
    }

    @Override
    public int m_5736_() {
        return 63;
    }

    // ---- time ----

    @Override
    public long m_46467_() {
        return gameTime;
    }

    public long getGameTime() {
        return m_46467_();
    }

    public long m_46468_() {
        return dayTime;
    }

    public boolean m_46462_() {
        // Night is day time 13000 up to 23000 within each 24000-tick day, where Minecraft goes by
        // how dark the sky is.
        long time = dayTime % 24000L;
        return time >= 13000L && time < 23000L;
    }

    public float m_46942_(float partialTick) {
        // Adds the partial tick to the day time, which Minecraft's version ignores.
        double fraction = ((dayTime % 24000L) + partialTick) / 24000.0D - 0.25D;
        fraction -= Math.floor(fraction);
        double smooth = 0.5D - Math.cos(fraction * Math.PI) / 2.0D;
        return (float) (fraction * 2.0D + smooth) / 3.0F;
    }

    /** setDayTime */
    public void m_8615_(long time) {
        dayTime = time;
    }

    /** The game time the server sends its clients. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    /** Moves the clocks on by one tick, as the server does each tick. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    // ---- weather ----

    public void m_46707_(float rainLevel) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel));
    }

    public void m_46734_(float thunderLevel) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel));
    }

    // ---- chunks ----

    /** The chunk at the position; a chunk asked for the first time is generated and announced with ChunkEvent.Load as a new chunk. */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        // Any chunk asked for is made on the spot, so this never returns null and m_7232_ answers
        // true for all.
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            generate(chunk);
            chunks.put(key, chunk);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
        }
        return chunk;
    }

    /** The chunks generated or read so far. */
    public Collection<LevelChunk> chunks() {
        return chunks.values();
    }

    /** Puts a chunk read from the save in its place, announced with ChunkEvent.Load as a chunk that is not new. */
    public void loadChunk(LevelChunk chunk) {
        chunks.put(chunk.m_7697_().m_45588_(), chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, false));
    }

    /** The chunk at the position if it was made already, else null. */
    public LevelChunk madeChunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** Fills a new chunk before it is announced; a level generates nothing by itself. */
    protected void generate(LevelChunk chunk) {
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    public boolean m_46805_(BlockPos pos) {
        return m_46739_(pos);
    }

    public boolean m_46739_(BlockPos pos) {
        return !m_151570_(pos) && pos.m_123341_() >= -30000000 && pos.m_123343_() >= -30000000
                && pos.m_123341_() < 30000000 && pos.m_123343_() < 30000000;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        return m_46745_(pos).m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!m_46739_(pos)) return false;
        // Only the chunk's state changes, with no neighbour or shape updates and no lighting,
        // whatever the flags; only bit 2 is read, to call m_7260_.
        BlockState previous = m_46745_(pos).m_6978_(pos, state, false);
        if (previous != null && (flags & 2) != 0) m_7260_(pos, previous, state, flags);
        return previous != null;
    }

    /** sendBlockUpdated: tells those who watch this level's blocks of a change; a level by itself tells no one. */
    public void m_7260_(BlockPos pos, BlockState previous, BlockState state, int flags) {
    }

    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        return m_46953_(pos, dropBlock, null);
    }

    public boolean m_46953_(BlockPos pos, boolean dropBlock, Entity entity) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        // The dropBlock flag and the entity are ignored, so nothing drops and no break effect
        // plays.
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    public boolean m_46855_(AABB box) {
        int minX = (int) Math.floor(box.f_82288_);
        int maxX = (int) Math.ceil(box.f_82291_);
        int minY = (int) Math.floor(box.f_82289_);
        int maxY = (int) Math.ceil(box.f_82292_);
        int minZ = (int) Math.floor(box.f_82290_);
        int maxZ = (int) Math.ceil(box.f_82293_);
        for (int x = minX; x < maxX; x++)
            for (int y = minY; y < maxY; y++)
                for (int z = minZ; z < maxZ; z++)
                    if (!m_8055_(new BlockPos(x, y, z)).m_60819_().m_76178_()) return true;
        return false;
    }

    public boolean m_45527_(BlockPos pos) {
        // Scans the column above for a non-air, fluid-free block passing m_280555_, rather than
        // reading sky light as Minecraft does.
        for (int y = pos.m_123342_() + 1; y < m_151558_(); y++) {
            BlockState state = m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_()));
            if (!state.m_60795_() && state.m_60819_().m_76178_() && state.m_280555_()) return false;
        }
        return true;
    }

    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return m_45527_(pos) ? 15 : 0;
        return 0;
    }

    public int m_6924_(Heightmap.Types type, int x, int z) {
        if (x < -30000000 || z < -30000000 || x >= 30000000 || z >= 30000000) return m_5736_() + 1;
        return m_6325_(x >> 4, z >> 4).m_5885_(type, x & 15, z & 15) + 1;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return m_6924_(type, x, z);
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return m_5452_(type, pos);
    }

    // ---- block entities ----

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (m_151570_(pos)) return null;
        return m_46745_(pos).m_7702_(pos);
    }

    public void m_46717_(BlockPos pos, BlockState state) {
        m_46745_(pos).m_8092_(true);
    }

    // ---- entities ----

    private boolean present(Entity entity) {
        return entity != null && !entity.m_213877_() && entity.m_9236_() == this;
    }

    public boolean m_7967_(Entity entity) {
        return addEntity(entity, false);
    }

    /** Adds an entity read from the save: listeners are told it was loaded from disk. */
    public boolean addLoadedEntity(Entity entity) {
        return addEntity(entity, true);
    }

    private boolean addEntity(Entity entity, boolean loadedFromDisk) {
        // Minecraft's base level adds no entity; here the level keeps them itself, refusing a
        // removed entity, an id or UUID held by another present entity, or a cancelled join.
        if (entity == null || entity.m_213877_()) return false;
        Entity existing = entities.get(entity.m_19879_());
        if (existing != null && existing != entity && present(existing)) return false;
        for (Entity other : entities.values()) {
            if (other != entity && present(other) && other.m_20148_().equals(entity.m_20148_())) return false;
        }
        if (entity.m_9236_() != this) entity.m_284127_(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk))) return false;
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    public Entity m_6815_(int id) {
        Entity entity = entities.get(id);
        return present(entity) ? entity : null;
    }

    public Entity getEntity(int id) {
        return m_6815_(id);
    }

    public Entity entityByUuid(UUID uuid) {
        for (Entity entity : entities.values()) if (present(entity) && entity.m_20148_().equals(uuid)) return entity;
        return null;
    }

    /** The entities in this level now, removed ones and ones that moved away left out. */
    public List<Entity> entityList() {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : entities.values()) if (present(entity)) list.add(entity);
        return list;
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && (predicate == null || predicate.test(entity))) found.add(entity);
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T cast = type.cast(entity);
                if (predicate == null || predicate.test(cast)) found.add(cast);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return m_6443_(type, box, predicate);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, null);
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entityList()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) if (player.m_20148_().equals(uuid)) return player;
        return null;
    }

    public Player m_45930_(Entity entity, double distance) {
        Player nearest = null;
        // A negative distance means no limit. The entity itself is skipped and spectators count,
        // where Minecraft leaves out spectators and does not skip the entity.
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : m_6907_()) {
            if (player == entity) continue;
            double d = player.m_20280_(entity);
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** Ticks every entity in the level once, then forgets the removed ones and the ones that left. */
    public void tickEntities() {
        for (Entity entity : entityList()) {
            if (present(entity)) entity.m_8119_();
        }
        List<Entity> leaving = new ArrayList<>();
        for (Entity entity : entities.values()) if (!present(entity)) leaving.add(entity);
        for (Entity entity : leaving) {
            entities.remove(entity.m_19879_());
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    // ---- collisions ----

    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        int minX = (int) Math.floor(box.f_82288_);
        int maxX = (int) Math.floor(box.f_82291_);
        int minY = (int) Math.floor(box.f_82289_);
        int maxY = (int) Math.floor(box.f_82292_);
        int minZ = (int) Math.floor(box.f_82290_);
        int maxZ = (int) Math.floor(box.f_82293_);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = m_8055_(pos);
                    if (state.m_60795_()) continue;
                    VoxelShape shape = state.m_60742_(this, pos, new EntityCollisionContext(entity));
                    for (AABB part : shape.m_83299_()) {
                        if (part.m_82386_(x, y, z).m_82381_(box)) {
                            // The shape is added in the block's own coordinates, not moved to its
                            // position as in Minecraft, and shapes reaching in from blocks outside
                            // the box are missed.
                            shapes.add(shape);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }

    public boolean m_45756_(Entity entity, AABB box) {
        // Checks block shapes only, where Minecraft also counts entity collision shapes and the
        // world border.
        return !m_186434_(entity, box).iterator().hasNext();
    }

    public boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    public boolean noCollision(Entity entity, AABB box) {
        return m_45756_(entity, box);
    }

    // ---- sounds, particles and explosions: nothing is heard or drawn ----

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_5594_(player, pos, sound, source, volume, pitch);
    }

    public void m_7605_(Entity entity, byte event) {
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Any interaction other than NONE destroys blocks, with no decay or mob griefing rule
        // checked as in Minecraft, and the explosion hurts no entity.
        Explosion.BlockInteraction blocks = interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY;
        Explosion explosion = new Explosion(this, source, x, y, z, radius, blocks);
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this))) return explosion;
        explosion.m_46061_();
        return explosion;
    }

    @Override
    public void close() {
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }
}
