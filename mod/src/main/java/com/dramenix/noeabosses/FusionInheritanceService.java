/*
 * Listens for fusion events of the METAMORU and POTHALA types between two server players and
 * records a pending entry for each of them in the shared PENDING map, keyed by player UUID. Each
 * entry holds the partner's race and tail flag. Only the initiator's entry may also carry forms
 * taken from the target. On each server player's end-of-tick, an entry is applied once the stats
 * report the player fused, or it is dropped after a short wait. Applying it saves and syncs the
 * partner data to V090Data, and later ticks clear that data once the player is no longer fused.
 * Logout and server stop discard entries that were never applied.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class FusionInheritanceService {
    /**
     * Holds at most one entry per player, so a second fusion event before the first is applied
     * overwrites the earlier entry.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private FusionInheritanceService() {}

    @SubscribeEvent
    public static void fusion(DMZEvent.FusionEvent event) {
        DMZEvent.FusionEvent.FusionType type = event.getType();
        // Any other fusion type records nothing.
        if (type != DMZEvent.FusionEvent.FusionType.METAMORU && type != DMZEvent.FusionEvent.FusionType.POTHALA) {
            return;
        }
        // Skips targets that are not server players, because both sides need a stats capability
        // read below.
        if (!(event.getTarget() instanceof ServerPlayer secondary)) {
            return;
        }
        ServerPlayer primary = event.getInitiator();
        StatsData primaryStats = stats(primary);
        StatsData secondaryStats = stats(secondary);
        // If either player has no stats capability, neither player gets an entry.
        if (primaryStats == null || secondaryStats == null) {
            return;
        }
        var primaryCharacter = primaryStats.getCharacter();
        var secondaryCharacter = secondaryStats.getCharacter();
        // Only the initiator may inherit the target's forms; the target's entry gets
        // FormChoice.EMPTY below.
        FormChoice chosenForms = chooseForms(
                primaryCharacter.getRaceName(), primaryCharacter.getActiveFormGroup(), primaryCharacter.getActiveForm(),
                primaryCharacter.getActiveStackFormGroup(), primaryCharacter.getActiveStackForm(),
                secondaryCharacter.getRaceName(), secondaryCharacter.getActiveFormGroup(), secondaryCharacter.getActiveForm(),
                secondaryCharacter.getActiveStackFormGroup(), secondaryCharacter.getActiveStackForm());
        // Both entries share one creation time, so they expire on the same tick.
        long createdAt = primary.m_284548_().m_46467_();
        // Each player stores the other's race and tail flag, which is why the two puts cross over.
        PENDING.put(primary.m_20148_(), new Pending(secondaryCharacter.getRaceName(), secondaryCharacter.isHasSaiyanTail(),
                chosenForms, createdAt));
        PENDING.put(secondary.m_20148_(), new Pending(primaryCharacter.getRaceName(), primaryCharacter.isHasSaiyanTail(),
                FormChoice.EMPTY, createdAt));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this, the entry would stay in the map and could be applied or expired on a later
        // login.
        PENDING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void serverStopping(ServerStoppingEvent event) {
        PENDING.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase and only ServerPlayer instances whose level flag is false, so
        // each player is processed once per tick.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        StatsData stats = stats(player);
        if (stats == null) {
            return;
        }
        Pending pending = PENDING.get(player.m_20148_());
        if (pending != null) {
            long now = player.m_284548_().m_46467_();
            // Removing the entry right after applying it makes apply run only once per fusion.
            if (stats.getStatus().isFused()) {
                apply(player, stats, pending);
                PENDING.remove(player.m_20148_());
            } else if (now - pending.createdAt > 5L) {
                PENDING.remove(player.m_20148_());
            }
        }

        // Clears leftover native fusion data once the player is no longer fused.
        V090Data data = V090Data.getOrMigrate(player);
        // The pending check keeps the just-recorded partner data from being cleared while the
        // player waits for the fused status to appear.
        if (data.nativeFusionParts && !stats.getStatus().isFused() && !PENDING.containsKey(player.m_20148_())) {
            clearNativeParts(player, data);
        }
    }

    /**
     * Stores the normalized partner race and tail flag, then saves and syncs. nativeFusionParts
     * becomes true only when the race is non-empty.
     */
    private static void apply(ServerPlayer player, StatsData stats, Pending pending) {
        V090Data data = V090Data.getOrMigrate(player);
        data.fusionSecondaryRace = normalizedRace(pending.secondaryRace);
        data.fusionSecondarySaiyanTail = pending.secondarySaiyanTail;
        data.nativeFusionParts = !data.fusionSecondaryRace.isEmpty();
        V090Data.save(player, data);
        V090Network.sync(player, data);

        // Fills a form only when the player has none of that kind, so an already active form is
        // never replaced. The stats sync is sent whenever the choice is non-empty, even if neither
        // setter runs.
        if (!pending.forms.isEmpty()) {
            var character = stats.getCharacter();
            if (!character.hasActiveForm() && !pending.forms.formGroup.isEmpty()) {
                character.setActiveForm(pending.forms.formGroup, pending.forms.form);
            }
            if (!character.hasActiveStackForm() && !pending.forms.stackGroup.isEmpty()) {
                character.setActiveStackForm(pending.forms.stackGroup, pending.forms.stackForm);
            }
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        }
    }

    /**
     * Resets the three fields to their empty values and saves and syncs them; with the flag now
     * false, the tick check stops calling this.
     */
    private static void clearNativeParts(ServerPlayer player, V090Data data) {
        data.nativeFusionParts = false;
        data.fusionSecondaryRace = "";
        data.fusionSecondarySaiyanTail = false;
        V090Data.save(player, data);
        V090Network.sync(player, data);
    }

    /**
     * Returns EMPTY unless both races normalize to the same non-empty string. A group is copied
     * only when the primary has neither group nor form and the secondary has both; the same rule
     * applies to the stack pair. Example: races "Saiyan" and " saiyan" both become "saiyan"; with
     * a null primary group, a blank primary form, and secondary "A"/"B", the result is
     * ("A","B","","").
     */
    static FormChoice chooseForms(String primaryRace, String primaryGroup, String primaryForm,
            String primaryStackGroup, String primaryStackForm, String secondaryRace,
            String secondaryGroup, String secondaryForm, String secondaryStackGroup, String secondaryStackForm) {
        String primaryNormalized = normalizedRace(primaryRace);
        String secondaryNormalized = normalizedRace(secondaryRace);
        if (primaryNormalized.isEmpty() || !primaryNormalized.equals(secondaryNormalized)) {
            return FormChoice.EMPTY;
        }
        String group = blank(primaryGroup) && blank(primaryForm)
                && !safe(secondaryGroup).isEmpty() && !safe(secondaryForm).isEmpty() ? safe(secondaryGroup) : "";
        String form = group.isEmpty() ? "" : safe(secondaryForm);
        String stackGroup = blank(primaryStackGroup) && blank(primaryStackForm)
                && !safe(secondaryStackGroup).isEmpty() && !safe(secondaryStackForm).isEmpty()
                ? safe(secondaryStackGroup) : "";
        String stackForm = stackGroup.isEmpty() ? "" : safe(secondaryStackForm);
        return new FormChoice(group, form, stackGroup, stackForm);
    }

    private static StatsData stats(ServerPlayer player) {
        // Returns null when the player has no stats capability; every caller checks for that.
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    private static String normalizedRace(String value) {
        // Null becomes "", so a missing race never matches in chooseForms.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * isEmpty checks only the group fields, because chooseForms fills a form only together with
     * its group.
     */
    record FormChoice(String formGroup, String form, String stackGroup, String stackForm) {
        static final FormChoice EMPTY = new FormChoice("", "", "", "");

        boolean isEmpty() {
            return formGroup.isEmpty() && stackGroup.isEmpty();
        }
    }

    /**
     * createdAt is the level clock value read when the fusion event fired.
     */
    private record Pending(String secondaryRace, boolean secondarySaiyanTail, FormChoice forms, long createdAt) {}
}
