/*
 * Calls must pair: each normal install pushes exactly one entry onto a per-thread stack, either a
 * real Restore or the shared NONE, and each restore pops one, so nested renders unwind in reverse.
 * While an entry is on top, the hair colour and body type getters expose values captured before
 * the swap. UltraFusionVisuals.authoredFormColors reads these getters.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayDeque;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Temporarily swaps the character's race and body type to the fusion's visual race around
 * a model render; {@link #restore()} puts the original values back.
 */
public final class UltraVisualRaceScope {
    private static final ThreadLocal<ArrayDeque<Restore>> RESTORES =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * NONE has no character, so restoring it resets nothing, and its hair colours read as null.
     */
    private static final Restore NONE =
            new Restore(null, "", -1, null, null);

    private UltraVisualRaceScope() {}

    public static void install(AbstractClientPlayer player) {
        Restore restore = NONE;
        V090Data data = V090ClientState.renderView(player.m_20148_());
        String visualRace = FusionCompositionVisuals.visualRace(player, data.fusionVisualRace);
        // The swap happens only for the player whose UUID string equals fusionControllerUuid and
        // only with a non-blank visual race.
        if (data.fusionRecovery
                && player.m_20148_().toString().equals(data.fusionControllerUuid)
                && visualRace != null && !visualRace.isBlank()) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            var character = stats == null ? null : stats.getCharacter();
            // Characters whose anatomy CustomFormVisualIdentity claims are left untouched.
            if (character != null && !CustomFormVisualIdentity.ownsAnatomy(character)) {
                // Form hair colours are read before the race changes, so they reflect the
                // character's own forms.
                Integer form = character.hasActiveForm()
                        ? UltraFusionVisuals.formHairColor(character.getActiveFormData()) : null;
                Integer stackForm = character.hasActiveStackForm()
                        ? UltraFusionVisuals.formHairColor(character.getActiveStackFormData()) : null;
                String originalRace = character.getRaceName();
                int originalBodyType = character.getBodyType();
                // Example: original Saiyan with visual saiyan does not change race, but body type
                // 0 still switches to 1. Original Saiyan with visual namek changes the race only.
                boolean changeRace = !visualRace.equalsIgnoreCase(originalRace);
                // Human and Saiyan visuals switch the default body type 0 to body type 1.
                boolean projectNativeFace = originalBodyType == 0
                        && isHumanSaiyan(visualRace);
                if (changeRace || projectNativeFace) {
                    restore = new Restore(
                            character, originalRace, originalBodyType, form, stackForm);
                    if (changeRace) character.setRace(visualRace);
                    if (projectNativeFace) character.setBodyType(1);
                }
            }
        }
        // NONE is pushed too, so every install has a matching pop.
        RESTORES.get().push(restore);
    }

    public static void restore() {
        ArrayDeque<Restore> restores = RESTORES.get();
        // An unpaired restore on an empty stack does nothing.
        if (restores.isEmpty()) return;
        Restore restore = restores.pop();
        if (restore.character() != null) {
            // Race and body type are both written back, even if only one was changed.
            restore.character().setRace(restore.race());
            restore.character().setBodyType(restore.bodyType());
        }
        // Dropping the empty thread-local frees it; the next get recreates an empty stack through
        // withInitial.
        if (restores.isEmpty()) RESTORES.remove();
    }

    static Integer activeFormHairColor() {
        ArrayDeque<Restore> restores = RESTORES.get();
        return restores.isEmpty() ? null : restores.peek().activeHair();
    }

    static Integer stackFormHairColor() {
        ArrayDeque<Restore> restores = RESTORES.get();
        return restores.isEmpty() ? null : restores.peek().stackHair();
    }

    static Integer originalBodyType() {
        ArrayDeque<Restore> restores = RESTORES.get();
        // Null when no scope is open or NONE is on top.
        return restores.isEmpty() || restores.peek().character() == null
                ? null : restores.peek().bodyType();
    }

    private static boolean isHumanSaiyan(String race) {
        return "human".equalsIgnoreCase(race) || "saiyan".equalsIgnoreCase(race);
    }

    private record Restore(com.dragonminez.common.stats.character.Character character, String race,
            int bodyType, Integer activeHair, Integer stackHair) {}
}
