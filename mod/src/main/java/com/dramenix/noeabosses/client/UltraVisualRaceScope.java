/*
 * Calls to install and restore must be paired around the rendering of one player. Install always
 * pushes one entry onto a per-thread stack, using a no-op entry when nothing changes, so each
 * restore pops its own install even when calls nest. The package getters read only the innermost
 * entry, giving render code the hair colours and body type captured before the swap.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import java.util.ArrayDeque;

import net.minecraft.client.player.AbstractClientPlayer;

/** Temporarily swaps a fusion controller's race and body type for rendering and restores them afterwards. */
public final class UltraVisualRaceScope {
    private static final ThreadLocal<ArrayDeque<Restore>> RESTORES =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * A null character means restore changes nothing and originalBodyType returns null.
     */
    private static final Restore NONE = new Restore(null, "", "", -1, null, null);

    private UltraVisualRaceScope() {}

    public static void install(AbstractClientPlayer player) {
        Restore restore = NONE;
        V090Data state = V090ClientState.renderView(player.m_20148_());
        String visualRace = FusionCompositionVisuals.visualRace(player, state.fusionVisualRace);
        // A swap happens only during fusion recovery, only for the controlling player, only with a
        // non-blank visual race, and only for a character whose anatomy is not owned by a custom
        // form.
        if (state.fusionRecovery
                && player.m_20148_().toString().equals(state.fusionControllerUuid)
                && visualRace != null && !visualRace.isBlank()) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            Character character = stats == null ? null : stats.getCharacter();
            if (character != null && !CustomFormVisualIdentity.ownsAnatomy(character)) {
                // Hair colours are captured before any change and stored with the restore data;
                // when no swap happens, the getters return null.
                Integer activeHair = character.hasActiveForm()
                        ? UltraFusionVisuals.formHairColor(character.getActiveFormData()) : null;
                Integer stackHair = character.hasActiveStackForm()
                        ? UltraFusionVisuals.formHairColor(character.getActiveStackFormData()) : null;
                String race = character.getRaceName();
                int bodyType = character.getBodyType();
                // Race names are compared ignoring case, so "Saiyan" against "saiyan" changes
                // nothing. Body type 0 with a human or Saiyan visual race still triggers a swap.
                boolean changeRace = !visualRace.equalsIgnoreCase(race);
                boolean promoteHumanSaiyanForm = bodyType == 0
                        && isHumanSaiyan(visualRace);
                if (changeRace || promoteHumanSaiyanForm) {
                    // Gender is saved here and written back on restore, even though install leaves
                    // it unchanged.
                    restore = new Restore(character, race, character.getGender(), bodyType,
                            activeHair, stackHair);
                    if (changeRace) character.setRace(visualRace);
                    // Body type 0 becomes 1 for a human or Saiyan visual race.
                    if (promoteHumanSaiyanForm) {
                        character.setBodyType(1);
                    }
                }
            }
        }
        RESTORES.get().push(restore);
    }

    public static void restore() {
        ArrayDeque<Restore> restores = RESTORES.get();
        // An unmatched restore on an empty stack does nothing.
        if (restores.isEmpty()) return;
        Restore restore = restores.pop();
        if (restore.character() != null) {
            restore.character().setRace(restore.race());
            restore.character().setGender(restore.gender());
            restore.character().setBodyType(restore.bodyType());
        }
        // Removing the thread-local once the stack is empty drops the deque; the next use creates
        // a fresh one.
        if (restores.isEmpty()) RESTORES.remove();
    }

    /** Hair color of the active form captured by the innermost install. */
    static Integer activeFormHairColor() {
        ArrayDeque<Restore> restores = RESTORES.get();
        return restores.isEmpty() ? null : restores.peek().activeHair();
    }

    static Integer stackFormHairColor() {
        ArrayDeque<Restore> restores = RESTORES.get();
        return restores.isEmpty() ? null : restores.peek().stackHair();
    }

    /**
     * Returns null unless the innermost install actually swapped something.
     */
    static Integer originalBodyType() {
        ArrayDeque<Restore> restores = RESTORES.get();
        return restores.isEmpty() || restores.peek().character() == null
                ? null : restores.peek().bodyType();
    }

    private static boolean isHumanSaiyan(String race) {
        return "human".equalsIgnoreCase(race)
                || "saiyan".equalsIgnoreCase(race);
    }

    private record Restore(Character character, String race, String gender, int bodyType,
                           Integer activeHair, Integer stackHair) {}
}
