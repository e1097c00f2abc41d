// Stand-in for Minecraft's entity base: position, rotation, motion, level, id, UUID, tags, persistent data, Forge capabilities, riding, removal; tick and save call the overridable hooks.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.entity.EntityEvent;

public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources NO_LEVEL_DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = new Vec3(0.0D, 0.0D, 0.0D);
    private AABB bb = new AABB(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean sprinting;
    private boolean invulnerable;
    private boolean silent;
    private boolean invisible;
    private boolean glowing;
    private boolean onGround;
    private boolean shiftKeyDown;
    private int airSupply = 300;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Collection<ItemEntity> capturedDrops;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    public float f_19860_;
    public float f_19789_;
    // Fall distance under its mapped name, as one caller writes it; nothing in the stand-in reads either.
    public float fallDistance;
    public int f_19797_;
    // Tick count and hurt mark under their mapped names, as some callers use them; kept in step with f_19797_ and f_19864_ each tick.
    public int tickCount;
    public boolean hurtMarked;
    public int f_19802_;
    public boolean f_19811_;
    public boolean f_19812_;
    public boolean f_19794_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;

    protected Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.eyeHeight = m_6380_(pose, dimensions);
        this.m_6034_(0.0D, 0.0D, 0.0D);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() {
            return destroy;
        }

        public boolean m_146966_() {
            return save;
        }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    /**
     * Does nothing here; the game's version refreshes the size when the synced pose changes, and
     * pose here is a plain field.
     */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    // ---- identity ----
    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return f_19820_;
    }

    public void m_20084_(UUID uuid) {
        this.f_19820_ = uuid;
    }

    public String m_20149_() {
        return f_19820_.toString();
    }

    public String m_6302_() {
        return m_20149_();
    }

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    public void m_284127_(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public DamageSources m_269291_() {
        return level != null ? level.m_269111_() : NO_LEVEL_DAMAGE_SOURCES;
    }

    // ---- tags and persistent data ----
    public Set<String> m_19880_() {
        return tags;
    }

    public Set<String> getTags() {
        return m_19880_();
    }

    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- position ----
    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public double m_20188_() {
        return y + eyeHeight;
    }

    public int m_146903_() {
        return (int) Math.floor(x);
    }

    public int m_146904_() {
        return (int) Math.floor(y);
    }

    public int m_146907_() {
        return (int) Math.floor(z);
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return new BlockPos(m_146903_(), m_146904_(), m_146907_());
    }

    public ChunkPos m_146902_() {
        return new ChunkPos(m_146903_() >> 4, m_146907_() >> 4);
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public Vec3 m_20299_(float partialTick) {
        return new Vec3(lerp(partialTick, f_19854_, x), lerp(partialTick, f_19855_, y) + eyeHeight, lerp(partialTick, f_19856_, z));
    }

    public Vec3 m_20318_(float partialTick) {
        return new Vec3(lerp(partialTick, f_19854_, x), lerp(partialTick, f_19855_, y), lerp(partialTick, f_19856_, z));
    }

    private static double lerp(float t, double from, double to) {
        return from + t * (to - from);
    }

    public void m_20343_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        float w = dimensions.f_20377_ / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + dimensions.f_20378_, z + w);
    }

    public void m_146884_(Vec3 position) {
        m_6027_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public void m_6027_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_146867_();
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level == this.level) {
            m_7678_(x, y, z, yRot, xRot);
            return true;
        }
        if (this instanceof ServerPlayer player) {
            player.m_8999_(level, x, y, z, yRot, xRot);
            return true;
        }
        return changeDimension(level, new ITeleporter() {
            @Override
            public PortalInfo getPortalInfo(Entity entity, ServerLevel destination, Function<ServerLevel, PortalInfo> defaultPortalInfo) {
                return new PortalInfo(new Vec3(x, y, z), m_20184_(), yRot, xRot);
            }
        }) != null;
    }

    public void m_146867_() {
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    // No portals are kept by the stand-in host, so the entity arrives where it stood.
    public Entity m_5489_(ServerLevel destination) {
        return changeDimension(destination, new ITeleporter() {
        });
    }

    // Forge's dimension change: the teleporter picks where the entity lands; a copy of it (same UUID and data) joins the
    // destination and this one is removed.
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        if (!(level instanceof ServerLevel source) || m_213877_() || destination == level) return null;
        PortalInfo info = teleporter.getPortalInfo(this, destination, ignored -> new PortalInfo(m_20182_(), m_20184_(), yRot, xRot));
        if (info == null) return null;
        Entity moved = teleporter.placeEntity(this, source, destination, yRot, reposition -> {
            Entity copy = type.m_20615_(destination);
            if (copy == null) return null;
            copy.m_20258_(m_20240_(new CompoundTag()));
            copy.m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
            copy.m_20256_(info.f_77677_);
            destination.m_7967_(copy);
            return copy;
        });
        if (moved != null && moved != this) m_142687_(RemovalReason.CHANGED_DIMENSION);
        return moved;
    }

    // ---- rotation ----
    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        // Stores any value, NaN included; the game's setter keeps the old yaw when given a
        // non-finite number.
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        // Clamps pitch to minus 90 through 90, as the game's turn method does, though the game's
        // own setter stores the value unclamped; a NaN still passes through this clamp. Example:
        // 120 becomes 90.
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    public float m_5686_(float partialTick) {
        return partialTick == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partialTick;
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    /**
     * Only pitch is blended with partialTick; yaw is the current yRot, where the game blends yaw
     * from the previous tick too.
     */
    public Vec3 m_20252_(float partialTick) {
        double pitch = Math.toRadians(m_5686_(partialTick));
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.f_82479_ - from.f_82479_;
        double dy = target.f_82480_ - from.f_82480_;
        double dz = target.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        // The angles are not wrapped here, so yaw can fall to minus 270 degrees (atan2 gives minus
        // 180 to 180, then minus 90), where the game wraps both to minus 180 through 180; the
        // previous-tick rotation is also left as it was, which the game resets.
        m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        m_5616_(yRot);
    }

    // ---- motion ----
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void m_6478_(MoverType type, Vec3 movement) {
        // Moves straight by the vector with no block collision, ground check or fall handling, all
        // of which the game's move method performs.
        m_6034_(x + movement.f_82479_, y + movement.f_82480_, z + movement.f_82481_);
    }

    /** moveRelative: the input, at most one long, at that speed along the entity's facing, added to its motion. */
    public void m_19920_(float speed, Vec3 input) {
        double length = input.m_82556_();
        if (length < 1.0E-7D) return;
        Vec3 step = (length > 1.0D ? input.m_82541_() : input).m_82490_(speed);
        double sin = Math.sin(Math.toRadians(yRot));
        double cos = Math.cos(Math.toRadians(yRot));
        m_20256_(deltaMovement.m_82520_(step.f_82479_ * cos - step.f_82481_ * sin, step.f_82480_, step.f_82481_ * cos + step.f_82479_ * sin));
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    // ---- size and box ----
    public AABB m_20191_() {
        return bb;
    }

    public AABB m_6921_() {
        return bb.m_82400_(0.5D);
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type == null ? dimensions : type.m_20680_();
    }

    // Works the size out again for the pose; Forge's size event may replace size and eye height.
    public void m_6210_() {
        EntityDimensions size = m_6972_(pose);
        EntityEvent.Size event = new EntityEvent.Size(this, size, m_6380_(pose, size));
        MinecraftForge.EVENT_BUS.post(event);
        this.dimensions = event.getNewSize();
        this.eyeHeight = event.getNewEyeHeight();
        m_6034_(x, y, z);
    }

    protected float m_6380_(Pose pose, EntityDimensions size) {
        return size.f_20378_ * 0.85F;
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public Pose m_20089_() {
        return pose;
    }

    /**
     * Only stores the pose; the game stores it in synced data, which refreshes size and eye
     * height, while here m_6210_ must be called for that.
     */
    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    public boolean m_6783_(double distance) {
        double size = (dimensions.f_20377_ * 2.0D + dimensions.f_20378_) / 3.0D * 64.0D;
        return distance < size * size;
    }

    // ---- distance ----
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 position) {
        return m_20275_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    // ---- names ----
    public Component m_7755_() {
        return customName != null ? customName : Component.m_237115_(type == null ? "entity.unknown" : type.m_20675_());
    }

    /**
     * Returns the plain name; the game's version formats it for the entity's team and adds hover
     * and insertion styling.
     */
    public Component m_5446_() {
        return m_7755_();
    }

    public Component m_7770_() {
        return customName;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    public void m_213846_(Component message) {
    }

    // No scoreboard teams are kept by the stand-in host, so no entity is on a team.
    public Team m_5647_() {
        return null;
    }

    public boolean m_7307_(Entity other) {
        Team team = m_5647_();
        return team != null && team == other.m_5647_();
    }

    public boolean m_20310_(int level) {
        return false;
    }

    // ---- flags ----
    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_142038_() {
        return glowing;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** getDirection: the horizontal direction the entity faces */
    public Direction m_6350_() {
        return Direction.m_122364_(m_146908_());
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) {
        shiftKeyDown = down;
    }

    public boolean m_6047_() {
        return shiftKeyDown;
    }

    public boolean m_5825_() {
        return type != null && type.m_20672_();
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_6072_() {
        return true;
    }

    public boolean m_6063_() {
        return true;
    }

    public boolean m_142391_() {
        return true;
    }

    /** onBelowWorld: an entity fallen out of the world is gone. */
    protected void m_6088_() {
        m_146870_();
    }

    /**
     * Always false, like the lava and fluid-push checks below; the game reports whether the entity
     * touched water during its last update.
     */
    public boolean m_20069_() {
        return false;
    }

    public boolean m_20072_() {
        return m_20069_();
    }

    public boolean m_20077_() {
        return false;
    }

    public boolean m_6069_() {
        return false;
    }

    protected boolean m_20073_() {
        return false;
    }

    public boolean m_204031_(TagKey<Fluid> fluid, double force) {
        return false;
    }

    public int m_6062_() {
        return 300;
    }

    public void m_20301_(int air) {
        this.airSupply = air;
    }

    public void m_20254_(int seconds) {
        // Takes the larger of the current ticks and seconds times 20, so 3 seconds gives 60; the
        // game also reduces this by fire protection on living entities.
        this.remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    public void m_20095_() {
        this.remainingFireTicks = 0;
    }

    // ---- riding ----
    public Entity m_20202_() {
        return vehicle;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    // Who steers this entity; plain entities are steered by no one.
    public LivingEntity m_6688_() {
        return null;
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        // The force flag is ignored and no ride event is posted; the game rejects a vehicle that
        // rides this entity, even indirectly, and unless forced checks that both sides allow the
        // ride.
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** getDismountLocationForPassenger: a rider getting off is let down on top of this entity. */
    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(x, m_20191_().f_82292_, z);
    }

    public void m_20153_() {
        for (Entity passenger : List.copyOf(passengers)) passenger.m_8127_();
    }

    public void m_19956_(Entity passenger, MoveFunction move) {
        if (passengers.contains(passenger)) move.m_20372_(passenger, x, y + dimensions.f_20378_ * 0.75D, z);
    }

    // ---- life ----
    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    public void m_142687_(RemovalReason reason) {
        m_142467_(reason);
    }

    public void m_142467_(RemovalReason reason) {
        // The first reason given sticks. Riders are always let off and the entity always leaves
        // its vehicle, whereas the game leaves the vehicle only for reasons that destroy the
        // entity.
        if (removalReason == null) removalReason = reason;
        m_20153_();
        m_8127_();
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void discard() {
        m_146870_();
    }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    // The level asks each entity before its tick whether it should despawn.
    public void m_6043_() {
    }

    public void onAddedToWorld() {
    }

    public void onRemovedFromWorld() {
    }

    public void m_6452_(ServerPlayer player) {
    }

    public void m_6457_(ServerPlayer player) {
    }

    // ---- damage ----
    public boolean m_6673_(DamageSource source) {
        // The game also treats fire-immune entities as immune to fire damage and lets a creative
        // player's damage through; neither rule is applied here.
        return m_213877_() || invulnerable && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        f_19864_ = true;
        return false;
    }

    public boolean m_6097_() {
        return true;
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void m_6123_(Player player) {
    }

    public ItemEntity m_5552_(ItemStack stack, float offsetY) {
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, x, y + offsetY, z, stack);
        item.m_32010_(10);
        if (capturedDrops != null) capturedDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    // Forge's drop capture: while a collection is set, dropped items go into it instead of the level; returns the previous one.
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> drops) {
        Collection<ItemEntity> previous = capturedDrops;
        capturedDrops = drops;
        return previous;
    }

    public Collection<ItemEntity> captureDrops() {
        return capturedDrops;
    }

    // Sounds are not played by the stand-in host.
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    public void m_216990_(SoundEvent sound) {
        m_5496_(sound, 1.0F, 1.0F);
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    // ---- tick ----
    public void m_8119_() {
        m_6075_();
    }

    public void m_6075_() {
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        // Burning only counts down here; the game also deals fire damage once a second to entities
        // that are not fire-immune.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (f_19802_ > 0) f_19802_--;
        f_19797_++;
        tickCount = f_19797_;
        if (hurtMarked) {
            f_19864_ = true;
            hurtMarked = false;
        }
        if (level != null && y < level.m_141937_() - 64) m_6088_();
    }

    // ---- save and load ----
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(x, y, z));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        // Rotation is written as two separate floats and Fire and Air as ints, where the game
        // writes one Rotation list and shorts, so saves differ in layout from the game's.
        tag.m_128350_("YRot", yRot);
        tag.m_128350_("XRot", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        // The custom name is stored as its plain text and read back as literal text, so styling is
        // lost; the game stores it as JSON.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (!caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        // Passengers are not written here, unlike the game, which saves them in a nested list.
        m_7380_(tag);
        return tag;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) list.add(DoubleTag.valueOf(value));
        return list;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        ListTag motion = tag.m_128437_("Motion", 6);
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        m_146922_(tag.m_128457_("YRot"));
        m_146926_(tag.m_128457_("XRot"));
        m_146867_();
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128451_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        if (tag.m_128441_("Tags")) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        m_7378_(tag);
    }

    public boolean m_20223_(CompoundTag tag) {
        if (removalReason != null && !removalReason.m_146966_()) return false;
        ResourceLocation id = type == null ? null : BuiltInRegistries.f_256780_.m_7981_(type);
        if (id == null) return false;
        tag.m_128359_("id", id.toString());
        m_20240_(tag);
        return true;
    }

    // ---- the same members under their mapped names, as some callers use them ----
    public boolean isAlive() {
        return m_6084_();
    }

    public boolean isRemoved() {
        return m_213877_();
    }

    public boolean isSpectator() {
        return m_5833_();
    }

    public boolean isInvulnerable() {
        return m_20147_();
    }

    public void setInvulnerable(boolean invulnerable) {
        m_20331_(invulnerable);
    }

    public void setInvisible(boolean invisible) {
        m_6842_(invisible);
    }

    public boolean isAlliedTo(Entity other) {
        return m_7307_(other);
    }

    public int getId() {
        return m_19879_();
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public boolean addTag(String tag) {
        return m_20049_(tag);
    }

    public void setCustomName(Component name) {
        m_6593_(name);
    }

    public void setCustomNameVisible(boolean visible) {
        m_20340_(visible);
    }

    public double getX() {
        return m_20185_();
    }

    public double getY() {
        return m_20186_();
    }

    public double getZ() {
        return m_20189_();
    }

    public float getYRot() {
        return m_146908_();
    }

    public Vec3 position() {
        return m_20182_();
    }

    public Vec3 getEyePosition() {
        return m_146892_();
    }

    public Vec3 getPosition(float partialTick) {
        return m_20318_(partialTick);
    }

    public Vec3 getLookAngle() {
        return m_20154_();
    }

    public float getBbWidth() {
        return m_20205_();
    }

    public float getBbHeight() {
        return m_20206_();
    }

    public double distanceToSqr(Vec3 position) {
        return m_20238_(position);
    }

    public double distanceToSqr(Entity other) {
        return m_20280_(other);
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    public float getXRot() {
        return m_146909_();
    }

    public void setYRot(float yRot) {
        m_146922_(yRot);
    }

    public void setYHeadRot(float yHeadRot) {
        m_5616_(yHeadRot);
    }

    public Vec3 getDeltaMovement() {
        return m_20184_();
    }

    public MinecraftServer getServer() {
        return m_20194_();
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void setDeltaMovement(Vec3 motion) {
        m_20256_(motion);
    }

    public void setDeltaMovement(double x, double y, double z) {
        m_20334_(x, y, z);
    }

    public AABB getBoundingBox() {
        return m_20191_();
    }

    // What the view ray from the eyes hits within the distance: the first block outline, else a miss.
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = m_20299_(partialTick);
        Vec3 view = m_20252_(partialTick);
        Vec3 to = from.m_82520_(view.f_82479_ * distance, view.f_82480_ * distance, view.f_82481_ * distance);
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public boolean isPassenger() {
        return m_20159_();
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        return m_7998_(vehicle, force);
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        m_7618_(anchor, target);
    }
}
