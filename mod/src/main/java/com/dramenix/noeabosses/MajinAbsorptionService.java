/*
 * Runs Majin absorption on the server. A thrown goo from MajinGooService lands in captureGooHit,
 * which checks the target, adds permanent power, melee and Ki bonuses, and may store a copied form
 * record in V090Data, up to four records. select and cycle apply a stored record as the "absorbed"
 * form group in the DragonMineZ stats capability, revert clears it again, and delete removes
 * records. The Forge event handlers call revert when the saved index and the live form disagree,
 * and on logout, death, dimension change, teleport and server stop. Each change is saved and then
 * pushed to clients through sync.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.QuestEvents;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class MajinAbsorptionService {
    /**
     * Uses the client-side cache, keyed by the player's UUID, when the level check is true, and
     * otherwise the persisted server data, so the same call works on both sides.
     */
    public static V090Data data(Player player) {
        return player.m_9236_().m_5776_() ? V090ClientState.get(player.m_20148_()) : V090Data.getOrMigrate(player);
    }

    /**
     * Null stats or a null character count as not Majin. Otherwise the player qualifies either by
     * the race "majin" in any letter case, or by an eligible race whose Majin Android form is
     * active.
     */
    public static boolean isMajin(StatsData stats) {
        if (stats == null || stats.getCharacter() == null) return false;
        var character = stats.getCharacter();
        return "majin".equalsIgnoreCase(character.getRace())
                || (MajinAndroidEvents.eligibleRace(character) && MajinAndroidEvents.isActive(character));
    }

    public static void absorb(ServerPlayer player, int targetEntityId) {
        // The target id is not used; absorption happens when the thrown goo hits.
        MajinGooService.throwGoo(player);
    }

    /**
     * Checks run in order, and each failure sends one red message. The checks are config, caster
     * state, busy techniques, target legality, synthetic fighters, the health threshold, and
     * player consent and party PvP. Only after all of them is the target claimed and the stats
     * granted.
     */
    public static void captureGooHit(ServerPlayer player, LivingEntity target) {
        if (!V1Config.value(V1Config.ABSORPTION)) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!isMajin(stats) || !player.m_6084_() || player.m_5833_() || target == player || target.m_9236_() != player.m_9236_()) return;
        // A target that one of the match services allows bypasses the busy check and the
        // hostility, protection and top-fighter checks below. These services include tournament
        // bracket, sparring and Tournament of Power.
        boolean formSparTarget = TournamentBracketService.canAbsorb(player, target)
                || SparringMatchService.canAbsorbOpponent(player, target)
                || TournamentOfPowerMatchService.canAbsorbOpponent(player, target);
        if (MasterFusionService.isActive(player) || CloseRangeCombatService.isCommitted(player) || FlyClashService.isCommitted(player)
                || (SparringMatchService.isPlayerBusyForFeature(player.m_20148_()) && !formSparTarget)) {
            deny(player, "Finish your current technique before absorbing.");
            return;
        }
        // The NoeaAbsorptionClaimed flag stops a second goo hit from absorbing the same target
        // twice before it is removed.
        if (!target.m_6084_() || target.m_20147_() || target.m_5833_() || target.getPersistentData().m_128471_("NoeaAbsorptionClaimed")
                || (!formSparTarget && (target.m_19880_().contains("noeabosses.top_fighter") || V090CombatRules.protectedAbsorptionTarget(target) || !V090CombatRules.legalHostile(player, target)))) {
            deny(player, "That fighter is not a legal absorption target.");
            return;
        }
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (typeId == null) return;
        String fighterId = CapturedFighterIdentity.resolve(
                typeId.toString(), target.getPersistentData().m_128461_("NoeaSparFighter"));
        int appearance = target instanceof DBSagasEntity saga ? saga.getTextureVariant() : 0;
        StatsData targetStats = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        // Both the resolved fighter id and the raw entity type id are tested, so a spar fighter
        // mapped to a different id is still caught. Fighters whose stats are android-upgraded or
        // have a synthetic race are caught too.
        if (AbsorptionRules.synthetic(fighterId) || AbsorptionRules.synthetic(typeId.toString())
                || (targetStats != null && (targetStats.getStatus().isAndroidUpgraded()
                || AbsorptionRules.synthetic(targetStats.getCharacter().getRace())))) {
            deny(player, "Androids and Bio-Androids cannot be absorbed.");
            return;
        }
        if (!AbsorptionRules.weakened(target.m_21223_(), target.m_21233_())) {
            deny(player, "Weaken the enemy to " + AbsorptionRules.percent(AbsorptionRules.healthLimit()) + " health or less first.");
            return;
        }
        if (target instanceof ServerPlayer other) {
            if (!V090Data.getOrMigrate(other).absorptionConsent) {
                deny(player, "That player has not enabled absorption consent.");
                return;
            }
            if (PartyManager.areInSameParty(player, other)
                    && (!PartyManager.isPartyPvpEnabled(player) || !PartyManager.isPartyPvpEnabled(other))) {
                deny(player, "Party PvP is disabled."); return;
            }
        }
        V090Data data = V090Data.getOrMigrate(player);
        player.f_8924_.m_129783_().m_46467_();
        // Falls back in order: capability battle power, then the stored matched battle power tag,
        // then the saga entity's own battle power, then max health.
        double power = targetStats != null ? targetStats.getBattlePowerExact()
                : target.getPersistentData().m_128441_("NoeaMatchedBattlePower")
                ? target.getPersistentData().m_128459_("NoeaMatchedBattlePower")
                : target instanceof DBSagasEntity saga ? (double) saga.getBattlePower() : target.m_21233_();
        double melee = targetStats != null ? targetStats.getMeleeDamage()
                : target.m_21051_(Attributes.f_22281_) == null ? 0.0 : target.m_21133_(Attributes.f_22281_);
        double ki = targetStats != null ? targetStats.getKiDamage()
                : target instanceof DBSagasEntity saga ? saga.getKiBlastDamage() : 0.0;
        String name = target.m_5446_().getString();
        String snapshot = AbsorbedForms.capture(targetStats, fighterId, name);
        // Claim the target before the fatal hit; the claim is undone if a player target survives.
        target.getPersistentData().m_128379_("NoeaAbsorptionClaimed", true);
        // A non-match player target gets Float.MAX_VALUE damage from the caster. If that player is
        // still alive afterwards, for example because the damage was cancelled, the claim is
        // removed and nothing is granted. Match player targets are not damaged here.
        if (target instanceof ServerPlayer other && !formSparTarget) {
            other.m_6469_(other.m_269291_().m_269075_(player), Float.MAX_VALUE);
            if (other.m_6084_()) {
                target.getPersistentData().m_128473_("NoeaAbsorptionClaimed");
                deny(player, "That fighter resisted absorption. No power or Ki was transferred.");
                return;
            }
        }
        // Gains add to the running totals, and AbsorptionRules.finite is applied to each new
        // total.
        data.absorptionPower = AbsorptionRules.finite(data.absorptionPower + AbsorptionRules.gain(power));
        data.absorptionMelee = AbsorptionRules.finite(data.absorptionMelee + AbsorptionRules.gain(melee));
        data.absorptionKi = AbsorptionRules.finite(data.absorptionKi + AbsorptionRules.gain(ki));
        // One random float from the player decides whether the form is copied. The copy is
        // attempted only while fewer than four records exist, so a fifth success keeps the power
        // but reports full slots.
        boolean copied = AbsorptionRules.copies(player.m_217043_().m_188501_());
        boolean added = false;
        // The selected index is saved before addAbsorption and written back after it, so adding a
        // record leaves the current selection unchanged whatever addAbsorption does to that field.
        int previous = data.activeAbsorption;
        if (copied && data.absorptions().size() < 4) {
            added = data.addAbsorption(new V090Data.AbsorptionRecord("noeabosses:" + UUID.randomUUID(), name, 0,
                    typeId.toString(), 0xFFFFFF, 0xFFFFFF, power, snapshot,
                    AbsorptionOutfits.resolve(fighterId, appearance), fighterId, appearance));
        }
        data.activeAbsorption = previous;
        V090Data.save(player, data);
        // The || stops at the first service that accepts the absorb. Those fighters stay in the
        // world for their match, while other non-player targets give quest kill credit, get
        // deep-space death handling if they carry a planet tag, and are then removed.
        if (TournamentBracketService.absorb(player, target)
                || SparringMatchService.absorbOpponent(player, target)
                || TournamentOfPowerMatchService.absorbOpponent(player, target)) {
            // Captured match fighters are not removed here.
        } else if (!(target instanceof ServerPlayer)) {
            QuestEvents.creditQuestKill(player, target);
            if (target.getPersistentData().m_128441_("NoeaPlanetId")) DeepSpaceEncounterService.handleDeath(player.m_284548_(), target, player);
            target.m_146870_();
        }
        sync(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), MainSounds.MAJIN_ABSORB.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_213846_(Component.m_237113_("Absorbed " + name + ": +" + AbsorptionRules.percent(V1Config.value(V1Config.ABSORB_POWER))
                + " power permanently. " + (added ? "Form copied!" : copied ? "All four form slots are full; power retained." :
                "Form copy missed (" + AbsorptionRules.percent(V1Config.value(V1Config.ABSORB_FORM)) + " chance); power retained."))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * The index must be within the stored record list. Legacy records without a captured form are
     * refused before any state changes.
     */
    public static void select(ServerPlayer player, int index) {
        if (!V1Config.value(V1Config.ABSORPTION)) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        V090Data data = V090Data.getOrMigrate(player);
        if (!isMajin(stats) || !player.m_6084_() || player.m_5833_() || index < 0 || index >= data.absorptions().size()
                || MasterFusionService.isActive(player) || CloseRangeCombatService.isCommitted(player) || FlyClashService.isCommitted(player)) return;
        V090Data.AbsorptionRecord record = data.absorptions().get(index);
        AbsorbedForms.Snapshot snapshot = AbsorbedForms.read(record.formJson());
        if (snapshot == null || snapshot.form() == null) {
            deny(player, "Legacy record: absorb this fighter again to capture a form.");
            return;
        }
        // Remember an active Majin Android form so revert can restore it.
        data.majinAndroidAbsorption = MajinAndroidEvents.eligibleRace(stats.getCharacter())
                && MajinAndroidEvents.isActive(stats.getCharacter());
        data.activeAbsorption = index;
        V090Data.save(player, data);
        stats.getCharacter().clearActiveStackForm();
        // Mastery only ever rises: the stored value becomes the larger of the existing value and
        // the snapshot's value capped at 100. For example, existing 40 and snapshot 75 give 75;
        // existing 90 and snapshot 50 keep 90; a snapshot of 150 is capped to 100.
        double oldMastery = stats.getCharacter().getFormMasteries().getMastery("absorbed", record.stableId());
        stats.getCharacter().getFormMasteries().setMastery("absorbed", record.stableId(), Math.max(oldMastery,
                Math.min(100.0, AbsorptionRules.finite(snapshot.mastery()))), 100.0);
        double oldStackMastery = stats.getCharacter().getStackFormMasteries().getMastery("absorbed", record.stableId());
        stats.getCharacter().getStackFormMasteries().setMastery("absorbed", record.stableId(), Math.max(oldStackMastery,
                Math.min(100.0, AbsorptionRules.finite(snapshot.stackMastery()))), 100.0);
        stats.getCharacter().setActiveForm("absorbed", record.stableId());
        // The stack form is set only when the snapshot captured one. Any previous stack form was
        // already cleared above.
        if (snapshot.stack() != null) stats.getCharacter().setActiveStackForm("absorbed", record.stableId());
        sync(player);
    }

    public static void delete(ServerPlayer player, int index) {
        if (!V1Config.value(V1Config.ABSORPTION) || !isMajin(StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null))) return;
        V090Data data = V090Data.getOrMigrate(player);
        if (index < 0 || index >= data.absorptions().size()) return;
        // Deleting the selected record reverts first, then re-reads the data so the removal is
        // applied to the state revert just saved.
        if (data.activeAbsorption == index) { revert(player, false); data = V090Data.getOrMigrate(player); }
        data.removeAbsorption(index); V090Data.save(player, data); sync(player);
    }

    /**
     * Starting from no selection (-1), the first pick is index 0. With 3 records and index 2
     * selected, (2+1)%3 wraps back to 0. An empty list does nothing.
     */
    public static void cycle(ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        if (!data.absorptions().isEmpty()) select(player, (data.activeAbsorption + 1) % data.absorptions().size());
    }

    public static void revert(ServerPlayer player, boolean notify) {
        if (player == null) return;
        V090Data data = V090Data.getOrMigrate(player);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        boolean hasStackForm = stats != null && "absorbed".equals(stats.getCharacter().getActiveStackFormGroup());
        boolean hasNativeForm = stats != null && "absorbed".equals(stats.getCharacter().getActiveFormGroup());
        // Returns early when there is nothing to undo, which keeps the per-tick calls in
        // playerTick cheap.
        if (data.activeAbsorption < 0 && !hasNativeForm && !hasStackForm && !data.majinAndroidAbsorption) return;
        // Restore an eligible Majin Android to the Majin Android form unless master fusion is active.
        boolean shouldRestoreMajinAndroid = data.majinAndroidAbsorption && stats != null
                && MajinAndroidEvents.eligibleRace(stats.getCharacter())
                && "absorbed".equals(stats.getCharacter().getActiveFormGroup())
                && player.m_6084_() && !player.m_5833_() && !MasterFusionService.isActive(player);
        if (stats != null) {
            if (hasStackForm) stats.getCharacter().clearActiveStackForm();
            if (hasNativeForm) stats.getCharacter().clearActiveForm();
            if (shouldRestoreMajinAndroid) {
                stats.getCharacter().setActiveForm("majinandroidforms", "majinandroid");
            }
        }
        // The index and flag are reset even when stats are missing, so the saved data never keeps
        // pointing at a form.
        data.activeAbsorption = -1;
        data.majinAndroidAbsorption = false;
        V090Data.save(player, data);
        sync(player);
        if (notify) player.m_213846_(Component.m_237113_("Copied form released. Permanent power retained."));
    }

    /**
     * Only a server player with a selected record who still counts as Majin is active. Client-side
     * entities always return false.
     */
    public static boolean isActive(Entity entity) {
        return entity instanceof ServerPlayer player && V090Data.getOrMigrate(player).activeAbsorption >= 0
                && isMajin(StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null));
    }

    /**
     * The mod's own data goes out first. The stats packet then goes to every player tracking this
     * one and to the player, and the resource packet only to the player.
     */
    public static void sync(ServerPlayer player) {
        V090Network.sync(player, V090Data.getOrMigrate(player));
        // Also send DragonMineZ's stats and resource packets so tracking players see the form change.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
    }

    /**
     * Clamps floor(log10(power)) to the range 0 to 20, treating power below 1 as 1. For example,
     * power 12345 gives log10 4.09, so the band is 4; power 0.5 gives band 0. Without a stats
     * capability the entity's max health is used.
     */
    private static int powerBand(LivingEntity target) {
        double power = StatsProvider.get(StatsCapability.INSTANCE, target)
                .map(StatsData::getBattlePowerExact).orElse((double) target.m_21233_());
        return Math.max(0, Math.min(20, (int) Math.floor(Math.log10(Math.max(1.0, power)))));
    }
    /**
     * Each channel takes 7 hash bits plus 64, so every component lies between 64 and 191. A hash
     * of 0 gives 0x404040. Lowercasing makes the colour ignore letter case.
     */
    private static int stableColor(String value, int salt) {
        int hash = value.toLowerCase(Locale.ROOT).hashCode() ^ salt;
        return ((64 + (hash & 127)) << 16) | ((64 + ((hash >>> 8) & 127)) << 8) | (64 + ((hash >>> 16) & 127));
    }

    /**
     * Only the END phase on server players is handled. Turning the config off reverts every tick,
     * and revert's early return makes that cheap once the state is clear.
     */
    @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        V090Data data = V090Data.getOrMigrate(player);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!V1Config.value(V1Config.ABSORPTION)) { revert(player, false); return; }
        // Reconcile persisted absorption with the live form capability every tick.
        if (data.activeAbsorption < 0) {
            if (stats != null && "absorbed".equals(stats.getCharacter().getActiveFormGroup())) revert(player, false);
            return;
        }
        // A selected record is dropped once the player stops counting as Majin, the active form
        // leaves the "absorbed" group, the spectator check is true, or master fusion starts.
        if (!isMajin(stats) || !"absorbed".equals(stats.getCharacter().getActiveFormGroup()) || player.m_5833_() || MasterFusionService.isActive(player)) revert(player, false);
    }
    /**
     * Logout, death and server stop revert silently. Dimension change and teleport tell the player
     * that the form was released.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) revert(player, false);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) revert(player, true);
    }
    @SubscribeEvent public static void teleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) revert(player, true);
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) revert(player, false);
    }
    @SubscribeEvent public static void serverStopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) revert(player, false);
    }
    /**
     * Parses the record's stable id as a resource location and checks the entity type registry for
     * it. An id that cannot be parsed yields false.
     */
    private static boolean isAvailable(V090Data.AbsorptionRecord record) {
        ResourceLocation id = ResourceLocation.m_135820_(record.stableId());
        return id != null && ForgeRegistries.ENTITY_TYPES.containsKey(id);
    }
    private static double square(double value) { return value * value; }
    /**
     * Denials are chat messages in red. The calling method returns right after, so no state has
     * changed.
     */
    private static void deny(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
    }
    private MajinAbsorptionService() {}
}
