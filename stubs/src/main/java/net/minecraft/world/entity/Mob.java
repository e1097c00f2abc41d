// Stand-in for Minecraft's mob: goal and target selectors (goals registered in m_8099_ and ticked each server tick), target, controls, navigation, persistence, no-AI flag, melee attack.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class Mob extends LivingEntity {
    protected int f_21364_;
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected JumpControl f_21343_;
    protected PathNavigation f_21344_;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean noAi;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = m_6037_(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22282_);
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    protected void m_8099_() {
    }

    // ---- save ----
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("CanPickUpLoot", canPickUpLoot);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        // A missing CanPickUpLoot tag sets false here, where Minecraft leaves the current value as
        // it is.
        canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        noAi = tag.m_128471_("NoAI");
    }

    // ---- riding and home ----
    @Override
    public LivingEntity m_6688_() {
        return !m_21525_() && m_146895_() instanceof Mob mob ? mob : null;
    }

    public void m_21446_(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public boolean m_21536_() {
        return restrictRadius != -1.0F;
    }

    public BlockPos m_21534_() {
        return restrictCenter;
    }

    public float m_21535_() {
        return restrictRadius;
    }

    // ---- target ----
    public LivingEntity m_5448_() {
        return target;
    }

    /** getExperienceReward: the mob's experience reward */
    @Override
    public int m_213860_() {
        return f_21364_;
    }

    /** setTarget: Forge's target change event first; a cancelled change keeps the old target. */
    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (!MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }

    // ---- controls ----
    public LookControl m_21563_() {
        return f_21365_;
    }

    public MoveControl m_21566_() {
        return f_21342_;
    }

    public JumpControl m_21569_() {
        return f_21343_;
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    public Sensing m_21574_() {
        return sensing;
    }

    // ---- flags ----
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean m_21525_() {
        return noAi;
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    protected boolean m_8028_() {
        return false;
    }

    // Leaves on peaceful when it should; unless persistent, Forge's AllowDespawn decides, else it leaves when no player is within 128 blocks.
    @Override
    public void m_6043_() {
        if (m_9236_() == null) return;
        if (m_9236_().m_46791_() == Difficulty.PEACEFUL && m_8028_()) {
            m_146870_();
            return;
        }
        if (persistenceRequired || !(m_9236_() instanceof ServerLevelAccessor level)) return;
        MobSpawnEvent.AllowDespawn despawn = new MobSpawnEvent.AllowDespawn(this, level);
        MinecraftForge.EVENT_BUS.post(despawn);
        if (despawn.getResult() == Event.Result.DENY) return;
        if (despawn.getResult() == Event.Result.ALLOW) {
            m_146870_();
            return;
        }
        // Minecraft takes the far limit from the mob's category and also despawns at random past
        // 32 blocks; this stub has only the fixed 128.
        Player nearest = m_9236_().m_45930_(this, -1.0D);
        if (nearest != null && m_6785_(nearest.m_20280_(this)) && nearest.m_20280_(this) > 128.0D * 128.0D) m_146870_();
    }

    public boolean m_6573_(Player player) {
        return true;
    }

    // ---- spawning ----
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        // Data comes back unchanged; Minecraft's also adds a random follow-range modifier and
        // picks handedness.
        return data;
    }

    public boolean m_6914_(LevelReader level) {
        return !(level instanceof Level world) || world.m_45786_(this);
    }

    // ---- interaction ----
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Minecraft's first handles leads, name tags and spawn eggs; this stub goes straight to
        // the mob's own handler.
        if (!m_6084_()) return InteractionResult.PASS;
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- combat ----
    @Override
    public boolean m_7327_(Entity target) {
        // Only attribute damage and knockback apply here; Minecraft's adds enchantment bonuses and
        // fire aspect, slows the attacker and can disable a player's shield.
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hurt) {
            double knockback = m_21204_().m_22171_(Attributes.f_22282_) ? m_21133_(Attributes.f_22282_) : 0.0D;
            if (knockback > 0.0D && target instanceof LivingEntity living) {
                double yaw = Math.toRadians(m_146908_());
                living.m_147240_(knockback * 0.5D, Math.sin(yaw), -Math.cos(yaw));
            }
        }
        m_21335_(target);
        return hurt;
    }

    // ---- AI tick ----
    @Override
    protected void m_6140_() {
        if (m_21525_()) return;
        sensing.m_26789_();
        // Both selectors run a full tick on every call, whereas Minecraft's alternates full ticks
        // with ticking only the running goals.
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
    }

    protected void m_8024_() {
    }

    /** isSunBurnTick: daytime on the server, out of water, under open sky at the eyes. */
    protected boolean m_21527_() {
        // Unlike Minecraft, there is no brightness threshold or random chance here.
        if (m_9236_() == null || m_9236_().f_46443_ || m_9236_().m_46462_() || m_20069_()) return false;
        return m_9236_().m_45527_(BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_()));
    }

    public void setNoAi(boolean noAi) {
        m_21557_(noAi);
    }

    public void setPersistenceRequired() {
        m_21530_();
    }
}
