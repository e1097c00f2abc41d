/*
 * Turns a qualifying Candy Beam hit, or any player kill while MajinAndroidEvents.isActive holds
 * for the killer, into a timed conversion. The victim is pinned in place for CONVERSION_TICKS and
 * then killed with a damage source tied to the killer. Its candy then hovers for FLOATING_TICKS
 * before going to the killer. The hurt and death handlers both feed beginConversion, which records
 * a Conversion in ACTIVE. The server-tick handler advances ACTIVE and then FLOATING, and each
 * finished conversion becomes a floating reward. Persistent-data tags mirror that in-memory state,
 * so entities that rejoin without a map entry, and everything pending at server stop, get their
 * saved flags back.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Shared delayed conversion/reward handling for Candy Beam and passive Majin-Android execution.
 *
 * <p>The target is frozen while its candy is rolled, then killed through the ordinary server
 * damage pipeline; the candy floats briefly before it is handed to the killer.</p>
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class CandyConversionEvents {

    /**
     * Game ticks a target stays pinned before the lethal hit; the same count is also sent to
     * clients in the sync packet.
     */
    static final int CONVERSION_TICKS = 36;
    /**
     * Game ticks the candy hovers, measured as elapsed level time since the item was spawned.
     */
    static final int FLOATING_TICKS = 24;

    /**
     * AWARDED and FINALIZING are set just before the lethal hit, so the death and drops events it
     * causes are recognised as this conversion's own; both are cleared again if the target
     * survives.
     */
    private static final String AWARDED_TAG = "NoeaCandyAwarded";
    /**
     * Marks a target whose flags are currently overridden; recoverInterruptedEntity restores any
     * entity carrying it that ACTIVE no longer tracks.
     */
    private static final String CONVERTING_TAG = "NoeaCandyConverting";
    private static final String FINALIZING_TAG = "NoeaCandyFinalizing";
    private static final String FLOATING_TAG = "NoeaCandyFloating";
    /**
     * Stored on the projectile rather than the target, so a beam that reaches the hurt handler
     * more than once reports its failure only once.
     */
    private static final String FAILURE_SHOWN_TAG = "NoeaCandyFailureShown";
    /**
     * The three WAS_ tags hold the prior values of the flags that beginConversion forces to true,
     * read back by restore.
     */
    private static final String WAS_INVULNERABLE_TAG = "NoeaCandyWasInvulnerable";
    private static final String WAS_GLOWING_TAG = "NoeaCandyWasGlowing";
    private static final String WAS_NO_AI_TAG = "NoeaCandyWasNoAi";

    /**
     * Pink dust used both for the reward burst and for the hover trail.
     */
    private static final DustParticleOptions PINK_GLOW =
            new DustParticleOptions(new Vector3f(1.0F, 0.12F, 0.66F), 1.25F);

    /**
     * Keyed by target UUID; LinkedHashMap keeps ticking in insertion order. Both maps live only in
     * memory, which is why the tags above exist.
     */
    private static final Map<UUID, Conversion> ACTIVE = new LinkedHashMap<>();
    /**
     * Keyed by the hovering item's own UUID.
     */
    private static final Map<UUID, FloatingReward> FLOATING = new LinkedHashMap<>();

    /**
     * Runs at highest priority to intercept Candy Beam damage. Every candy projectile hit is
     * cancelled and its projectile discarded through stop, whether or not a conversion starts; the
     * order of checks decides only which message, if any, the owner sees.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void candyBeamHit(LivingHurtEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        AbstractKiProjectile projectile = candyProjectile(event.getSource().m_7640_());
        if (projectile == null) return;

        ServerPlayer owner = resolveOwner(level, projectile);
        LivingEntity target = event.getEntity();
        if (!authorized(owner, target) || !knowsCandyBeam(owner)) {
            stop(event, projectile);
            return;
        }

        // Both powers are floored at 1, so the policy never sees zero or negative values; an owner
        // without stats counts as exactly 1.
        double userPower = Math.max(1.0, exactPower(owner));
        double targetPower = Math.max(1.0, FlowClashPowerPolicy.resolve(target));
        boolean overwhelming = PowerDifferencePolicy.isOverwhelming(userPower, targetPower);
        // An overwhelming power gap skips the health check; otherwise canExecute demands at most
        // 75% health for mobs or 10% for players.
        if (!overwhelming && !CandyDropPolicy.canExecute(
                target.m_21223_(), target.m_21233_(), target instanceof Player)) {
            showFailureOnce(projectile, owner, target instanceof Player
                    ? "message.noeabosses.candy_beam.player_threshold"
                    : "message.noeabosses.candy_beam.mob_threshold");
            stop(event, projectile);
            return;
        }

        // chance is computed only for the message; the actual roll is a fresh value in [0, 1)
        // handed to succeeds, and e.g. 0.374 is shown as 37.
        double chance = PowerDifferencePolicy.successChance(userPower, targetPower);
        if (!PowerDifferencePolicy.succeeds(userPower, targetPower,
                ThreadLocalRandom.current().nextDouble())) {
            showFailureOnce(projectile, owner, "message.noeabosses.candy_beam.power_resisted",
                    Math.round(chance * 100.0));
            stop(event, projectile);
            return;
        }

        // Even on success the beam itself deals no damage; the kill comes later from
        // finishConversion.
        stop(event, projectile);
        beginConversion(level, target, owner);
    }

    /** Cancels the death of a Candy Beam or Majin-Android victim and converts it into candy instead. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void beginMajinAndroidConversion(LivingDeathEvent event) {
        // receiveCanceled lets this listener see already-cancelled deaths, but it backs out so an
        // earlier cancel still wins.
        if (event.isCanceled()) return;
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity defeated = event.getEntity();
        // Skips the death that finishConversion itself causes (tags set) and targets already
        // converting, which keeps a conversion from restarting on its own kill.
        if (defeated.getPersistentData().m_128471_(FINALIZING_TAG)
                || defeated.getPersistentData().m_128471_(AWARDED_TAG)
                || ACTIVE.containsKey(defeated.m_20148_())) return;

        // A beam kill credits the projectile's owner; otherwise the source's other entity is used,
        // either a player directly or the owner of a ki projectile.
        AbstractKiProjectile beam = candyProjectile(event.getSource().m_7640_());
        ServerPlayer killer = beam == null ? resolvePlayer(level, event.getSource().m_7639_())
                : resolveOwner(level, beam);
        // Unresolved killers and self-kills fall through to a normal death.
        if (killer == null || killer == defeated) return;

        boolean beamKill = beam != null && knowsCandyBeam(killer)
                && authorized(killer, defeated);
        // With the Majin-Android state active, any kill by this player converts, even one that
        // fails the beam's skill or target checks.
        if (!beamKill && !isMajinAndroidActive(killer)) return;

        // The death is cancelled and a current health of zero or less is lifted to 1, so the
        // entity stays alive through the freeze.
        event.setCanceled(true);
        if (defeated.m_21223_() <= 0.0F) defeated.m_21153_(1.0F);
        beginConversion(level, defeated, killer);
    }

    /** Converted mobs drop no loot; the candy is their only reward. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void suppressConvertedMobLoot(LivingDropsEvent event) {
        LivingEntity defeated = event.getEntity();
        // Players keep their drops; only a mob marked FINALIZING loses them. LOWEST priority with
        // receiveCanceled clears the list after other listeners have added to it.
        if (defeated instanceof Player || !defeated.getPersistentData().m_128471_(FINALIZING_TAG)) {
            return;
        }
        event.getDrops().clear();
        event.setCanceled(true);
    }

    /**
     * Runs at END phase and advances conversions before floating rewards, so a reward spawned by a
     * conversion finishing this tick is already in FLOATING and gets its first tick at elapsed 0.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Iterates a copy because the tick methods remove entries from the map while it runs.
        for (Conversion conversion : new ArrayList<>(ACTIVE.values())) {
            tickConversion(server, conversion);
        }
        for (FloatingReward reward : new ArrayList<>(FLOATING.values())) {
            tickFloatingReward(server, reward);
        }
    }

    /**
     * An entity arriving with CONVERTING or FLOATING set but no live map entry has its forced
     * flags undone instead of staying frozen or hovering forever.
     */
    @SubscribeEvent
    public static void recoverInterruptedEntity(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        if (entity instanceof LivingEntity living
                && living.getPersistentData().m_128471_(CONVERTING_TAG)
                && !ACTIVE.containsKey(living.m_20148_())) {
            restore(living);
        } else if (entity instanceof ItemEntity item
                && item.getPersistentData().m_128471_(FLOATING_TAG)
                && !FLOATING.containsKey(item.m_20148_())) {
            releaseFloatingItem(item);
        }
    }

    /**
     * On shutdown every pending conversion is undone without awarding candy, every hovering item
     * still present is released through releaseFloatingItem, and both maps are emptied.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Conversion conversion : new ArrayList<>(ACTIVE.values())) {
            restore(conversion.target);
        }
        for (FloatingReward reward : new ArrayList<>(FLOATING.values())) {
            if (!reward.item.m_213877_()) releaseFloatingItem(reward.item);
        }
        ACTIVE.clear();
        FLOATING.clear();
    }

    /**
     * Rolls the candy up front from the target's registry id and a roll of 0 to 99, saves the
     * flags it is about to force, pins the target and tells clients through V095Network. Removed
     * targets and ones already in ACTIVE are skipped, so the hurt and death paths cannot both
     * start a conversion.
     */
    private static void beginConversion(ServerLevel level, LivingEntity target,
            ServerPlayer killer) {
        if (target.m_213877_() || ACTIVE.containsKey(target.m_20148_())) return;
        String type = BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()).toString();
        String candyId = CandyDropPolicy.select(type,
                ThreadLocalRandom.current().nextInt(100));
        ItemStack candy = new ItemStack(CandyItems.byId(candyId));

        // The saved values must be written before the overrides below, or restore would bring back
        // true.
        target.getPersistentData().m_128379_(CONVERTING_TAG, true);
        target.getPersistentData().m_128379_(WAS_INVULNERABLE_TAG, target.m_20147_());
        target.getPersistentData().m_128379_(WAS_GLOWING_TAG, target.m_142038_());
        // Targets that are not a Mob, such as players, store false here.
        target.getPersistentData().m_128379_(WAS_NO_AI_TAG, target instanceof Mob mob && mob.m_21525_());
        target.m_20331_(true);
        target.m_146915_(true);
        if (target instanceof Mob mob) mob.m_21557_(true);
        target.m_20256_(Vec3.f_82478_);

        // The anchor position and rotation captured here are reapplied on every tick by freeze.
        Conversion conversion = new Conversion(level, target, killer.m_20148_(), candy,
                level.m_46467_(), target.m_20182_(), target.m_146908_(), target.m_146909_());
        ACTIVE.put(target.m_20148_(), conversion);
        V095Network.syncCandyConversion(target, new CandyConversionS2CPacket(
                target.m_19879_(), level.m_46467_(), CONVERSION_TICKS));
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11862_,
                SoundSource.PLAYERS, 0.85F, 1.5F);
    }

    /**
     * A target that was removed or changed level leaves ACTIVE with no candy, and one still
     * present gets its flags restored. Otherwise it is re-pinned each tick and sparkles on even
     * ticks, with 5 particles for the first 8 ticks and 3 after. Once elapsed reaches
     * CONVERSION_TICKS it is finished; e.g. a start at time 1000 finishes at 1036.
     */
    private static void tickConversion(MinecraftServer server, Conversion conversion) {
        LivingEntity target = conversion.target;
        if (target.m_213877_() || target.m_9236_() != conversion.level) {
            ACTIVE.remove(target.m_20148_());
            if (!target.m_213877_()) restore(target);
            return;
        }

        long elapsed = conversion.level.m_46467_() - conversion.startedAt;
        freeze(target, conversion);
        if ((elapsed & 1L) == 0L) {
            // Spread is 38% of m_20205_, but never under 0.18.
            double width = Math.max(0.18, target.m_20205_() * 0.38);
            conversion.level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.52, target.m_20189_(),
                    elapsed < 8L ? 5 : 3, width, target.m_20206_() * 0.32, width, 0.012);
        }
        if (elapsed < CONVERSION_TICKS) return;

        ACTIVE.remove(target.m_20148_());
        finishConversion(server, conversion);
    }

    /**
     * Zeroes motion and f_19789_ and puts the entity back at the anchor with the stored rotation;
     * server players are moved through their f_8906_ call, all others positioned directly.
     */
    private static void freeze(LivingEntity target, Conversion conversion) {
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0F;
        target.m_146922_(conversion.yaw);
        target.m_146926_(conversion.pitch);
        if (target instanceof ServerPlayer player) {
            player.f_8906_.m_9774_(conversion.anchor.f_82479_, conversion.anchor.f_82480_,
                    conversion.anchor.f_82481_, conversion.yaw, conversion.pitch);
        } else {
            target.m_6034_(conversion.anchor.f_82479_, conversion.anchor.f_82480_,
                    conversion.anchor.f_82481_);
        }
    }

    /**
     * Restores the saved flags before the hit, then sets AWARDED and FINALIZING so the death
     * handler lets the kill through and the drops handler clears the loot. If the target is still
     * alive afterwards, both tags are cleared and nothing is awarded; otherwise the candy is
     * spawned floating.
     */
    private static void finishConversion(MinecraftServer server, Conversion conversion) {
        LivingEntity target = conversion.target;
        restore(target);
        target.getPersistentData().m_128379_(AWARDED_TAG, true);
        target.getPersistentData().m_128379_(FINALIZING_TAG, true);

        // The killer is looked up by UUID and may be offline, in which case the hit uses a source
        // with no player attached.
        ServerPlayer killer = server.m_6846_().m_11259_(conversion.killerId);
        if (!target.m_213877_()) {
            // Lethal hit through the ordinary damage pipeline.
            target.m_21153_(Math.max(1.0F, target.m_21223_()));
            target.f_19802_ = 0;
            target.m_6469_(killer == null
                            ? conversion.level.m_269111_().m_269425_()
                            : conversion.level.m_269111_().m_269075_(killer),
                    3.3230698E35F);
        }

        if (target.m_6084_()) {
            target.getPersistentData().m_128473_(AWARDED_TAG);
            target.getPersistentData().m_128473_(FINALIZING_TAG);
            return;
        }
        spawnFloatingReward(conversion.level, conversion.anchor,
                conversion.target.m_20206_(), conversion.killerId, conversion.candy);
    }

    /**
     * The item is raised above the anchor by half the old m_20206_ value with a floor of 0.45;
     * e.g. 1.95 gives 0.975 and 0.5 gives 0.45. If the level refuses the entity, the candy goes
     * straight to the killer when online and is otherwise not given out.
     */
    private static void spawnFloatingReward(ServerLevel level, Vec3 anchor, float oldHeight,
            UUID killerId, ItemStack candy) {
        Vec3 position = anchor.m_82520_(0.0, Math.max(0.45, oldHeight * 0.5), 0.0);
        ItemEntity item = new ItemEntity(level, position.f_82479_, position.f_82480_,
                position.f_82481_, candy.m_41777_());
        item.m_20242_(true);
        item.m_20331_(true);
        item.m_146915_(true);
        item.m_32010_(44);
        item.m_20256_(Vec3.f_82478_);
        item.getPersistentData().m_128379_(FLOATING_TAG, true);
        if (!level.m_7967_(item)) {
            ServerPlayer killer = level.m_7654_().m_6846_().m_11259_(killerId);
            if (killer != null) deliver(killer, candy.m_41777_());
            return;
        }
        // Only an item the level accepted is tracked, and its spawn position becomes the bob
        // anchor.
        FLOATING.put(item.m_20148_(), new FloatingReward(level, item, killerId,
                level.m_46467_(), position));
        level.m_8767_(PINK_GLOW, position.f_82479_, position.f_82480_, position.f_82481_,
                34, 0.36, 0.36, 0.36, 0.035);
        level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, candy),
                position.f_82479_, position.f_82480_, position.f_82481_,
                18, 0.25, 0.25, 0.25, 0.09);
        level.m_5594_(null, item.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.0F, 1.7F);
    }

    /**
     * Items removed or moved out of their level stop being tracked with no reward. Otherwise the
     * item is held at the anchor plus a sine bob of amplitude 0.055 and a period of about 19.6
     * ticks (2π / 0.32).
     */
    private static void tickFloatingReward(MinecraftServer server, FloatingReward reward) {
        ItemEntity item = reward.item;
        if (item.m_213877_() || item.m_9236_() != reward.level) {
            FLOATING.remove(item.m_20148_());
            return;
        }
        long elapsed = reward.level.m_46467_() - reward.startedAt;
        double bob = Math.sin(elapsed * 0.32) * 0.055;
        item.m_6034_(reward.anchor.f_82479_, reward.anchor.f_82480_ + bob,
                reward.anchor.f_82481_);
        item.m_20256_(Vec3.f_82478_);
        if ((elapsed & 1L) == 0L) {
            reward.level.m_8767_(PINK_GLOW, item.m_20185_(), item.m_20186_() + 0.12,
                    item.m_20189_(), 4, 0.16, 0.18, 0.16, 0.015);
        }
        // At FLOATING_TICKS the item entity is discarded and its stack delivered; with the killer
        // offline it is instead released into the world.
        if (elapsed < FLOATING_TICKS) return;

        FLOATING.remove(item.m_20148_());
        ServerPlayer killer = server.m_6846_().m_11259_(reward.killerId);
        if (killer == null) {
            releaseFloatingItem(item);
            return;
        }
        ItemStack candy = item.m_32055_().m_41777_();
        item.m_146870_();
        deliver(killer, candy);
        reward.level.m_5594_(null, killer.m_20183_(), SoundEvents.f_12019_,
                SoundSource.PLAYERS, 0.8F, 1.35F);
    }

    /**
     * If the inventory add reports failure or leaves anything in remainder, that remainder is
     * dropped at the killer through m_36176_. Either way the candy.created message is sent with
     * the stack's name.
     */
    private static void deliver(ServerPlayer killer, ItemStack candy) {
        ItemStack remainder = candy.m_41777_();
        if (!killer.m_150109_().m_36054_(remainder) || !remainder.m_41619_()) {
            ItemEntity dropped = killer.m_36176_(remainder, false);
            if (dropped != null) dropped.m_32061_();
        }
        killer.m_150109_().m_6596_();
        killer.f_36095_.m_38946_();
        killer.m_5661_(Component.m_237110_("message.noeabosses.candy.created",
                candy.m_41786_()), true);
    }

    /**
     * Puts back the three flags saved by beginConversion and deletes all four conversion tags; it
     * is reached from finishConversion, from a target that left ACTIVE early, from a rejoining
     * CONVERTING entity and from shutdown.
     */
    private static void restore(LivingEntity target) {
        target.m_20331_(target.getPersistentData().m_128471_(WAS_INVULNERABLE_TAG));
        target.m_146915_(target.getPersistentData().m_128471_(WAS_GLOWING_TAG));
        if (target instanceof Mob mob) mob.m_21557_(target.getPersistentData().m_128471_(WAS_NO_AI_TAG));
        target.getPersistentData().m_128473_(CONVERTING_TAG);
        target.getPersistentData().m_128473_(WAS_INVULNERABLE_TAG);
        target.getPersistentData().m_128473_(WAS_GLOWING_TAG);
        target.getPersistentData().m_128473_(WAS_NO_AI_TAG);
    }

    /**
     * Undoes the three flags spawnFloatingReward set to true, makes the same m_32061_ call deliver
     * uses on dropped stacks, and clears FLOATING_TAG so rejoining does not catch the item again.
     */
    private static void releaseFloatingItem(ItemEntity item) {
        item.m_20242_(false);
        item.m_20331_(false);
        item.m_146915_(false);
        item.m_32061_();
        item.getPersistentData().m_128473_(FLOATING_TAG);
    }

    /**
     * Needs a resolved owner, excludes armor stands, and defers to V090CombatRules for whether the
     * target is a legal, unprotected hostile.
     */
    private static boolean authorized(ServerPlayer owner, LivingEntity target) {
        return owner != null && !(target instanceof ArmorStand)
                && V090CombatRules.legalHostile(owner, target)
                && !V090CombatRules.protectedAbsorptionTarget(target);
    }

    /**
     * True only with stats present, a character CandyBeamPolicy.canLearn accepts, and a candy_beam
     * skill level of at least 1.
     */
    private static boolean knowsCandyBeam(ServerPlayer player) {
        if (player == null) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats != null && CandyBeamPolicy.canLearn(stats.getCharacter())
                && stats.getSkills().getSkillLevel("candy_beam") >= 1;
    }

    private static boolean isMajinAndroidActive(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats != null && MajinAndroidEvents.isActive(stats.getCharacter());
    }

    /**
     * Missing stats count as power 1, the same floor candyBeamHit applies to both sides.
     */
    private static double exactPower(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats == null ? 1.0 : stats.getBattlePowerExact();
    }

    /**
     * Only ki projectiles whose technique id equals candy_beam, ignoring letter case, count.
     */
    private static AbstractKiProjectile candyProjectile(Entity direct) {
        if (!(direct instanceof AbstractKiProjectile projectile)) return null;
        return "candy_beam".equalsIgnoreCase(projectile.getTechniqueId()) ? projectile : null;
    }

    /**
     * Prefers the live owner entity when it is a server player, then falls back to a player-list
     * lookup by the stored owner UUID.
     */
    private static ServerPlayer resolveOwner(ServerLevel level, AbstractKiProjectile projectile) {
        Entity owner = projectile.m_19749_();
        if (owner instanceof ServerPlayer player) return player;
        UUID ownerId = projectile.getOwnerUUID();
        return ownerId == null ? null : level.m_7654_().m_6846_().m_11259_(ownerId);
    }

    private static ServerPlayer resolvePlayer(ServerLevel level, Entity source) {
        if (source instanceof ServerPlayer player) return player;
        if (source instanceof AbstractKiProjectile projectile) return resolveOwner(level, projectile);
        return null;
    }

    /**
     * Extra arguments fill the translation key, e.g. the rounded success percentage for a resisted
     * beam.
     */
    private static void showFailureOnce(AbstractKiProjectile projectile, ServerPlayer owner,
            String key, Object... args) {
        if (projectile.getPersistentData().m_128471_(FAILURE_SHOWN_TAG)) return;
        projectile.getPersistentData().m_128379_(FAILURE_SHOWN_TAG, true);
        owner.m_5661_(Component.m_237110_(key, args), true);
    }

    /**
     * Zeroes and cancels the hurt event and discards the projectile so it cannot hit again.
     */
    private static void stop(LivingHurtEvent event, AbstractKiProjectile projectile) {
        event.setAmount(0.0F);
        event.setCanceled(true);
        projectile.m_146870_();
    }

    /**
     * Holds all that freeze and finishConversion need after the start; the killer is kept as a
     * UUID and looked up again at finish time.
     */
    private static final class Conversion {
        final ServerLevel level;
        final LivingEntity target;
        final UUID killerId;
        final ItemStack candy;
        final long startedAt;
        final Vec3 anchor;
        final float yaw;
        final float pitch;

        Conversion(ServerLevel level, LivingEntity target, UUID killerId, ItemStack candy,
                long startedAt, Vec3 anchor, float yaw, float pitch) {
            this.level = level;
            this.target = target;
            this.killerId = killerId;
            this.candy = candy;
            this.startedAt = startedAt;
            this.anchor = anchor;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /**
     * anchor is the item's spawn point, and each tick's bob is applied relative to it.
     */
    private static final class FloatingReward {
        final ServerLevel level;
        final ItemEntity item;
        final UUID killerId;
        final long startedAt;
        final Vec3 anchor;

        FloatingReward(ServerLevel level, ItemEntity item, UUID killerId,
                long startedAt, Vec3 anchor) {
            this.level = level;
            this.item = item;
            this.killerId = killerId;
            this.startedAt = startedAt;
            this.anchor = anchor;
        }
    }

    private CandyConversionEvents() {}
}
