/*
 * Implements an immortality state, stored as an entity tag, and a Hakai kill path that gets past
 * it, through Forge event hooks that share three expiry maps. Firing a ki attack whose id or name
 * contains "hakai" opens a five-second window for the caster. The damage-modify hook then marks
 * that caster's victim, and the attack or hurt hook consumes the mark, or finds a Hakai projectile
 * or source, and force-kills the victim. Each Hakai kill is logged so the death hook does not
 * cancel it, while the death of any other immortal is cancelled. The player tick grants
 * immortality from a wish item, holds health at its floor and drains energy and stamina; entities
 * tagged for cosmic death are skipped by every hook.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hakai and immortality/wish event hooks.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DivineImmortalityEvents {
    /**
     * Scoreboard-style tag whose presence in the entity's tag set is all that isImmortal checks.
     */
    public static final String IMMORTAL_TAG = "noeabosses.immortal";
    /**
     * Added only by forceCosmicDeath, so that every hook here returns early for that entity, and
     * removed in onDeath or when the entity survives.
     */
    public static final String COSMIC_DEATH_TAG = "noeabosses.cosmic_death";

    /**
     * Caster key mapped to an expiry in wall-clock milliseconds, five seconds after firing. An
     * expired entry is removed when onDamageModify reads it, or by cleanup.
     */
    private static final Map<String, Long> ACTIVE_HAKAI = new ConcurrentHashMap<>();
    /**
     * Victim key mapped to a four-second expiry. It is removed by whichever of onAttack or onHurt
     * reads it first, whether or not it has expired.
     */
    private static final Map<String, Long> HAKAI_TARGETS = new ConcurrentHashMap<>();
    /**
     * Victim key mapped to a five-second expiry, read and removed by onDeath so that the marked
     * death is not cancelled.
     */
    private static final Map<String, Long> HAKAI_DEATHS = new ConcurrentHashMap<>();
    /**
     * One counter shared by all players' ticks, so cleanup runs every 256 player ticks in total,
     * not per player.
     */
    private static int cleanupTicks;

    private DivineImmortalityEvents() {}

    /** Any non-Noea-Hakai casting of Hakai opens the KO window for later hits. */
    @SubscribeEvent
    public static void onKiAttackFire(DMZEvent.KiAttackFireEvent event) {
        try {
            KiAttackData attack = event.getKiAttack();
            // Dedicated Hakai techniques are skipped here because their projectiles are judged by
            // owner authorization in authorizedHakaiSource.
            if (attack == null || DivineTechniques.isHakaiTechnique(attack.getId())) return;
            // Case-insensitive substring match, so an id or name such as "MegaHakaiWave" opens the
            // window.
            if (isHakai(attack.getId(), attack.getName()))
                ACTIVE_HAKAI.put(key(event.getPlayer()), System.currentTimeMillis() + 5000L);
        } catch (Throwable ignored) {}
    }

    /** Marks the victim of an active Hakai caster; otherwise caps damage to immortals. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onDamageModify(DMZEvent.DamageModifyEvent event) {
        try {
            // Returns early so that a cosmic death's huge damage passes through unchanged.
            if (isCosmicDeath(event.getVictim())) return;
            String attackerId = key(event.getAttacker());
            Long until = ACTIVE_HAKAI.get(attackerId);
            // The expiry is inclusive. A hit that lands while the caster's window is open applies
            // to whichever victim the event names.
            if (until != null && until >= System.currentTimeMillis()) {
                LivingEntity victim = event.getVictim();
                String victimId = key(victim);
                // This mark is what onAttack and onHurt later take as proof of a Hakai hit from a
                // non-projectile source.
                HAKAI_TARGETS.put(victimId, System.currentTimeMillis() + 4000L);
                event.setDefensePenetration(1_000_000.0);
                // Far beyond any normal HP pool while remaining finite.
                event.setAmount(Double.MAX_VALUE * 0.0625D);
                return;
            } else if (until != null) ACTIVE_HAKAI.remove(attackerId);

            // Cap damage to the immortal's HP above its floor; near-critical hits
            // drain energy/stamina.
            LivingEntity immortalVictim = event.getVictim();
            if (!DivineImmortalityEvents.isImmortal(immortalVictim)) return;
            // Once health, energy and stamina are all exhausted, immortal protection stops and the
            // hit passes uncapped.
            if (isFullyExhausted(immortalVictim)) return;
            // With max health 200 (floor 2) and health 50, capacity is 48, so a hit of 100 becomes
            // 48. Then 50 - 48 = 2 ≤ 10 counts as critical, which triggers a drain.
            double capacity = Math.max(0.0D, health(immortalVictim) - healthFloor(immortalVictim));
            if (event.getAmount() > capacity) event.setAmount(capacity);
            if (projectedCritical(immortalVictim, event.getAmount())) drainFromHit(immortalVictim, event.getAmount());
        } catch (Throwable ignored) {}
    }

    /** Catches Hakai at highest priority, even when the attack was already cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        if (isCosmicDeath(entity)) return;
        String id = key(entity);
        // Reading the mark removes it, so a single mark pierces at most one attack event.
        boolean piercedByMarker = consumeFresh(HAKAI_TARGETS, id);
        // When the direct source is a Hakai projectile, only its owner's authorization counts and
        // the mark is ignored. Any other source needs the mark or a source whose fields mention
        // Hakai.
        boolean real = isNoeaHakaiProjectile(event.getSource())
                ? authorizedHakaiSource(event.getSource(), entity)
                : piercedByMarker || authorizedHakaiSource(event.getSource(), entity);
        if (real) {
            // Logged before the kill so that onDeath lets this death through.
            HAKAI_DEATHS.put(id, System.currentTimeMillis() + 5000L);
            stripImmortality(entity);
            forceKill(entity, event.getSource());
            // Cancelling stops the normal damage pipeline, since the kill has already been
            // applied.
            event.setCanceled(true);
        } else if (isImmortal(entity) && !isFullyExhausted(entity)
                && health(entity) <= healthFloor(entity) + 0.001F) {
            // Immortals already at their health floor take no further hits.
            event.setCanceled(true);
        }
    }

    /** Hakai kills outright; damage to immortals is capped at their health floor. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (isCosmicDeath(entity)) return;
        String id = key(entity);
        // In the usual order the attack hook has already consumed the mark. This check covers a
        // mark that is still present when the hurt event fires.
        boolean piercedByMarker = consumeFresh(HAKAI_TARGETS, id);
        boolean hakai = isNoeaHakaiProjectile(event.getSource())
                ? authorizedHakaiSource(event.getSource(), entity)
                : piercedByMarker || authorizedHakaiSource(event.getSource(), entity);
        if (hakai) {
            // Kill outright instead of reducing HP, which the immortality floor would clamp.
            HAKAI_DEATHS.put(id, System.currentTimeMillis() + 5000L);
            stripImmortality(entity);
            forceKill(entity, event.getSource());
            // Zeroing the amount as well as cancelling keeps any listener that still runs from
            // applying the Hakai damage.
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        // Mortal or fully exhausted entities keep the full damage.
        if (!isImmortal(entity) || isFullyExhausted(entity)) return;
        // For example, health 30 with floor 2 gives capacity 28, so a hit of 40 is reduced to 28.
        // At the floor, capacity is 0 and the event is cancelled below.
        float capacity = Math.max(0.0F, health(entity) - healthFloor(entity));
        // Hard-cap the damage so the health pool never drops below its floor.
        float capped = Math.min(event.getAmount(), capacity);
        if (projectedCritical(entity, capped)) drainFromHit(entity, capped);
        event.setAmount(capped);
        if (capped <= 0.0F) event.setCanceled(true);
    }

    /** Lets Hakai deaths through; otherwise cancels an immortal's death. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Cosmic deaths are forced through even if an earlier listener cancelled them.
        if (isCosmicDeath(victim)) {
            // A cosmic death is never cancelled; the tag is cleared once it happens.
            event.setCanceled(false);
            victim.m_20137_(COSMIC_DEATH_TAG);
            return;
        }
        String id = key(victim);
        // A death logged by a Hakai kill in the last five seconds, or one from an authorized Hakai
        // source, is allowed.
        boolean hakai = consumeFresh(HAKAI_DEATHS, id) || authorizedHakaiSource(event.getSource(), victim);
        if (hakai) {
            stripImmortality(victim);
            if (victim instanceof ServerPlayer player) V095Network.syncHakaiDeathPrank(player);
            return;
        }
        // Any other immortal's death is cancelled. Exhausted players are fully revived, and
        // everything else is put back at its health floor.
        if (isImmortal(victim)) {
            event.setCanceled(true);
            // isFullyExhausted is false for non-players, so only players reach emergencyWake.
            if (isFullyExhausted(victim) && victim instanceof ServerPlayer player) {
                emergencyWake(player);
            } else {
                setHealth(victim, healthFloor(victim));
            }
        }
    }

    /** Fully restores an exhausted immortal player and revives them at spawn. */
    private static void emergencyWake(ServerPlayer player) {
        // Without stats data, the player's energy, stamina and poise are not restored, but health
        // and revival still happen.
        StatsData data = stats(player);
        if (data != null) {
            data.getStatus().setAlive(true);
            data.getResources().setCurrentEnergy(data.getMaxEnergy());
            data.getResources().setCurrentStamina(data.getMaxStamina());
            data.getResources().setCurrentPoise(data.getMaxPoise());
        }
        // Health goes to max. Two entity fields are zeroed and a third is raised to at least 40
        // before the motion is set to a fixed vector and the player is sent to spawn.
        setHealth(player, maxHealth(player));
        player.f_20919_ = 0;
        player.f_19789_ = 0.0F;
        player.f_19802_ = Math.max(player.f_19802_, 40);
        player.m_20256_(Vec3.f_82478_);
        PlanetBedService.reviveAtSpawn(player);
        // The message, built from the player's display name, is sent through the server with a
        // false flag.
        Component message = Component.m_237113_(player.m_7755_().getString() + " died.... wait... that's not right, wake them up!");
        player.f_8924_.m_6846_().m_240416_(message, false);
        // Both packets go to the player and to anyone tracking them, so clients see the restored
        // values.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
    }

    /**
     * Per-player server tick. It grants immortality from the wish item, enforces the floor and
     * periodically prunes the expiry maps.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, so each tick is handled once.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player == null || isClientPlayer(player)) return;
        boolean immortal = isImmortal(player);
        // Mortal players are checked for the wish item every eighth tick (tick & 7 == 0), and one
        // item is used up per grant.
        if (!immortal && (playerTick(player) & 7) == 0 && consumeWishItem(player)) {
            addImmortalTag(player);
            immortal = true;
        }
        if (immortal) enforceImmortality(player);
        if (++cleanupTicks >= 256) { cleanupTicks = 0; cleanup(); }
    }

    /**
     * Restores health to the floor unless the player is exhausted. While health sits in the
     * critical band it drains energy and stamina once per 20 ticks.
     */
    private static void enforceImmortality(Player player) {
        float max = maxHealth(player);
        float floor = Math.max(1.0F, max * 0.01F);
        float health = health(player);
        boolean exhausted = isFullyExhausted(player);
        // Exhausted players may stay below the floor, which lets them die and be handled by
        // emergencyWake.
        if (!exhausted && health < floor) setHealth(player, floor);
        // The band is at or below the larger of the floor and 5% of max. With max health 200 that
        // is health ≤ 10. With max energy 1000, each pulse removes 18 energy.
        if (health <= Math.max(floor, max * 0.05F) && playerTick(player) % 20 == 0) {
            StatsData data = stats(player);
            if (data != null) {
                Resources resources = data.getResources();
                float la = Math.max(1.0F, data.getMaxEnergy() * 0.018F);
                float st = Math.max(1.0F, data.getMaxStamina() * 0.018F);
                resources.removeEnergy(la);
                resources.removeStamina(st);
                // Removal can overshoot, so values are clamped at zero. Reaching zero on both is
                // part of becoming fully exhausted.
                if (resources.getCurrentEnergy() < 0.0F) resources.setCurrentEnergy(0.0F);
                if (resources.getCurrentStamina() < 0.0F) resources.setCurrentStamina(0.0F);
            }
        }
    }

    /**
     * Drain for a near-critical hit on an immortal player: a 1.2% base plus 35% of the hit's share
     * of max health. The ratio term is capped at 0.12, reached at hits of about 34% of max health.
     */
    private static void drainFromHit(LivingEntity entity, double hitAmount) {
        if (!(entity instanceof Player player)) return;
        StatsData data = stats(player);
        if (data == null) return;
        Resources resources = data.getResources();
        double max = Math.max(1.0D, maxHealth(entity));
        // With max health 200 and a hit of 48, the ratio is 48/200 × 0.35 = 0.084, so max energy
        // 1000 loses 1000 × 0.096 = 96.
        double ratio = Math.min(0.12D, Math.max(0.0D, hitAmount) / max * 0.35D);
        float la = (float) Math.max(1.0D, data.getMaxEnergy() * (0.012D + ratio));
        float st = (float) Math.max(1.0D, data.getMaxStamina() * (0.012D + ratio));
        resources.removeEnergy(la);
        resources.removeStamina(st);
        if (resources.getCurrentEnergy() < 0.0F) resources.setCurrentEnergy(0.0F);
        if (resources.getCurrentStamina() < 0.0F) resources.setCurrentStamina(0.0F);
    }

    private static boolean projectedCritical(LivingEntity entity, double hitAmount) {
        // True when health after the hit would be at most 5% of max health.
        return health(entity) - hitAmount <= maxHealth(entity) * 0.05F;
    }

    /**
     * Only players with stats can be exhausted. It needs health at the floor and both energy and
     * stamina at or below 0.01.
     */
    private static boolean isFullyExhausted(LivingEntity entity) {
        if (!(entity instanceof Player player)) return false;
        StatsData data = stats(player);
        if (data == null) return false;
        Resources resources = data.getResources();
        return health(entity) <= healthFloor(entity) + 0.001F
                && resources.getCurrentEnergy() <= 0.01F
                && resources.getCurrentStamina() <= 0.01F;
    }

    private static StatsData stats(Player player) {
        try {
            return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the client-side flag from the player's level by reflection. If the level or flag can't
     * be read, it answers false, so the player is treated as server-side.
     */
    private static boolean isClientPlayer(Player player) {
        try {
            Object level = invoke(player, new String[]{"level", "m_9236_"});
            if (level == null) return false;
            for (String field : new String[]{"isClientSide", "f_46443_"}) {
                try {
                    return level.getClass().getField(field).getBoolean(level);
                } catch (NoSuchFieldException ignored) {}
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Scans slots in order and shrinks the first stack holding the wish item by one. It returns
     * false if the size can't be read or no slot matches.
     */
    private static boolean consumeWishItem(Player player) {
        try {
            Object inventory = invoke(player, new String[]{"getInventory", "m_150109_"});
            Number size = (Number) invoke(inventory, new String[]{"getContainerSize", "m_6643_"});
            if (size == null) return false;
            Item wish = DevItems.IMMORTALITY_WISH.get();
            for (int slot = 0; slot < size.intValue(); slot++) {
                Object stack = invoke(inventory, new String[]{"getItem", "m_8020_"}, slot);
                Object item = invoke(stack, new String[]{"getItem", "m_41720_"});
                if (item == wish) {
                    invoke(stack, new String[]{"shrink", "m_41774_"}, 1);
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean isHakai(String id, String name) {
        return (id != null && id.toLowerCase().contains("hakai"))
                || (name != null && name.toLowerCase().contains("hakai"));
    }

    /**
     * Looks through the fields declared on the source's runtime class, skipping entities. Each
     * value's string form, plus any getString result, is searched for "hakai", ignoring case.
     */
    private static boolean sourceSaysHakai(DamageSource source) {
        if (source == null) return false;
        try {
            for (Field field : source.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(source);
                if (value == null || value instanceof Entity) continue;
                String text = String.valueOf(value);
                try {
                    Object result = invoke(value, new String[]{"getString", "m_7912_"});
                    if (result != null) text += " " + result;
                } catch (Throwable ignored) {}
                if (text.toLowerCase().contains("hakai")) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** Hakai projectile whose owner may damage the victim, or a source whose fields mention Hakai. */
    private static boolean authorizedHakaiSource(DamageSource source, LivingEntity victim) {
        // A Hakai projectile decides by its owner alone: the owner must be a server player allowed
        // to hit the victim. Such a projectile never falls back to the field scan.
        if (source == null || victim == null) return false;
        Entity direct = source.m_7640_();
        if (direct instanceof AbstractKiProjectile projectile
                && (projectile.getPersistentData().m_128471_("NoeaAuthorizedHakaiProjectile")
                || DivineTechniques.isHakaiTechnique(projectile.getTechniqueId()))) {
            Entity owner = projectile.m_19749_();
            return owner instanceof ServerPlayer player
                    && DestroyerRoleService.canDamageWithHakaiProjectile(player, victim);
        }
        return sourceSaysHakai(source);
    }

    /** Identifies a dedicated Hakai projectile as the direct damage source. */
    private static boolean isNoeaHakaiProjectile(DamageSource source) {
        // Same projectile test as authorizedHakaiSource but without the owner check, used to
        // choose which rule applies.
        if (source == null) return false;
        Entity direct = source.m_7640_();
        return direct instanceof AbstractKiProjectile projectile
                && (projectile.getPersistentData().m_128471_("NoeaAuthorizedHakaiProjectile")
                || DivineTechniques.isHakaiTechnique(projectile.getTechniqueId()));
    }

    private static boolean isImmortal(Entity entity) {
        try {
            Object tags = invoke(entity, new String[]{"getTags", "m_19880_"});
            return tags instanceof Collection<?> c && c.contains(IMMORTAL_TAG);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * A null entity never counts as a cosmic death.
     */
    private static boolean isCosmicDeath(Entity entity) {
        return entity != null && entity.m_19880_().contains(COSMIC_DEATH_TAG);
    }

    /** Kills the entity in a way the immortality and Hakai hooks leave alone. */
    public static void forceCosmicDeath(LivingEntity entity) {
        if (entity == null || entity.m_213877_()) return;
        // The tag is added before damage is applied, so every hook here steps aside for this
        // entity.
        entity.m_20049_(COSMIC_DEATH_TAG);
        DamageSource stellar = entity.m_269291_().m_269341_();
        try {
            // If the maximum-damage hit leaves the entity alive, health is set to zero and the
            // death is triggered directly.
            entity.m_6469_(stellar, Float.MAX_VALUE);
            if (entity.m_6084_()) {
                entity.m_21153_(0.0F);
                entity.m_6667_(stellar);
            }
        } finally {
            // Clear the tag if the entity survived anyway.
            if (entity.m_6084_()) entity.m_20137_(COSMIC_DEATH_TAG);
        }
    }

    /**
     * Granting also heals to max health, through addImmortalTag.
     */
    public static void grantImmortality(Player player) { if (player != null) addImmortalTag(player); }
    /**
     * Returns whether a tag was actually removed, which is false for a null player.
     */
    public static boolean revokeImmortality(Player player) { return player != null && player.m_20137_(IMMORTAL_TAG); }

    private static void addImmortalTag(Entity entity) {
        try { invoke(entity, new String[]{"addTag", "m_20049_"}, IMMORTAL_TAG); } catch (Throwable ignored) {}
        // Newly granted immortals start at full health.
        if (entity instanceof LivingEntity living) setHealth(living, maxHealth(living));
    }

    /** Hakai kill of a legally grabbed victim; strips immortality first. */
    public static boolean eraseAuthorized(ServerPlayer caster, LivingEntity victim) {
        // Nothing happens unless the grab is legal, in which case the result is false.
        if (!HakaiGrabService.legal(caster, victim)) return false;
        DamageSource source = caster.m_269291_().m_269075_(caster);
        // The death is logged first so that onDeath lets it through instead of cancelling it.
        HAKAI_DEATHS.put(key(victim), System.currentTimeMillis() + 5000L);
        stripImmortality(victim);
        setHealth(victim, 0.0F);
        victim.m_6667_(source);
        // True only if the victim is no longer alive after the death call.
        return !victim.m_6084_();
    }

    private static void stripImmortality(Entity entity) {
        try { invoke(entity, new String[]{"removeTag", "m_20137_"}, IMMORTAL_TAG); } catch (Throwable ignored) {}
    }

    /**
     * Sets health to zero, then players get a direct death call using the given source, or a
     * fallback source when it is null. Other entities are killed and then discarded.
     */
    private static void forceKill(LivingEntity entity, DamageSource source) {
        try { setHealth(entity, 0.0F); } catch (Throwable ignored) {}
        if (entity instanceof ServerPlayer player) {
            player.m_6667_(source == null ? player.m_269291_().m_287172_() : source);
            return;
        }
        try { invoke(entity, new String[]{"kill", "m_6074_"}); } catch (Throwable ignored) {}
        if (!(entity instanceof Player)) {
            try { invoke(entity, new String[]{"discard", "m_146870_"}); } catch (Throwable ignored) {}
        }
    }

    /**
     * Falls back to 1 when health can't be read.
     */
    private static float health(LivingEntity entity) {
        try {
            Object value = invoke(entity, new String[]{"getHealth", "m_21223_"});
            return value instanceof Number n ? n.floatValue() : 1.0F;
        } catch (Throwable ignored) { return 1.0F; }
    }

    /**
     * Falls back to 20 when max health can't be read, and never returns less than 1.
     */
    private static float maxHealth(LivingEntity entity) {
        try {
            Object value = invoke(entity, new String[]{"getMaxHealth", "m_21233_"});
            return value instanceof Number n ? Math.max(1.0F, n.floatValue()) : 20.0F;
        } catch (Throwable ignored) { return 20.0F; }
    }

    /**
     * One percent of max health, at least 1: max 20 gives 1, and max 500 gives 5.
     */
    private static float healthFloor(LivingEntity entity) { return Math.max(1.0F, maxHealth(entity) * 0.01F); }

    private static void setHealth(LivingEntity entity, float value) {
        try { invoke(entity, new String[]{"setHealth", "m_21153_"}, value); } catch (Throwable ignored) {}
    }

    /**
     * Reads the entity's tick counter by reflection. If that fails, it uses wall-clock time
     * divided by 50 ms, about 20 steps per second.
     */
    private static int playerTick(Player player) {
        try {
            java.lang.reflect.Field age = Entity.class.getField("f_19797_");
            return age.getInt(player);
        } catch (Throwable ignored) {}
        return (int) (System.currentTimeMillis() / 50L);
    }

    /**
     * Always removes the entry, then reports whether it existed and had not yet expired. The
     * expiry is inclusive.
     */
    private static boolean consumeFresh(Map<String, Long> map, String id) {
        Long until = map.remove(id);
        return until != null && until >= System.currentTimeMillis();
    }

    private static void cleanup() {
        long now = System.currentTimeMillis();
        ACTIVE_HAKAI.entrySet().removeIf(e -> e.getValue() < now);
        HAKAI_TARGETS.entrySet().removeIf(e -> e.getValue() < now);
        HAKAI_DEATHS.entrySet().removeIf(e -> e.getValue() < now);
    }

    /**
     * Prefers the UUID string. A null entity gives "none", and if no UUID can be read the identity
     * hash is used, which is unique only within one run.
     */
    private static String key(Entity entity) {
        if (entity == null) return "none";
        try {
            Object uuid = invoke(entity, new String[]{"getStringUUID", "m_20149_"});
            if (uuid != null) return String.valueOf(uuid);
        } catch (Throwable ignored) {}
        return Integer.toHexString(System.identityHashCode(entity));
    }

    /**
     * Tries each name in order against the public methods, inherited ones included, with a
     * matching parameter count. An overload that rejects the arguments is skipped. It returns null
     * for a null target or when nothing matches, while other invocation errors reach the caller.
     */
    private static Object invoke(Object target, String[] names, Object... args) throws Exception {
        if (target == null) return null;
        for (String name : names) {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
                try { return method.invoke(target, args); } catch (IllegalArgumentException ignored) {}
            }
        }
        return null;
    }
}
