/*
 * Lets the player whose UUID matches the stored fusion controller pick forms from any of the
 * fusion's races. availableRaces parses the stored comma-separated list into at most five distinct
 * loaded races. ownsUnifiedMenu then requires the fusionRecovery flag, a matching controller and
 * more than one race. prepareSelection asks resolveRace which race offers the chosen form, clears
 * a conflicting active form in the matching slot and switches the character's race to that owner.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Form selection for a fusion controller that has several races available. */
public final class FusionUnifiedFormPolicy {
    private FusionUnifiedFormPolicy() {
    }

    public static List<String> availableRaces(V090Data data) {
        // The LinkedHashSet drops ids that repeat after normalization and keeps the listed order.
        LinkedHashSet<String> races = new LinkedHashSet<>();
        if (data != null && data.fusionAvailableRaces != null) {
            for (String raceId : data.fusionAvailableRaces.split(",")) {
                String race = V090Data.normalizeId(raceId);
                if (!race.isBlank() && ConfigManager.isRaceLoaded(race)) races.add(race);
                // The size is checked after each entry, so seven valid ids keep only the first
                // five.
                if (races.size() >= 5) break;
            }
            return List.copyOf(races);
        }
        // Null data or a null list gives an empty list, which ownsUnifiedMenu treats as not owning
        // the menu.
        return List.of();
    }

    public static boolean ownsUnifiedMenu(V090Data data, UUID controller) {
        // The controller is compared by its string form, and a single-race list returns false, so
        // a one-race fusion never gets this menu.
        return data != null && controller != null && data.fusionRecovery
                && controller.toString().equals(data.fusionControllerUuid)
                && availableRaces(data).size() > 1;
    }

    /** Switches the character to the race owning the selected form and clears a conflicting active form. */
    public static boolean prepareSelection(ServerPlayer player, StatsData stats,
            String selectedGroup, String selectedForm, boolean stack) {
        if (player == null || stats == null || stats.getCharacter() == null) return false;
        V090Data data = V090Data.getOrMigrate(player);
        // Anyone other than the controller of a multi-race fusion gets false, and the character is
        // left untouched.
        if (!ownsUnifiedMenu(data, player.m_20148_())) return false;
        String group = selectedGroup == null ? "" : selectedGroup;
        String form = selectedForm == null ? "" : selectedForm;
        String owner = resolveRace(stats, availableRaces(data), group, form, stack);
        // When no available race offers the requested form, nothing is changed.
        if (owner.isBlank()) return false;
        var character = stats.getCharacter();
        boolean changed = false;
        // Stack and normal forms are handled separately. Only the slot named by the request is
        // cleared, and only when a different group or form is active there, compared
        // case-insensitively.
        if (stack) {
            if (character.hasActiveStackForm()
                    && (!group.equalsIgnoreCase(character.getActiveStackFormGroup())
                            || !form.equalsIgnoreCase(character.getActiveStackForm()))) {
                character.clearActiveStackForm(player, false);
                changed = true;
            }
        } else if (character.hasActiveForm()
                && (!group.equalsIgnoreCase(character.getActiveFormGroup())
                        || !form.equalsIgnoreCase(character.getActiveForm()))) {
            character.clearActiveForm(player, false);
            changed = true;
        }
        // The race switch comes after the form is cleared. The transformation skill limits are
        // then updated for the new race.
        if (!owner.equalsIgnoreCase(character.getRaceName())) {
            character.setRace(owner);
            stats.updateTransformationSkillLimits(owner);
            changed = true;
        }
        // True means the character was altered by a cleared form, a race change, or both.
        return changed;
    }

    /** Finds an available race, the current one first, that offers the requested form or stack form. */
    public static String resolveRace(StatsData stats, List<String> candidates, String group, String formName,
            boolean stack) {
        String wantedGroup = group == null ? "" : group;
        String wantedForm = formName == null ? "" : formName;
        if (stats == null || wantedGroup.isBlank() || wantedForm.isBlank()) return "";
        ArrayList<String> ordered = new ArrayList<>(candidates == null ? List.of() : candidates);
        String active = stats.getCharacter() == null ? "" : V090Data.normalizeId(stats.getCharacter().getRaceName());
        // Moving the current race to the front lets it win whenever it also offers the form. If it
        // is not among the candidates, the order stays as given.
        if (!active.isBlank() && ordered.removeIf(active::equalsIgnoreCase)) ordered.add(0, active);
        for (String race : ordered) {
            if (stack) {
                // The stack group lookup and the selectable stack names do not depend on the race,
                // so for stack forms only the skill allowance varies from race to race.
                if (ConfigManager.getStackFormGroup(wantedGroup) == null) continue;
                if (!ConfigManager.getSkillsConfig().isSkillAllowedForRace(wantedGroup, race)) continue;
                if (TransformationsHelper.getSelectableStackFormNames(stats, wantedGroup).stream()
                        .anyMatch(wantedForm::equals)) return race;
            } else if (ConfigManager.getFormGroup(race, wantedGroup) != null
                    && TransformationsHelper.getSelectableFormNames(stats, race, wantedGroup).stream()
                            .anyMatch(wantedForm::equals)) {
                return race;
            }
        }
        return "";
    }
}
