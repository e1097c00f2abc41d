// Stand-in for Minecraft's living entity: health from attributes, kept as synched data (so a client's copy shows it), attributes with modifiers, active effects, equipment, damage and death (posting Forge's living events), knockback, falling by the gravity attribute with fall damage (posting Forge's fall event), an item used over its use duration (posting Forge's item use events).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected Brain<?> f_20939_ = new Brain<>();
    /** DATA_HEALTH_ID: health is synched data, so each client's copy shows it */
    private static final EntityDataAccessor<Float> f_20961_ = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);
    private float absorptionAmount;
    private float lastHurt;
    protected boolean f_20890_;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    protected Player f_20888_;
    /** The item being used over its duration, and the ticks its use has left. */
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public float f_20920_;
    public float f_20921_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    /** The movement input, sideways and forward, and whether it jumps (a mob's forward input is its speed). */
    public float f_20900_;
    public float f_20902_;
    public boolean f_20899_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.m_22297_(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : m_21183_().m_22265_());
        m_21153_(m_21233_());
        this.f_20885_ = m_146908_();
        this.f_20883_ = m_146908_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22285_)
                .m_22266_(ForgeMod.ENTITY_GRAVITY.get());
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(f_20961_, 1.0F);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128350_("AbsorptionAmount", absorptionAmount);
        tag.m_128405_("DeathTime", f_20919_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Unlike the game, Health is stored without clamping to maximum health, and attributes and
        // effects are neither saved nor loaded.
        if (tag.m_128441_("Health")) this.f_19804_.m_135381_(f_20961_, tag.m_128457_("Health"));
        absorptionAmount = tag.m_128457_("AbsorptionAmount");
        f_20919_ = tag.m_128451_("DeathTime");
    }

    // ---- attributes and health ----
    public AttributeMap m_21204_() {
        return attributes;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    public double m_21172_(Attribute attribute) {
        return attributes.m_22185_(attribute);
    }

    public float m_21223_() {
        return this.f_19804_.m_135370_(f_20961_);
    }

    public void m_21153_(float health) {
        this.f_19804_.m_135381_(f_20961_, Math.max(0.0F, Math.min(m_21233_(), health)));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public float getMaxHealth() {
        return m_21233_();
    }

    public void m_5634_(float amount) {
        // No Forge heal event is posted here; in the game one may cancel the heal or change its
        // amount.
        if (m_21223_() > 0.0F) m_21153_(m_21223_() + amount);
    }

    public float m_6103_() {
        return absorptionAmount;
    }

    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return m_6084_() && !m_5833_();
    }

    public Brain<?> m_6274_() {
        return f_20939_;
    }

    public boolean m_6162_() {
        return false;
    }

    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    // ---- effects ----
    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect) {
        return m_7292_(effect);
    }

    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        if (!m_7301_(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            effect.m_19544_().m_6385_(this, attributes, effect.m_19564_());
            return true;
        }
        if (old.m_19558_(effect)) {
            effect.m_19544_().m_6386_(this, attributes, old.m_19564_());
            effect.m_19544_().m_6385_(this, attributes, old.m_19564_());
            return true;
        }
        return false;
    }

    public boolean m_7301_(MobEffectInstance effect) {
        // Always true here; the game refuses poison and regeneration to undead mobs and posts
        // Forge's applicable event, whose result may refuse any effect.
        return true;
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance active = activeEffects.get(effect);
        if (active == null || MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, active))) return false;
        MobEffectInstance removed = activeEffects.remove(effect);
        effect.m_6386_(this, attributes, removed.m_19564_());
        return true;
    }

    protected void m_21217_() {
        Iterator<Map.Entry<MobEffect, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        List<MobEffectInstance> expired = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance effect = it.next().getValue();
            if (!effect.m_19552_(this)) expired.add(effect);
        }
        for (MobEffectInstance effect : expired) {
            if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, effect))) continue;
            if (activeEffects.remove(effect.m_19544_(), effect)) effect.m_19544_().m_6386_(this, attributes, effect.m_19564_());
        }
    }

    // ---- equipment ----
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        // Unlike the game, a swing past half its length is not restarted, the item's swing hook is
        // not asked and updateSelf is ignored.
        if (!f_20911_ || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    public float m_21324_(float partialTick) {
        float delta = f_20921_ - f_20920_;
        if (delta < 0.0F) delta++;
        return f_20920_ + delta * partialTick;
    }

    protected void m_21203_() {
        if (f_20911_) {
            f_20913_++;
            // The swing always lasts 6 ticks here; in the game haste shortens it and mining
            // fatigue lengthens it.
            if (f_20913_ >= 6) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        f_20921_ = f_20913_ / 6.0F;
    }

    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    /** stopUsingItem */
    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    /** startUsingItem: the held item's use begins when it lasts. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        // No Forge start event is posted, so listeners cannot change or cancel the duration as
        // they can in the game.
        if (m_6117_() || stack.m_41779_() <= 0) return;
        useItem = stack;
        useItemRemaining = stack.m_41779_();
        f_20912_ = hand;
    }

    /** Each tick of a use, while the hand still holds the item: on the server the use finishes when no tick is left. */
    private void updateUsingItem() {
        ItemStack held = m_21120_(f_20912_);
        if (held.m_41720_() != useItem.m_41720_()) {
            m_5810_();
            return;
        }
        useItem = held;
        // No Forge tick event or item tick call is made here, and an item the game finishes only
        // on release, such as the crossbow, finishes here when its time runs out.
        if (--useItemRemaining <= 0 && !m_9236_().f_46443_) m_8095_();
    }

    /** completeUsingItem: the item's finish, Forge's finish event with the item as it was used, then the hand holds what is left. */
    protected void m_8095_() {
        ItemStack used = useItem.m_41777_();
        ItemStack after = useItem.m_41671_(m_9236_(), this);
        // A result stack a listener sets on the finish event is ignored here, unlike the game,
        // which puts that stack in the hand.
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used));
        if (after != useItem) m_21008_(f_20912_, after);
        m_5810_();
    }

    /** eat: the food's effects, and one of the stack is eaten unless the eater builds instantly. */
    public ItemStack m_5584_(Level level, ItemStack food) {
        food.m_41720_().m_41473_().giveEffects(this);
        if (!(this instanceof Player player) || !player.m_150110_().f_35937_) food.m_41774_(1);
        return food;
    }

    public boolean m_21254_() {
        // Always false here, as are the next two, so no entity blocks, glides or sleeps; the game
        // reads these from the item in use, flags and bed.
        return false;
    }

    public boolean m_21255_() {
        return false;
    }

    public boolean m_5803_() {
        return false;
    }

    // ---- combat memory ----
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public void m_6703_(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    public void m_21335_(Entity target) {
        this.lastHurtMob = target instanceof LivingEntity living ? living : null;
    }

    public LivingEntity m_21232_() {
        if (f_20888_ != null) return f_20888_;
        return lastHurtByMob;
    }

    public boolean m_7327_(Entity target) {
        m_21335_(target);
        return false;
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0D) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    // ---- damage and death ----
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_() == null || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living && living != this) {
            m_6703_(living);
            living.m_21335_(this);
            // Here f_20888_ stays set for good; in the game the player's credit lapses 100 ticks
            // after the last hit.
            if (attacker instanceof Player player) f_20888_ = player;
        }
        f_19864_ = true;
        if (attacker != null && attacker != this) {
            double dx = attacker.m_20185_() - m_20185_();
            double dz = attacker.m_20189_() - m_20189_();
            if (dx * dx + dz * dz > 1.0E-4D) m_147240_(0.4D, dx, dz);
        }
        // No totem of undying is checked before death here, unlike the game.
        if (m_21224_()) m_6667_(source);
        return true;
    }

    public boolean hurt(DamageSource source, float amount) {
        return m_6469_(source, amount);
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return;
        // Armour, enchantments and the resistance effect cut nothing here, as the game's armour
        // and magic steps would before absorption.
        float absorbed = Math.min(absorptionAmount, amount);
        m_7911_(absorptionAmount - absorbed);
        amount -= absorbed;
        amount = ForgeHooks.onLivingDamage(this, source, amount);
        if (amount != 0.0F) m_21153_(m_21223_() - amount);
    }

    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        Entity killer = source.m_7639_();
        if (killer instanceof LivingEntity living) living.m_21335_(this);
        if (m_9236_() != null && !m_9236_().f_46443_) m_6668_(source);
        m_20124_(Pose.DYING);
    }

    // Drops what the entity carries, gathered first so Forge's drops event may cancel them.
    protected void m_6668_(DamageSource source) {
        captureDrops(new ArrayList<>());
        // Looting is always 0 and no loot table is rolled, unlike the game, which asks Forge for
        // looting and rolls the type's table.
        m_7472_(source, 0, f_20888_ != null);
        m_5907_();
        Collection<ItemEntity> drops = captureDrops(null);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, drops))) {
            for (ItemEntity item : drops) m_9236_().m_7967_(item);
        }
        m_21226_();
    }

    /** dropExperience: a kill by a player yields the experience Forge's listeners leave, which goes to that player as its orbs would. */
    protected void m_21226_() {
        if (f_20888_ == null || m_213860_() <= 0) return;
        LivingExperienceDropEvent event = new LivingExperienceDropEvent(this, m_213860_());
        if (!MinecraftForge.EVENT_BUS.post(event) && event.getDroppedExperience() > 0) f_20888_.m_6756_(event.getDroppedExperience());
    }

    /** getExperienceReward */
    public int m_213860_() {
        return 0;
    }

    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    protected void m_5907_() {
    }

    protected void m_6153_() {
        f_20919_++;
        // The game removes the body only on the server; here the client's copy removes itself as
        // well.
        if (f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    /** onBelowWorld: the void hurts a living entity each tick instead. */
    @Override
    protected void m_6088_() {
        m_6469_(m_269291_().m_269341_(), 4.0F);
    }

    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    public void m_147240_(double strength, double ratioX, double ratioZ) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, ratioX, ratioZ);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength() * (1.0D - m_21133_(Attributes.f_22278_));
        if (strength <= 0.0D) return;
        f_19812_ = true;
        double length = Math.sqrt(event.getRatioX() * event.getRatioX() + event.getRatioZ() * event.getRatioZ());
        if (length < 1.0E-7D) return;
        Vec3 motion = m_20184_();
        double kx = event.getRatioX() / length * strength;
        double kz = event.getRatioZ() / length * strength;
        m_20334_(motion.f_82479_ / 2.0D - kx, m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength) : motion.f_82480_, motion.f_82481_ / 2.0D - kz);
    }

    // ---- rotation ----
    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    // ---- tick ----
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        if (m_6117_()) updateUsingItem();
        m_8107_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }

    @Override
    public void m_6075_() {
        f_20920_ = f_20921_;
        super.m_6075_();
        if (m_21224_()) m_6153_();
        if (f_20916_ > 0) f_20916_--;
        m_21217_();
    }

    public void m_8107_() {
        m_21203_();
        if (m_21224_()) return;
        if (m_9236_() != null && !m_9236_().f_46443_) m_6140_();
        // The jumping flag f_20899_ is never read, so no jump starts here as it would in the game.
        m_7023_(new Vec3(f_20900_ * 0.98F, 0.0D, f_20902_ * 0.98F));
    }

    protected void m_6140_() {
    }

    /** stopRiding: on the server, the rider is let down where its vehicle lets it off (dismountVehicle). */
    @Override
    public void m_8127_() {
        Entity vehicle = m_20202_();
        super.m_8127_();
        if (vehicle == null || m_9236_() == null || m_9236_().f_46443_ || m_213877_()) return;
        Vec3 place = vehicle.m_7688_(this);
        m_6021_(place.f_82479_, place.f_82480_, place.f_82481_);
    }

    /**
     * travel: the entity moves by its motion, the blocks stopping it, then falls by Forge's gravity attribute unless it rides or has no gravity;
     * its motion across keeps 0.91 of itself in the air and, on the ground, that times the friction of the block under it (0.6 for most).
     */
    public void m_7023_(Vec3 input) {
        // The input is never read here, so movement input neither speeds nor steers the entity;
        // the game turns it into motion by speed and friction.
        if (m_20159_()) return;
        AttributeInstance gravity = m_21051_(ForgeMod.ENTITY_GRAVITY.get());
        double slowing = m_20096_() && m_9236_() != null
                ? m_9236_().m_8055_(BlockPos.m_274561_(m_20185_(), m_20191_().f_82289_ - 0.5000001D, m_20189_())).m_60734_().m_49958_() * 0.91F : 0.91F;
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 after = m_20184_();
        double fall = m_20068_() ? 0.0D : gravity == null ? 0.08D : gravity.m_22135_();
        m_20334_(after.f_82479_ * slowing, (after.f_82480_ - fall) * 0.98D, after.f_82481_ * slowing);
    }

    /** jumpFromGround: up at the jump's speed, and a sprinting jump a little ahead too. */
    protected void m_6135_() {
        Vec3 motion = m_20184_();
        // Always 0.42 here; the game scales it by the block's jump factor, adds jump boost and
        // posts Forge's jump event.
        m_20334_(motion.f_82479_, 0.42D, motion.f_82481_);
        if (m_20142_()) {
            double facing = Math.toRadians(m_146908_());
            m_20256_(m_20184_().m_82520_(-Math.sin(facing) * 0.2D, 0.0D, Math.cos(facing) * 0.2D));
        }
    }

    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
        if (f_19794_ || m_9236_() == null) {
            super.m_6478_(type, movement);
            return;
        }
        double y = m_20186_();
        boolean blockedY = moveVertically(movement.f_82480_);
        double afterY = m_20186_();
        // Then across, half a block at a time, so a fast entity stops at a wall rather than passing through it.
        int steps = (int) Math.ceil(Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_) / 0.5D);
        f_19862_ = false;
        for (int step = 0; step < steps && !f_19862_; step++) {
            double x = m_20185_();
            double z = m_20189_();
            super.m_6478_(type, new Vec3(movement.f_82479_ / steps, 0.0D, movement.f_82481_ / steps));
            if (!m_9236_().m_45786_(this)) {
                // Here a blocked step stops both axes; the game slides along the wall on the free
                // axis and steps up low blocks.
                m_6034_(x, afterY, z);
                f_19862_ = true;
            }
        }
        f_19863_ = blockedY;
        m_6853_(blockedY && movement.f_82480_ < 0.0D);
        if (blockedY) m_20334_(m_20184_().f_82479_, 0.0D, m_20184_().f_82481_);
        // checkFallDamage: the way down adds up until the entity lands.
        if (m_20096_()) {
            if (f_19789_ > 0.0F) m_142535_(f_19789_, 1.0F, m_269291_().m_269079_(DamageTypes.f_268671_));
            f_19789_ = 0.0F;
        } else if (afterY < y) {
            f_19789_ += (float) (y - afterY);
        }
    }

    /** Goes up or down half a block at a time, so a fall neither passes through a floor nor stops above it; true when blocks stop it. */
    private boolean moveVertically(double distance) {
        double x = m_20185_();
        double z = m_20189_();
        for (double left = distance; left != 0.0D; ) {
            double y = m_20186_();
            double step = Math.max(-0.5D, Math.min(0.5D, left));
            m_6034_(x, y + step, z);
            if (m_9236_().m_45786_(this)) {
                left -= step;
                continue;
            }
            // Blocked within this step: most floors are whole blocks, so the feet on the block line below are tried first; then the way between the free place and the blocked one is halved.
            double free = 0.0D;
            double toWholeBlock = Math.floor(y) - y;
            if (step < toWholeBlock && toWholeBlock < 0.0D) {
                m_6034_(x, y + toWholeBlock, z);
                if (m_9236_().m_45786_(this)) free = toWholeBlock;
            }
            for (int halving = 0; halving < 10; halving++) {
                double middle = (free + step) / 2.0D;
                m_6034_(x, y + middle, z);
                if (m_9236_().m_45786_(this)) free = middle;
                else step = middle;
            }
            m_6034_(x, y + free, z);
            return true;
        }
        return false;
    }

    /** causeFallDamage: Forge's fall event may cancel the landing or change its multiplier; each block beyond three hurts. */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        // Jump boost does not lessen the damage here, unlike the game, which takes its amplifier
        // plus one off the distance first.
        int damage = (int) Math.ceil((distance - 3.0F) * event.getDamageMultiplier());
        return damage > 0 && m_6469_(source, damage);
    }

    public void m_7910_(float speed) {
        this.f_20902_ = speed;
    }

    public void swing(InteractionHand hand) {
        m_6674_(hand);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        m_21011_(hand, updateSelf);
    }

    public boolean removeEffect(MobEffect effect) {
        return m_21195_(effect);
    }

    public float getHealth() {
        return m_21223_();
    }

    public boolean hasLineOfSight(Entity other) {
        return m_142582_(other);
    }
}
