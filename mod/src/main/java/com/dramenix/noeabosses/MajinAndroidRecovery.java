/*
 * Repairs a player's character to match a saved Majin DNA wish ownership flag, and offers the same
 * repair as an operator command. reconcile returns early with a diagnosis in four cases: no
 * ownership, missing stats, an active fusion, or a non-Human race or missing form configuration.
 * Otherwise it restores the skill, the android status and the form selection, and clears an
 * invalid return record or an active form that lacks data. Each repair adds a text entry to a
 * Result, and a sync happens only when something changed. It is called from the tick handler once
 * a second, before a descend, and from the command.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class MajinAndroidRecovery {
    public static final String GROUP = "majinandroidforms";
    public static final String FORM = "majinandroid";

    /**
     * owned reports saved ownership, changes lists the repairs applied, and summary joins them
     * with the diagnosis, or prints "No changes." before it.
     */
    public record Result(boolean owned, List<String> changes, String diagnosis) {
        public boolean changed() { return !changes.isEmpty(); }
        public String summary() { return (changed() ? String.join(", ", changes) + ". " : "No changes. ") + diagnosis; }
    }

    public static Result reconcile(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        V090Data data = V090Data.getOrMigrate(player);
        // Without saved ownership nothing is read or modified.
        if (!data.majinAndroidUnlocked) return new Result(false, List.of(), "No saved Majin DNA wish ownership; no entitlement or mastery invented.");
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null) {
            return new Result(true, List.of(), "Native character unavailable; saved wish ownership retained.");
        }
        // Repairs wait while either fusion check reports active.
        if (MasterFusionService.isActive(player) || stats.getStatus().isFused()) {
            return new Result(true, List.of(), "Fusion active; reconcile after separation to preserve the contributor snapshot.");
        }
        com.dragonminez.common.stats.character.Character c = stats.getCharacter();
        // Only the Human race name passes, ignoring case; any other race keeps ownership
        // untouched.
        if (!"human".equalsIgnoreCase(c.getRaceName())) {
            return new Result(true, List.of(), "Saved Majin DNA ownership retained; current race is not Human. No race reset performed.");
        }
        if (ConfigManager.getForm("human", GROUP, FORM) == null) {
            return new Result(true, List.of(), "Majin Android configuration missing; restore its Noea overlay and restart. Ownership retained.");
        }

        ArrayList<String> changes = new ArrayList<>();
        if (!stats.getSkills().hasSkill(GROUP)) {
            // Registers the skill at level 0 only when it is missing, so an existing level is
            // never lowered.
            stats.getSkills().setSkillLevel(GROUP, 0);
            changes.add("restored Majin Android skill registration");
        }
        if (!stats.getStatus().isAndroidUpgraded()) {
            stats.getStatus().setAndroidUpgraded(true);
            changes.add("restored Android body status from the saved wish");
        }
        // Resets the selection when it is empty or names another form in this group; a selection
        // from a different group is left alone.
        if (c.getSelectedForm().isEmpty() || GROUP.equalsIgnoreCase(c.getSelectedFormGroup()) && !FORM.equalsIgnoreCase(c.getSelectedForm())) {
            c.setSelectedFormGroup(GROUP);
            c.setSelectedForm(FORM);
            changes.add("restored Majin Android selection");
        }
        if (c.isHasPreviousFormRecord() && !validReturn(stats, c.getPreviousFormGroup(), c.getPreviousForm())) {
            c.clearPreviousFormRecord(); changes.add("cleared invalid previous-form return record");
        }
        // An active form in this group with no form data is reverted to base.
        if (GROUP.equalsIgnoreCase(c.getActiveFormGroup()) && c.getActiveFormData() == null) {
            TransformationsHelper.revertToBaseForm(player, stats);
            changes.add("returned invalid Majin form to Android base");
        }
        // Syncs only when at least one repair was applied.
        if (!changes.isEmpty()) WaifuWishEvents.sync(player);
        return new Result(true, List.copyOf(changes), "Saved ownership, mastery, other skills and inventory preserved.");
    }

    public static void beforeDescend(ServerPlayer player, StatsData stats) {
        V090Data data = V090Data.getOrMigrate(player);
        // Runs only for owners who are currently Human.
        if (!data.majinAndroidUnlocked || !"human".equalsIgnoreCase(stats.getCharacter().getRaceName())) return;
        reconcile(player);
        com.dragonminez.common.stats.character.Character c = stats.getCharacter();
        // Repeats the return-record check because reconcile can return early, for example during
        // fusion, without reaching it.
        if (c.isHasPreviousFormRecord() && !validReturn(stats, c.getPreviousFormGroup(), c.getPreviousForm())) c.clearPreviousFormRecord();
    }

    private static boolean validReturn(StatsData stats, String group, String form) {
        // A null or empty form is valid; otherwise the group must be non-null, the form configured
        // for the current race, and selectable, since && binds tighter than ||.
        return form == null || form.isEmpty() || group != null
                && ConfigManager.getForm(stats.getCharacter().getRaceName(), group, form) != null
                && TransformationsHelper.isSelectableForm(stats, group, form);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers /noea recover majin_android with a players argument, limited to permission
        // level 2.
        event.getDispatcher().register(Commands.literal("noea")
                .then(Commands.literal("recover").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("majin_android").then(Commands.argument("players", EntityArgument.players()).executes(context -> {
                            int repaired = 0;
                            for (ServerPlayer player : EntityArgument.getPlayers(context, "players")) {
                                Result result = reconcile(player);
                                context.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + ": " + result.summary()), false);
                                // Counts players with saved ownership, not players changed: three
                                // targets with two owners return 2 even if nothing was repaired.
                                if (result.owned()) repaired++;
                            }
                            return repaired;
                        })))));
    }

    private MajinAndroidRecovery() { }
}
