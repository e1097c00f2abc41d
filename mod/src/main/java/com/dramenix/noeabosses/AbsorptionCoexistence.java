/*
 * Decides which absorption system, Noea or native, currently applies its effects to a player,
 * stores that choice in V090Data, and adds or removes the native slot bonuses in BonusStats to
 * match it. request checks a player's selection and passes it to select. The END-phase player tick
 * works out the owner again every tick; when native wins it reverts an active copied form, then
 * saves any changed owner and resyncs. A separate set of tags in an entity's persistent data marks
 * a target as claimed by one actor and owner, so the target is not absorbed twice.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.racial.RacialData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.BonusStats;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps Noea and native absorptions independently preserved and non-duplicating. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class AbsorptionCoexistence {
    /**
     * These are the owner values stored in V090Data.absorptionEffectOwner; owner treats any other
     * stored string as unset.
     */
    public static final String NOEA = "noea", NATIVE = "dmz";
    private static final String CLAIM = "NoeaAbsorptionClaimed";
    private static final String CLAIM_OWNER = "NoeaAbsorptionClaimOwner";
    private static final String CLAIM_ACTOR = "NoeaAbsorptionClaimActor";
    private AbsorptionCoexistence() {}

    /** An unset or unknown owner falls back to native only when native slots exist
     *  and no copied form is active; otherwise Noea is preferred. */
    public static String owner(String saved, boolean copiedFormActive, boolean hasNativeSlots) {
        if (NOEA.equals(saved) || NATIVE.equals(saved)) return saved;
        // Example: saved null, no copied form and two native slots gives dmz; saved null with
        // activeAbsorption 3 gives noea, even when native slots exist.
        return !copiedFormActive && hasNativeSlots ? NATIVE : NOEA;
    }

    /**
     * A non-negative activeAbsorption index counts as an active copied form, and null stats count
     * as having no native slots.
     */
    public static String owner(StatsData stats, V090Data data) {
        return owner(data.absorptionEffectOwner, data.activeAbsorption >= 0,
                stats != null && !stats.getRacialData().getAbsorptions().isEmpty());
    }

    public static boolean noeaEffectsActive(StatsData stats) {
        // Non-Majin characters never get Noea effects, whatever owner is stored.
        if (stats == null || stats.getPlayer() == null || !MajinAbsorptionService.isMajin(stats)) return false;
        return NOEA.equals(owner(stats, MajinAbsorptionService.data(stats.getPlayer())));
    }

    public static void request(ServerPlayer player, int selection) {
        // Only 0 (Noea) and 1 (native) are accepted; any other value is ignored without a message.
        if (selection != 0 && selection != 1) return;
        if (!V090Data.writable(player)) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Switching is refused during a master fusion or a committed close-range or fly-clash
        // exchange, so the owner never changes mid-action.
        if (!MajinAbsorptionService.isMajin(stats) || !player.m_6084_() || player.m_5833_()
                || MasterFusionService.isActive(player) || CloseRangeCombatService.isCommitted(player)
                || FlyClashService.isCommitted(player)) return;
        // Native slots need the character's race name to be majin itself; other characters that
        // pass isMajin can only pick Noea.
        if (selection == 1 && !"majin".equalsIgnoreCase(stats.getCharacter().getRaceName())) {
            player.m_213846_(Component.m_237113_(
                    "Native absorption slots require a native Majin character."));
            return;
        }
        select(player, stats, selection == 1 ? NATIVE : NOEA, true);
    }

    public static void select(ServerPlayer player, StatsData stats, String selected, boolean notify) {
        if (!V090Data.writable(player)) return;
        // Choosing native reverts any active copied form before the data is loaded, so the record
        // saved below starts from the reverted state.
        if (NATIVE.equals(selected)) MajinAbsorptionService.revert(player, false);
        V090Data data = V090Data.getOrMigrate(player);
        data.absorptionEffectOwner = selected; V090Data.save(player, data);
        // Bonuses are reconciled after the save; the return value is ignored because sync runs
        // unconditionally right after.
        reconcileBonuses(stats, NATIVE.equals(selected));
        MajinAbsorptionService.sync(player);
        if (notify) player.m_213846_(Component.m_237113_(NATIVE.equals(selected)
                ? "Native absorption selected. Noea power and copied forms remain stored."
                : "Noea absorption selected. Native slots remain stored; their bonuses are paused."));
    }

    public static boolean reconcileBonuses(StatsData stats, boolean nativeSelected) {
        if (stats == null) return false;
        // Adding native bonuses needs the majin race plus both racial-skill config switches. If
        // any of them fails, nothing is added or removed, so existing bonuses stay in place.
        if (nativeSelected && (!"majin".equalsIgnoreCase(stats.getCharacter().getRaceName())
                || !ConfigManager.getServerConfig().getRacialSkills().getEnableRacialSkills()
                || !ConfigManager.getServerConfig().getRacialSkills().getMajin().getEnabled())) return false;
        boolean changed = false; BonusStats bonuses = stats.getBonusStats();
        for (RacialData.AbsorptionSlot slot : stats.getRacialData().getAbsorptions()) {
            for (Map.Entry<String, Integer> grant : slot.grantedStats().entrySet()) {
                // A RES grant becomes two bonuses, DEF and STM, each with the full granted value
                // under the slot's bonus name; every other key maps to itself.
                String[] keys = "RES".equalsIgnoreCase(grant.getKey()) ? new String[]{"DEF", "STM"}
                        : new String[]{grant.getKey()};
                for (String key : keys) {
                    // The hasBonus check makes both directions idempotent, so repeated ticks add
                    // or remove each bonus at most once.
                    boolean exists = bonuses.hasBonus(key, slot.bonusName());
                    if (nativeSelected && !exists) {
                        bonuses.addBonus(key, slot.bonusName(), "+", grant.getValue(), true); changed = true;
                    } else if (!nativeSelected && exists) {
                        bonuses.removeBonus(key, slot.bonusName()); changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Highest priority makes this run before lower-priority handlers of the same tick event, so
     * they see the reconciled owner and bonuses.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || !V090Data.writable(player)) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return; V090Data data = V090Data.getOrMigrate(player);
        String selected = owner(stats, data);
        // A native owner with a copied form still active reverts it, then reloads the data so the
        // writes below start from the state that revert left.
        if (NATIVE.equals(selected) && data.activeAbsorption >= 0) {
            MajinAbsorptionService.revert(player, false);
            data = V090Data.getOrMigrate(player);
        }
        // An owner that was unset or unknown gets saved as the derived value, so it stays fixed
        // from the first evaluation on.
        boolean changed = !selected.equals(data.absorptionEffectOwner);
        if (changed) { data.absorptionEffectOwner = selected; V090Data.save(player, data); }
        // Sync is sent only when bonuses or the owner actually changed, so idle ticks do not sync.
        if (reconcileBonuses(stats, NATIVE.equals(selected)) || changed) MajinAbsorptionService.sync(player);
    }

    public static boolean claimed(LivingEntity target) { return target.getPersistentData().m_128471_(CLAIM); }
    public static boolean claim(ServerPlayer actor, LivingEntity target, String owner) {
        if (!target.m_6084_() || target.m_213877_() || claimed(target)) return false;
        // The first caller to set the flag wins, and later calls return false until releaseClaim
        // clears it.
        target.getPersistentData().m_128379_(CLAIM, true);
        target.getPersistentData().m_128359_(CLAIM_OWNER, owner);
        target.getPersistentData().m_128362_(CLAIM_ACTOR, actor.m_20148_());
        return true;
    }
    /** Only the actor who created this claim, under the same owner, can release it. */
    public static void releaseClaim(ServerPlayer actor, LivingEntity target, String owner) {
        CompoundTag tag = target.getPersistentData();
        // A different owner, a missing actor tag or a different actor leaves all three claim tags
        // untouched.
        if (!owner.equals(tag.m_128461_(CLAIM_OWNER)) || !tag.m_128403_(CLAIM_ACTOR)
                || !actor.m_20148_().equals(tag.m_128342_(CLAIM_ACTOR))) return;
        tag.m_128473_(CLAIM); tag.m_128473_(CLAIM_OWNER); tag.m_128473_(CLAIM_ACTOR);
    }
}
