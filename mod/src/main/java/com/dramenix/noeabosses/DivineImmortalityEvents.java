/*
 * Keeps entities carrying the immortal tag alive through lethal damage, and lets only hakai
 * attacks and cosmic deaths get past that. A ki attack named for hakai opens a five-second window
 * for its attacker in ACTIVE_HAKAI. Damage modified during that window marks the victim in
 * HAKAI_TARGETS. The attack and hurt handlers then consume that mark or check the damage source,
 * strip immortality and force a kill, recording HAKAI_DEATHS so the death handler lets the death
 * through. Other hits on immortals are clamped to a health floor, and server players get a timed
 * recovery stored in persistent data and measured in game ticks. A player tick handler grants the
 * tag when a wish item is used, applies the floor and healing, and prunes expired map entries.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.DMZDamageSource;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DivineImmortalityEvents {
    /**
     * Scoreboard tag whose presence makes isImmortal true; addImmortalTag adds it and
     * revokeImmortality or stripImmortality remove it.
     */
    public static final String IMMORTAL_TAG = "noeabosses.immortal";
    /**
     * While present, every handler here steps aside; forceCosmicDeath adds it for one kill and
     * onDeath removes it.
     */
    public static final String COSMIC_DEATH_TAG = "noeabosses.cosmic_death";

    /**
     * Attacker key mapped to wall-clock expiry in millis; an entry means that attacker fired a
     * hakai-named ki attack within the last five seconds.
     */
    private static final Map<String, Long> ACTIVE_HAKAI = new ConcurrentHashMap<>();
    /**
     * Victim key mapped to the pending impact from onDamageModify, consumed by the first of
     * onAttack or onHurt to read it.
     */
    private static final Map<String, PendingHakaiImpact> HAKAI_TARGETS = new ConcurrentHashMap<>();
    /**
     * Victim key mapped to expiry millis; onDeath consumes it to let a hakai death through instead
     * of cancelling it.
     */
    private static final Map<String, Long> HAKAI_DEATHS = new ConcurrentHashMap<>();
    /**
     * Counts player tick events from all players together, so with four players online cleanup
     * runs about every 64 server ticks.
     */
    private static int cleanupTicks;
    /**
     * Persistent-data key holding the game time at which the current recovery ends.
     */
    private static final String RECOVERY_UNTIL = "NoeaImmortalRecoveryUntil";
    /**
     * Persistent-data key holding the game time before which a new recovery cannot start.
     */
    private static final String RECOVERY_READY = "NoeaImmortalRecoveryReady";
    /**
     * Both are in ticks: 60 is three seconds of recovery and 200 a ten-second cooldown, shown in
     * seconds by dividing by 20.
     */
    public static final int RECOVERY_TICKS = 60; public static final int RECOVERY_COOLDOWN = 200;
    /**
     * The event is kept by reference, so its canceled flag and amount are read as they stand when
     * the mark is consumed, after any later listeners changed them.
     */
    private record PendingHakaiImpact(long expiresAt, DMZEvent.DamageModifyEvent event) {}

    private DivineImmortalityEvents() {
    }

    /**
     * Techniques DivineTechniques recognises are skipped here; they are judged per projectile by
     * authorizedHakaiSource instead of by window. For any other attack, "hakai" in the id or name,
     * in any case, opens the window.
     */
    @SubscribeEvent
    public static void onKiAttackFire(DMZEvent.KiAttackFireEvent event) {
        try {
            KiAttackData attack = event.getKiAttack();
            if (attack == null || DivineTechniques.isHakaiTechnique(attack.getId())) return;
            if (isHakai(attack.getId(), attack.getName())) {
                // Refiring overwrites the entry, so each shot restarts the five seconds.
                ACTIVE_HAKAI.put(key(event.getPlayer()), System.currentTimeMillis() + 5_000L);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * During an active window, marks the victim and raises the damage so far that defense cannot
     * reduce it. If the window has lapsed, the stale entry is removed here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onDamageModify(DMZEvent.DamageModifyEvent event) {
        if (event.isCanceled()) return;
        try {
            if (isCosmicDeath(event.getVictim())) return;
            String attackerKey = key(event.getAttacker());
            Long expires = ACTIVE_HAKAI.get(attackerKey);
            if (expires != null && expires >= System.currentTimeMillis()) {
                LivingEntity victim = event.getVictim();
                String victimKey = key(victim);
                HAKAI_TARGETS.put(victimKey, new PendingHakaiImpact(System.currentTimeMillis() + 4_000L, event));
                event.setDefensePenetration(1_000_000.0D);
                // Dividing by 16 keeps the amount finite if later listeners multiply it by up to
                // 16.
                event.setAmount(Double.MAX_VALUE / 16.0D);
            } else if (expires != null) ACTIVE_HAKAI.remove(attackerKey);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hakai projectiles are judged only by authorizedHakaiSource, so a window mark cannot
     * authorize a projectile its owner may not use on this victim. Other sources pass with either
     * the mark or a hakai source. consumeAcceptedHakai removes the mark even when the projectile
     * branch ignores it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onAttack(LivingAttackEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (isCosmicDeath(victim)) return;
        String victimKey = key(victim);
        boolean markedHakai = consumeAcceptedHakai(victimKey);
        boolean hakai = isNoeaHakaiProjectile(event.getSource())
                ? authorizedHakaiSource(event.getSource(), victim)
                : markedHakai || authorizedHakaiSource(event.getSource(), victim);
        if (hakai) {
            // Recorded before the kill so the death event that follows is let through rather than
            // cancelled.
            HAKAI_DEATHS.put(victimKey, System.currentTimeMillis() + 5_000L);
            stripImmortality(victim);
            forceKill(victim, event.getSource());
            // Cancelling stops the normal damage from being applied to an entity that is already
            // dead.
            event.setCanceled(true);
        } else if (isImmortal(victim) && event.getAmount() > 0.0F &&
                (recovering(victim) || health(victim) <= healthFloor(victim) + 0.001F)) {
            // Non-hakai hits on an immortal are dropped while it is recovering or already at the
            // floor, with 0.001 allowed for float rounding. Above the floor the hit goes on to the
            // hurt stage.
            event.setCanceled(true);
        }
    }

    /**
     * Repeats the hakai decision at the hurt stage. Because the mark is removed when read, only
     * one of onAttack and onHurt acts on a given mark. Non-hakai damage is not clamped here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onHurt(LivingHurtEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (isCosmicDeath(victim)) return;
        String victimKey = key(victim);
        boolean markedHakai = consumeAcceptedHakai(victimKey);
        boolean hakai = isNoeaHakaiProjectile(event.getSource())
                ? authorizedHakaiSource(event.getSource(), victim)
                : markedHakai || authorizedHakaiSource(event.getSource(), victim);
        if (hakai) {
            HAKAI_DEATHS.put(victimKey, System.currentTimeMillis() + 5_000L);
            stripImmortality(victim);
            forceKill(victim, event.getSource());
            // Zeroing the amount as well means listeners that still receive cancelled events see
            // no damage.
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }

    /**
     * Example with max health 200, so floor 2: at 10 health a 5 hit returns 5. A 9 hit would leave
     * 1, which is at or below 2, so a server player whose recovery is ready gets 0 and starts
     * recovery. Anyone else gets min(9, 10 − 2) = 8, which leaves exactly the floor.
     */
    public static float acceptedDamage(LivingEntity target, DamageSource source, float amount) {
        // Damage passes unchanged when it is not positive, the target is mortal or dying a cosmic
        // death, or the source is an authorized hakai.
        if (amount <= 0.0F || !isImmortal(target) || isCosmicDeath(target) || authorizedHakaiSource(source, target)) return amount;
        if (recovering(target)) return 0.0F;
        if (target.m_21223_() - amount <= healthFloor(target) && target instanceof ServerPlayer player
                && beginRecovery(player)) {
            return 0.0F;
        }
        return Math.min(amount, Math.max(0.0F, target.m_21223_() - healthFloor(target)));
    }

    /**
     * A cosmic death passes uncancelled and drops its tag. Otherwise a fresh HAKAI_DEATHS entry or
     * a hakai source lets the death through. Any other death of an immortal is cancelled and
     * health is restored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (isCosmicDeath(victim)) {
            // Uncancels explicitly in case another listener cancelled first.
            event.setCanceled(false);
            victim.m_20137_(COSMIC_DEATH_TAG);
            return;
        }
        String victimKey = key(victim);
        // consumeFresh removes the entry even when expired, so one recorded hakai allows at most
        // one death.
        boolean hakai = consumeFresh(HAKAI_DEATHS, victimKey) || authorizedHakaiSource(event.getSource(), victim);
        if (!hakai && isImmortal(victim)) {
            event.setCanceled(true);
            if (victim instanceof ServerPlayer player) {
                // When recovery is on cooldown, the player comes back at the floor instead of at
                // 20% health.
                if (!beginRecovery(player)) setHealth(player, healthFloor(player));
                player.f_20919_ = 0;
                syncRecovery(player);
            } else setHealth(victim, healthFloor(victim));
        } else if (hakai) {
            stripImmortality(victim);
            if (victim instanceof ServerPlayer player) {
                V095Network.syncHakaiDeathPrank(player);
            }
        }
    }

    /**
     * All recovery timestamps are written and compared against this one server clock, in ticks.
     */
    private static long recoveryClock(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * True only for an immortal server player whose stored end time is still ahead. Example: at
     * now 1000, any stored value from 1001 to 1060 counts. A stored 0 never counts.
     */
    public static boolean recovering(LivingEntity target) {
        if (!(target instanceof ServerPlayer player) || !isImmortal(player)) return false;
        long now = recoveryClock(player);
        long until = player.getPersistentData().m_128454_(RECOVERY_UNTIL);
        // Values too far in the future (e.g. after a clock change) are ignored.
        return until > now && until <= now + RECOVERY_TICKS;
    }

    /**
     * Example: a recovery starting at 1000 stores end 1060 and ready 1200. A call at 1100 finds
     * 1200 inside (1100, 1300] and returns false. A ready time more than 200 ticks ahead is
     * treated as expired, the same bound recovering uses.
     */
    private static boolean beginRecovery(ServerPlayer player) {
        long now = recoveryClock(player);
        var data = player.getPersistentData();
        long ready = data.m_128454_(RECOVERY_READY);
        if (ready > now && ready <= now + RECOVERY_COOLDOWN) return false;
        data.m_128356_(RECOVERY_UNTIL, now + RECOVERY_TICKS);
        data.m_128356_(RECOVERY_READY, now + RECOVERY_COOLDOWN);
        // Math.max keeps current health when it is already above 20% of max, so recovery never
        // lowers health.
        setHealth(player, Math.max(player.m_21223_(), player.m_21233_() * 0.20F));
        clearRecoveryStun(player);
        StatsData stats = stats(player);
        if (stats != null) stats.getResources().setCurrentPoise(Math.max(
                stats.getResources().getCurrentPoise(), stats.getMaxPoise() * 0.25F));
        player.m_5661_(Component.m_237110_("message.noeabosses.immortality.recovering",
                                          RECOVERY_TICKS / 20, RECOVERY_COOLDOWN / 20), true);
        syncRecovery(player);
        return true;
    }

    /**
     * Removes every stun-like state the player may carry: the STUN effect, the stats status flags,
     * the knockdown cooldown and persistent value, any aerial launch, and any step-vanish stun.
     */
    private static void clearRecoveryStun(ServerPlayer player) {
        player.m_21195_(MainEffects.STUN.get());
        StatsData stats = stats(player);
        if (stats != null) {
            stats.getStatus().setStunEffect(false); stats.getStatus().setKnockedDown(false);
            stats.getStatus().setStrikeLocked(false); stats.getStatus().setBlocking(false);
            stats.getCooldowns().removeCooldown("KnockdownDuration");
        }
        var data = player.getPersistentData();
        data.m_128473_("KnockdownDuration"); AerialCombatService.cancelLaunch(player);
        StepVanishService.releaseStunForRecovery(player);
        player.f_19789_ = 0.0F;
    }

    /**
     * Sends both packets to the player and to everyone tracking them, so status and resource
     * changes made here reach all clients.
     */
    private static void syncRecovery(ServerPlayer player) {
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
    }

    /**
     * Runs only server-side and once per tick, in the END phase. A mortal player is checked for a
     * wish item only when (tick & 7) == 0, that is every eighth tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player == null || isClientPlayer(player)) return;
        boolean immortal = isImmortal(player);
        if (!immortal && (playerTick(player) & 7) == 0 && consumeWishItem(player)) {
            addImmortalTag(player);
            immortal = true;
        }
        if (immortal) enforceImmortality(player);
        // Cleanup is triggered by the shared counter, not per player.
        if (++cleanupTicks >= 256) {
            cleanupTicks = 0;
            cleanup();
        }
    }

    /**
     * Only acts on a living server player not dying a cosmic death. Example with max 200: the
     * threshold is max(2, 10) = 10, so recovery starts at 10 health or less, which does nothing
     * while on cooldown. Health is then clamped up to 2. Every 20 ticks it heals 10 while
     * recovering, else 2.
     */
    private static void enforceImmortality(Player target) {
        if (!(target instanceof ServerPlayer player) ||
                !player.m_6084_() || isCosmicDeath(player)) return;
        if (player.m_21223_() <= Math.max(healthFloor(player), player.m_21233_() * 0.05F)) {
            beginRecovery(player);
        }
        if (player.m_21223_() < healthFloor(player))
            player.m_21153_(healthFloor(player));
        if (recovering(player)) clearRecoveryStun(player);
        if (player.f_19797_ % 20 == 0 && player.m_21223_() < player.m_21233_()) {
            player.m_5634_(player.m_21233_() * (recovering(player) ? 0.05F : 0.01F));
            syncRecovery(player);
        }
    }

    /**
     * Returns null when the capability is absent or the lookup throws, so every caller checks for
     * null.
     */
    private static StatsData stats(Player player) {
        try {
            return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the level's client-side flag through reflection under either field name; any failure
     * counts as server side.
     */
    private static boolean isClientPlayer(Player player) {
        try {
            Object level = invoke(player, "level", "m_9236_");
            if (level == null) return false;
            for (String name : new String[]{ "isClientSide", "f_46443_" }) {
                try {
                    Field field = level.getClass().getField(name);
                    return field.getBoolean(level);
                } catch (NoSuchFieldException ignored) {
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shrinks the first matching stack by one and returns true. A missing slot count or any
     * reflection failure returns false without consuming anything.
     */
    private static boolean consumeWishItem(Player player) {
        try {
            Object inventory = invoke(player, "getInventory", "m_150109_");
            Number size = (Number) invoke(inventory, "getContainerSize", "m_6643_");
            if (size == null)
                return false;
            Item wish = DevItems.IMMORTALITY_WISH.get();
            for (int i = 0; i < size.intValue(); i++) {
                Object stack = invoke(inventory, "getItem", "m_8020_", i);
                Object item = invoke(stack, "getItem", "m_41720_");
                if (item == wish) {
                    invoke(stack, "shrink", "m_41774_", 1);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Case-insensitive substring test where either value may be null; && binds tighter than ||, so
     * each null check guards its own operand.
     */
    private static boolean isHakai(String id, String name) {
        return id != null && id.toLowerCase().contains("hakai") ||
                name != null && name.toLowerCase().contains("hakai");
    }

    /**
     * Checks the message id, then the damage type's registry path, then, for DMZDamageSource only,
     * its private messageId and techniqueName. A reflection failure yields false.
     */
    private static boolean sourceSaysHakai(DamageSource source) {
        if (source == null) return false;
        if (isHakai(source.m_19385_(), null) ||
                source.m_269150_().m_203543_()
                        .map(key -> isHakai(key.m_135782_().m_135815_(), null))
                        .orElse(false)) return true;
        if (!(source instanceof DMZDamageSource)) return false;
        try {
            Field messageId = DMZDamageSource.class
                    .getDeclaredField("messageId");
            messageId.setAccessible(true);
            if (messageId.get(source) instanceof String id &&
                    isHakai(id, null)) return true;
            Field techniqueName = DMZDamageSource.class
                    .getDeclaredField("techniqueName");
            techniqueName.setAccessible(true);
            return techniqueName.get(source) instanceof Component name &&
                    isHakai(name.getString(), null);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * A hakai ki projectile, flagged in persistent data or by a recognised technique, counts only
     * when a server player owns it and DestroyerRoleService allows it against this victim. Such a
     * projectile never falls back to the name check. Other sources go to sourceSaysHakai.
     */
    private static boolean authorizedHakaiSource(DamageSource source,
            LivingEntity victim) {
        if (source == null || victim == null) return false;
        Entity direct = source.m_7640_();
        if (direct instanceof AbstractKiProjectile projectile) {
            if (projectile.getPersistentData().m_128471_("NoeaAuthorizedHakaiProjectile") ||
                    DivineTechniques.isHakaiTechnique(projectile.getTechniqueId())) {
                Entity owner = projectile.m_19749_();
                return owner instanceof ServerPlayer player &&
                        DestroyerRoleService
                                .canDamageWithHakaiProjectile(player,
                                                              victim);
            }
        } return sourceSaysHakai(source);
    }

    /**
     * The same projectile test as authorizedHakaiSource without the owner check, used to choose
     * which rule applies.
     */
    private static boolean isNoeaHakaiProjectile(DamageSource source) {
        if (source == null) return false;
        Entity direct = source.m_7640_();
        return direct instanceof AbstractKiProjectile projectile &&
                (projectile.getPersistentData().m_128471_("NoeaAuthorizedHakaiProjectile") ||
                        DivineTechniques.isHakaiTechnique(projectile.getTechniqueId()));
    }

    /**
     * Reads tags through reflection; any failure counts as mortal.
     */
    private static boolean isImmortal(Entity entity) {
        try {
            Object tags = invoke(entity, "getTags", "m_19880_");
            return tags instanceof Collection<?> values && values.contains(IMMORTAL_TAG);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isCosmicDeath(Entity entity) {
        return entity != null && entity.m_19880_().contains(COSMIC_DEATH_TAG);
    }

    /**
     * Adds the tag so every handler steps aside, then hurts for Float.MAX_VALUE. If the entity is
     * still alive, it zeroes health and calls m_6667_ directly. The finally block removes the tag
     * only from an entity that survived; onDeath removes it after a successful death.
     */
    public static void forceCosmicDeath(LivingEntity entity) {
        if (entity == null || entity.m_213877_()) return;
        entity.m_20049_(COSMIC_DEATH_TAG);
        DamageSource source = entity.m_269291_().m_269341_();
        try {
            entity.m_6469_(source, Float.MAX_VALUE);
            if (entity.m_6084_()) {
                entity.m_21153_(0.0F);
                entity.m_6667_(source);
            }
        } finally {
            if (entity.m_6084_()) entity.m_20137_(COSMIC_DEATH_TAG);
        }
    }

    public static void grantImmortality(Player player) {
        if (player != null) addImmortalTag(player);
    }

    /**
     * Clears both recovery timestamps so a later grant starts with recovery ready. Returns the
     * result of removing the tag.
     */
    public static boolean revokeImmortality(Player player) {
        if (player == null) return false;
        player.getPersistentData().m_128473_(RECOVERY_UNTIL);
        player.getPersistentData().m_128473_(RECOVERY_READY);
        return player.m_20137_(IMMORTAL_TAG);
    }

    /**
     * Granting the tag also restores full health.
     */
    private static void addImmortalTag(Entity entity) {
        try {
            invoke(entity, "addTag", "m_20049_", IMMORTAL_TAG);
        } catch (Throwable ignored) {
        }
        if (entity instanceof LivingEntity living) setHealth(living, maxHealth(living));
    }

    /**
     * Legality comes from HakaiGrabService. The hakai death is recorded before the kill so onDeath
     * lets it through. Returns true only if the victim is no longer alive afterwards.
     */
    public static boolean eraseAuthorized(ServerPlayer caster,
            LivingEntity victim) {
        if (!HakaiGrabService.legal(caster, victim)) return false;
        DamageSource source = caster.m_269291_().m_269075_(caster);
        HAKAI_DEATHS.put(key(victim), System.currentTimeMillis() + 5_000L);
        stripImmortality(victim);
        setHealth(victim, 0.0F);
        victim.m_6667_(source);
        return !victim.m_6084_();
    }

    /**
     * Players go through revokeImmortality so their recovery data is cleared as well.
     */
    private static void stripImmortality(Entity entity) {
        if (entity instanceof Player player) {
            revokeImmortality(player); return;
        }
        try {
            invoke(entity, "removeTag", "m_20137_", IMMORTAL_TAG);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Server players die with the given source, or a fallback source when it is null. Other
     * entities are killed and then discarded, so they are removed even if the kill was
     * intercepted. Players that are not ServerPlayer are killed but not discarded.
     */
    private static void forceKill(LivingEntity target, DamageSource source) {
        try {
            setHealth(target, 0.0F);
        } catch (Throwable ignored) {
        }
        if (target instanceof ServerPlayer player) {
            player.m_6667_(source == null ? player.m_269291_().m_287172_() : source);
        } else {
            try {
                invoke(target, "kill", "m_6074_");
            } catch (Throwable ignored) {
            }
            if (!(target instanceof Player)) {
                try {
                    invoke(target, "discard", "m_146870_");
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Falls back to 1.0, which is at or below every floor since healthFloor never returns less
     * than 1.
     */
    private static float health(LivingEntity entity) {
        try {
            Object value = invoke(entity, "getHealth", "m_21223_");
            return value instanceof Number n ? n.floatValue() : 1.0F;
        } catch (Throwable ignored) {
            return 1.0F;
        }
    }

    /**
     * Never below 1; falls back to 20 when reading fails.
     */
    private static float maxHealth(LivingEntity entity) {
        try {
            Object value = invoke(entity, "getMaxHealth", "m_21233_");
            return value instanceof Number n ? Math.max(1.0F, n.floatValue()) : 20.0F;
        } catch (Throwable ignored) {
            return 20.0F;
        }
    }

    /**
     * 1% of max health, never below 1: max 20 gives 1 and max 500 gives 5.
     */
    private static float healthFloor(LivingEntity entity) {
        return Math.max(1.0F, maxHealth(entity) * 0.01F);
    }

    private static void setHealth(LivingEntity entity, float amount) {
        try {
            invoke(entity, "setHealth", "m_21153_", amount);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The fallback counts 50 ms steps, one per tick at the normal rate, so the every-eighth-tick
     * check still spreads out.
     */
    private static int playerTick(Player player) {
        try {
            Field field = Entity.class.getField("f_19797_");
            return field.getInt(player);
        } catch (Throwable ignored) {
            return (int) (System.currentTimeMillis() / 50L);
        }
    }

    /**
     * Removes the entry in every case and returns true only when it had not expired.
     */
    private static boolean consumeFresh(Map<String, Long> deaths, String key) {
        Long expiry = deaths.remove(key);
        return expiry != null && expiry >= System.currentTimeMillis();
    }

    /**
     * Removes the mark. It counts only within its four seconds, if no later listener cancelled the
     * stored event and its final amount is still positive.
     */
    private static boolean consumeAcceptedHakai(String target) {
        PendingHakaiImpact pending = HAKAI_TARGETS.remove(target);
        return pending != null && pending.expiresAt() >= System.currentTimeMillis() && !pending.event().isCanceled() && pending.event().getAmount() > 0.0D;
    }

    /**
     * Drops expired entries that were never consumed, such as windows of attackers who never
     * landed a hit.
     */
    private static void cleanup() {
        long now = System.currentTimeMillis();
        ACTIVE_HAKAI.entrySet().removeIf(entry -> entry.getValue() < now);
        HAKAI_TARGETS.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
        HAKAI_DEATHS.entrySet().removeIf(entry -> entry.getValue() < now);
    }

    /**
     * Uses the UUID string when available, else the identity hash in hex. A null entity maps to
     * "none", so every null attacker shares one key.
     */
    private static String key(Entity entity) {
        if (entity == null)
            return "none";
        try {
            Object uuid = invoke(entity, "getStringUUID", "m_20149_");
            if (uuid != null)
                return String.valueOf(uuid);
        } catch (Throwable ignored) {
        }
        return Integer.toHexString(System.identityHashCode(entity));
    }

    /**
     * Tries the first name, then the second.
     */
    private static Object invoke(Object target, String mojangName, String notchName,
            Object... args) throws Exception {
        return invoke(target, new String[]{mojangName, notchName}, args);
    }

    // Calls the first public method matching one of the names and the argument count.
    private static Object invoke(Object target, String[] names, Object... args) throws Exception {
        // A null target yields null, so chained calls fall through to the callers' null checks.
        if (target == null)
            return null;
        for (String name : names)
            for (Method method : target.getClass().getMethods())
                if (method.getName().equals(name) && method.getParameterCount() == args.length)
                    try { return method.invoke(target, args); } catch (IllegalArgumentException ignored) {}
        return null;
    }
}
