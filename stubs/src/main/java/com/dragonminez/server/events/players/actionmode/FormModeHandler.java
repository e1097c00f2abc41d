// Stand-in for the host mod's form mode handler: the form action charges toward the next form of the target group, or its form selected on the wheel from another group, while that form is unlocked, and a full charge transforms the player into it
package com.dragonminez.server.events.players.actionmode;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.util.TransformationsHelper;
import net.minecraft.server.level.ServerPlayer;

public class FormModeHandler {
    /** Whether the player can charge toward the next form. */
    public boolean canCharge(ServerPlayer player, StatsData stats) {
        return nextUnlockedForm(stats) != null;
    }

    /** Puts the player in the next form at a full charge; false when there is none to take. */
    public static boolean attemptTransform(ServerPlayer player, StatsData stats) {
        FormConfig.FormData next = nextUnlockedForm(stats);
        if (next == null) return false;
        String group = TransformationsHelper.getTransformTargetGroup(stats);
        Character character = stats.getCharacter();
        leaveActiveForm(player, character);
        character.setActiveForm(group, next.getName());
        character.getFormsUsedBefore().putForm(group, next.getName());
        return true;
    }

    /** The next form of the target group when it is selectable, else null. */
    public static FormConfig.FormData nextUnlockedForm(StatsData stats) {
        FormConfig.FormData next = TransformationsHelper.getNextFormCandidate(stats);
        return next != null && TransformationsHelper.isSelectableForm(stats, TransformationsHelper.getTransformTargetGroup(stats), next.getName()) ? next : null;
    }

    /** Records the form left for the next one, which stays active until the next one is set, or forgets an old record when going up from the base. */
    public static void leaveActiveForm(ServerPlayer player, Character character) {
        if (!character.hasActiveForm()) {
            character.clearPreviousFormRecord();
            return;
        }
        String group = character.getActiveFormGroup();
        String form = character.getActiveForm();
        character.clearActiveForm(player, false);
        character.setActiveForm(group, form);
    }
}
