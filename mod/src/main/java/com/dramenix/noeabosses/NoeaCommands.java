/*
 * Registers the /noea command tree when the command registration event fires, and implements the
 * leaf handlers behind it. register builds one literal root, attaches subtrees built inline or
 * supplied by other classes' branch() methods, and then hands the finished tree to the dispatcher.
 * Most per-player handlers follow the same sequence: load data with V090Data.getOrMigrate, change
 * a field, save it, push it to the client with V090Network.sync, and send feedback. Server-wide
 * switches go through service classes, which are given the source's m_81377_() value. Every
 * handler returns an int command result, and 0 marks a refused or no-effect outcome.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.NoeaBossEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.AppearanceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class NoeaCommands {
    /**
     * The class only holds static command code, so the private constructor keeps it from being
     * instantiated.
     */
    private NoeaCommands() {}

    /**
     * Runs once for each registration event. Every node must be attached to root before the
     * dispatcher.register call at the end, because nodes added to the builder after that call are
     * not part of the registered tree.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        // All subcommands hang off this single literal, so each handler below is reached as /noea
        // followed by the path of literals that leads to it.
        var root = Commands.m_82127_("noea");
        // A bare /noea shows the help index. Every handler that takes m_81375_() acts on the
        // command's own source player rather than on a chosen target.
        root.executes(ctx -> commandHelp(ctx.getSource())).then(NoeaCommandHelp.branch()).then(PatreonSupporters.branch()).then(Commands.m_82127_("credits").executes(ctx -> MapCreatorCredits.sendAll(ctx.getSource()))).then(Commands.m_82127_("cry_for_help").executes(ctx -> recallWaifus(ctx.getSource().m_81375_()))).then(Commands.m_82127_("character")
                        .then(Commands.m_82127_("reset").executes(ctx -> CharacterResetService.reset(ctx.getSource().m_81375_())))
                        .then(Commands.m_82127_("eyes")
                                .executes(ctx -> reportEyes(ctx.getSource().m_81375_()))
                                .then(Commands.m_82127_("on").executes(ctx -> setEyes(ctx.getSource().m_81375_(), true)))
                                .then(Commands.m_82127_("off").executes(ctx -> setEyes(ctx.getSource().m_81375_(), false)))
                                .then(Commands.m_82127_("edit").executes(ctx -> editEyes(ctx.getSource().m_81375_()))))).then(Commands.m_82127_("trails")
                        .executes(ctx -> toggleTrails(ctx.getSource().m_81375_()))
                        .then(Commands.m_82127_("on").executes(ctx -> setTrails(ctx.getSource().m_81375_(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> setTrails(ctx.getSource().m_81375_(), false))));
        // Like trails, dash_aura and pod_aura, the bare literal toggles the current state, while
        // on and off set it explicitly.
        root.then(Commands.m_82127_("dodge_sound")
                .executes(ctx -> toggleDodgeSound(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("on").executes(ctx -> setDodgeSound(ctx.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> setDodgeSound(ctx.getSource().m_81375_(), false))));
        root.then(Commands.m_82127_("guide").then(Commands.m_82127_("display")
                .executes(ctx -> reportGuideDisplay(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("on").executes(ctx -> setGuideDisplay(ctx.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> setGuideDisplay(ctx.getSource().m_81375_(), false)))));
        // A report on yourself has no requires gate. Only the player argument node is gated with
        // m_6761_(2), so sources that fail that check cannot inspect another player.
        root.then(Commands.m_82127_("tpdebug")
                .executes(ctx -> TrainingPointDiagnostics.report(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> TrainingPointDiagnostics.report(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));
        root.then(Commands.m_82127_("dash_aura")
                .executes(ctx -> toggleDashAura(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("on").executes(ctx -> setDashAura(ctx.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> setDashAura(ctx.getSource().m_81375_(), false))));
        // The toggle reads the current pod aura state and passes its inverse, because no separate
        // toggle helper exists for it.
        root.then(Commands.m_82127_("pod_aura")
                .executes(ctx -> { var player = ctx.getSource().m_81375_(); return setPodAura(player, !FlightTrailSettings.isPodAuraEnabled(player)); })
                .then(Commands.m_82127_("on").executes(ctx -> setPodAura(ctx.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> setPodAura(ctx.getSource().m_81375_(), false))));
        // Operator command that revokes granted immortality wishes.
        root.then(Commands.m_82127_("immortality").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("revoke")
                        .executes(ctx -> revokeImmortality(ctx.getSource(), List.of(ctx.getSource().m_81375_())))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(ctx -> revokeImmortality(ctx.getSource(), EntityArgument.m_91477_(ctx, "players"))))));
        // The requires gate sits on the fly_clash literal itself, so even the read-only report
        // needs the m_6761_(2) check to pass.
        root.then(Commands.m_82127_("fly_clash").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("vanilla_mobs")
                        .executes(ctx -> reportVanillaFlyClash(ctx.getSource()))
                        .then(Commands.m_82127_("on").executes(ctx -> setVanillaFlyClash(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> setVanillaFlyClash(ctx.getSource(), false)))));
        // Both the bare command and offworld_inventory report the same state to anyone. Only the
        // on and off leaves carry the m_6761_(2) gate.
        root.then(Commands.m_82127_("travel_safety")
                .executes(ctx -> reportTravelSafety(ctx.getSource()))
                .then(Commands.m_82127_("offworld_inventory")
                        .executes(ctx -> reportTravelSafety(ctx.getSource()))
                        .then(Commands.m_82127_("on").requires(s -> s.m_6761_(2)).executes(ctx -> setOffWorldInventory(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off").requires(s -> s.m_6761_(2)).executes(ctx -> setOffWorldInventory(ctx.getSource(), false)))));
        // This is a two-step confirmation. The bare command only warns, and nothing is reset until
        // the separate yes literal runs.
        root.then(Commands.m_82127_("reset").requires(s -> s.m_6761_(2))
                .executes(ctx -> NoeaConfigResetService.warn(ctx.getSource()))
                .then(Commands.m_82127_("yes").executes(ctx -> NoeaConfigResetService.confirm(ctx.getSource()))));
        // On and off pass multipliers=true and so change both realism parts. The progression
        // leaves pass false, which leaves the multiplier setting untouched.
        root.then(Commands.m_82127_("realism").requires(s -> s.m_6761_(2))
                .executes(ctx -> reportRealism(ctx.getSource()))
                .then(Commands.m_82127_("on").executes(ctx -> setRealism(ctx.getSource(), true, true)))
                .then(Commands.m_82127_("off").executes(ctx -> setRealism(ctx.getSource(), false, true)))
                .then(Commands.m_82127_("progression")
                        .then(Commands.m_82127_("on").executes(ctx -> setRealism(ctx.getSource(), true, false)))
                        .then(Commands.m_82127_("off").executes(ctx -> setRealism(ctx.getSource(), false, false)))));
        // The bare cheat literal lists the two cheats. Its on and off children reuse the same
        // handlers as the realism and experimental toggles.
        root.then(Commands.m_82127_("cheat").requires(s -> s.m_6761_(2))
                .executes(ctx -> cheatHelp(ctx.getSource()))
                .then(Commands.m_82127_("realistic_mode")
                        .executes(ctx -> reportRealisticMode(ctx.getSource()))
                        .then(Commands.m_82127_("on").executes(ctx -> setRealisticMode(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> setRealisticMode(ctx.getSource(), false))))
                .then(Commands.m_82127_("grab")
                        .executes(ctx -> reportGrab(ctx.getSource()))
                        .then(Commands.m_82127_("on").executes(ctx -> setGrab(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> setGrab(ctx.getSource(), false)))));
        // The test-only unlock, spawn, unspawn and data subtrees are attached to the builder
        // returned by NoeaTestCommands.branch(), so any requires gate on that builder also covers
        // them.
        root.then(NoeaTestCommands.branch()
                .then(testUnlockBranch())
                .then(testSpawnBranch())
                .then(testUnspawnBranch())
                .then(testDataBranch())
                .then(StoryRoamingCommands.branch()));
        // These branches are built entirely by other classes and attached unchanged. Their gating
        // is decided there.
        root.then(V095AdminCommands.branch());
        root.then(ExperimentalFeatures.branch());
        root.then(TrainingDummyCommands.branch());
        root.then(CombatDiagnostics.branch());
        root.then(RareTraitsCommands.branch());
        // This node is gated with m_6761_(4), a higher value than the 2 used by every other gated
        // node here. wish_unfuse always needs an explicit player argument.
        root.then(Commands.m_82127_("fusion").requires(s -> s.m_6761_(4))
                .then(Commands.m_82127_("wish_unfuse").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> MasterFusionService.wishUnfuse(EntityArgument.m_91474_(ctx, "player"))))));
        // The bracket screen is opened for the calling player with -1 as the second argument, and
        // locate reports for the calling player.
        root.then(Commands.m_82127_("tournament")
                .then(Commands.m_82127_("bracket")
                        .executes(ctx -> TournamentBracketService.open(ctx.getSource().m_81375_(), -1)))
                .then(Commands.m_82127_("locate")
                        .executes(ctx -> WorldTournamentEvents.locate(ctx.getSource().m_81375_()))));
        root.then(Commands.m_82127_("capsule_corp")
                .then(Commands.m_82127_("locate").executes(ctx -> CapsuleCorpEvents.locate(ctx.getSource().m_81375_()))));
        // Absorption slots are typed as 1 to 4 and converted to zero-based indices. For example,
        // remove 1 reaches removeAbsorption with index 0.
        root.then(Commands.m_82127_("absorption")
                .then(Commands.m_82127_("consent")
                        .executes(ctx -> toggleAbsorptionConsent(ctx.getSource().m_81375_()))
                        .then(Commands.m_82127_("on").executes(ctx -> setAbsorptionConsent(ctx.getSource().m_81375_(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> setAbsorptionConsent(ctx.getSource().m_81375_(), false))))
                .then(Commands.m_82127_("list").executes(ctx -> listAbsorptions(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 4))
                        .executes(ctx -> removeAbsorption(ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "slot") - 1)))));
        // evil_eye has only explicit on and off leaves, with no toggle or report, because enabling
        // depends on a race check inside setDemonEvilEye.
        root.then(Commands.m_82127_("demon")
                .then(Commands.m_82127_("evil_eye")
                        .then(Commands.m_82127_("on").executes(ctx -> setDemonEvilEye(ctx.getSource().m_81375_(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> setDemonEvilEye(ctx.getSource().m_81375_(), false)))));
        // The tree is registered only after every branch above has been attached.
        dispatcher.register(root);
    }

    /**
     * The bare /noea command delegates entirely to NoeaCommandHelp.index, whose result becomes the
     * command result.
     */
    private static int commandHelp(net.minecraft.commands.CommandSourceStack source) {
        return NoeaCommandHelp.index(source);
    }

    /**
     * Read-only replies like this one pass false as the second argument of m_288197_. Handlers
     * that change server-wide settings pass true.
     */
    private static int cheatHelp(net.minecraft.commands.CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Noea cheats: grab <on|off>, realistic_mode <on|off>"), false);
        return 1;
    }

    /**
     * This only reads the value. getOrMigrate is used so that a player whose data has not been
     * migrated yet still gets a value, and nothing is saved here.
     */
    private static int reportGuideDisplay(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("Guide display is " + (V090Data.getOrMigrate(player).guideDisplayEnabled ? "ON" : "OFF") + ". Use /noea guide display on or /noea guide display off."));
        return 1;
    }

    /**
     * The data is saved before it is synced, so the client always receives the state that was just
     * persisted. This save-then-sync order is repeated in every V090Data handler below.
     */
    private static int setGuideDisplay(ServerPlayer player, boolean enabled) {
        V090Data data = V090Data.getOrMigrate(player);
        data.guideDisplayEnabled = enabled;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_("Guide display " + (enabled ? "ON." : "OFF.")));
        return 1;
    }

    /**
     * Storage and lookup of the pod aura flag belong to FlightTrailSettings. No V090 save or sync
     * happens here.
     */
    private static int setPodAura(ServerPlayer player, boolean enabled) {
        FlightTrailSettings.setPodAuraEnabled(player, enabled);
        player.m_213846_(Component.m_237113_("Your space pod aura and wake are now " + (enabled ? "on" : "off") + "."));
        return 1;
    }

    /**
     * Only players whose revoke call returns true are counted and messaged. For example, if three
     * players are selected and one held the wish, the source sees "1 of 3" and the result is 1,
     * while 0 means nobody changed.
     */
    private static int revokeImmortality(net.minecraft.commands.CommandSourceStack source, Collection<ServerPlayer> players) {
        int changed = 0;
        for (var player : players) {
            if (DivineImmortalityEvents.revokeImmortality(player)) {
                changed++;
                player.m_213846_(Component.m_237113_("Your immortality wish has been revoked."));
            }
        }
        // The copy exists because the feedback lambda can capture only an effectively final
        // variable, and changed is mutated in the loop.
        int total = changed;
        source.m_288197_(() -> Component.m_237113_("Revoked immortality for " + total + " of " + players.size() + " selected player(s)."), true);
        return changed;
    }

    /**
     * Each unlock comes in two forms: without an argument it targets the caller, and with the
     * player argument it targets the chosen player through the same handler.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> testUnlockBranch() {
        return Commands.m_82127_("unlock")
                .then(Commands.m_82127_("god_forms")
                        .executes(ctx -> unlockGodForms(ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> unlockGodForms(EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("beast")
                        .executes(ctx -> unlockBeast(ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> unlockBeast(EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("beerus_planet")
                        .executes(ctx -> DivineVisitorEvents.unlock(ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> DivineVisitorEvents.unlock(EntityArgument.m_91474_(ctx, "player")))));
    }

    /**
     * The force leaves call the two-argument buildNear overload with true. The boss leaves all go
     * through spawn, differing only in the entity type and the display name used in feedback.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> testSpawnBranch() {
        return Commands.m_82127_("spawn")
                .then(Commands.m_82127_("divine_visitors")
                        .executes(ctx -> DivineVisitorEvents.spawnVisitorsNear(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("world_tournament")
                        .executes(ctx -> WorldTournamentEvents.buildNear(ctx.getSource().m_81375_()))
                        .then(Commands.m_82127_("force").executes(ctx -> WorldTournamentEvents.buildNear(ctx.getSource().m_81375_(), true))))
                .then(Commands.m_82127_("capsule_corp")
                        .executes(ctx -> CapsuleCorpEvents.buildNear(ctx.getSource().m_81375_()))
                        .then(Commands.m_82127_("force").executes(ctx -> CapsuleCorpEvents.buildNear(ctx.getSource().m_81375_(), true))))
                .then(Commands.m_82127_("noea").executes(ctx -> spawn(ctx, NoeaEntities.NOEA.get(), "Noea")))
                .then(Commands.m_82127_("frieza").executes(ctx -> spawn(ctx, NoeaEntities.NOEA_FRIEZA.get(), "Frieza-Class Noea")))
                .then(Commands.m_82127_("cell").executes(ctx -> spawn(ctx, NoeaEntities.NOEA_CELL.get(), "Cell-Class Noea")))
                .then(Commands.m_82127_("kid_buu").executes(ctx -> spawn(ctx, NoeaEntities.NOEA_KID_BUU.get(), "Kid-Buu-Class Noea")));
    }

    /**
     * Argument ranges are enforced by the parser before any handler runs: wins 0 to 1,000,000,
     * power 0 to 1000, form 0 to 3. A value outside them is rejected as a syntax error.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> testDataBranch() {
        return Commands.m_82127_("data")
                .then(Commands.m_82127_("inspect")
                        .executes(ctx -> inspectV090(ctx.getSource(), ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> inspectV090(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("master_wins")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("master", StringArgumentType.word())
                                        .then(Commands.m_82129_("wins", IntegerArgumentType.integer(0, 1_000_000))
                                                .executes(ctx -> setMasterWins(EntityArgument.m_91474_(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "master"), IntegerArgumentType.getInteger(ctx, "wins")))))))
                .then(Commands.m_82127_("evil_eye_power")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("power", IntegerArgumentType.integer(0, 1000))
                                        .executes(ctx -> setEvilEyePower(EntityArgument.m_91474_(ctx, "player"), IntegerArgumentType.getInteger(ctx, "power"))))))
                .then(Commands.m_82127_("evil_eye_form")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("form", IntegerArgumentType.integer(0, 3))
                                        .executes(ctx -> setEvilEyeForm(EntityArgument.m_91474_(ctx, "player"), IntegerArgumentType.getInteger(ctx, "form"))))));
    }

    /**
     * These remove the structures that the spawn branch builds, and they act relative to the
     * calling player.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> testUnspawnBranch() {
        return Commands.m_82127_("unspawn")
                .then(Commands.m_82127_("world_tournament").executes(ctx -> WorldTournamentEvents.remove(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("capsule_corp").executes(ctx -> CapsuleCorpEvents.remove(ctx.getSource().m_81375_())));
    }

    /**
     * The current trail flag is read from FlightTrailSettings and inverted. setTrails then does
     * the write and the feedback.
     */
    private static int toggleTrails(ServerPlayer player) {
        return setTrails(player, !FlightTrailSettings.isEnabled(player));
    }

    /**
     * The result reflects the current state (1 for on, 0 for off) rather than success, so callers
     * can branch on it.
     */
    private static int reportEyes(ServerPlayer player) {
        boolean enabled = V090Data.getOrMigrate(player).eyeOverlayEnabled;
        player.m_213846_(Component.m_237113_("Noea character eye overlay is " + (enabled ? "ON." : "OFF.") + " Use /noea character eyes edit to open DMZ's eye editor."));
        return enabled ? 1 : 0;
    }

    /**
     * The eye overlay flag lives in V090Data, so it follows the same save-then-sync sequence as
     * the guide display.
     */
    private static int setEyes(ServerPlayer player, boolean enabled) {
        V090Data data = V090Data.getOrMigrate(player);
        data.eyeOverlayEnabled = enabled;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_("Noea character eye overlay turned " + (enabled ? "ON." : "OFF.")));
        return 1;
    }

    /**
     * The editor screen is opened only after the character has been created. If the stats
     * capability is missing, orElse(0) returns 0 without sending any message.
     */
    private static int editEyes(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
            if (!stats.getStatus().isHasCreatedCharacter()) {
                player.m_213846_(Component.m_237113_("Finish creating your character before editing its eyes."));
                return 0;
            }
            V090Network.openCharacterScreen(player, false);
            return 1;
        }).orElse(0);
    }

    /**
     * The feedback is chosen from two keys under command.noeabosses.trails, according to the new
     * state.
     */
    private static int setTrails(ServerPlayer player, boolean enabled) {
        FlightTrailSettings.setEnabled(player, enabled);
        player.m_213846_(Component.m_237115_(enabled ? "command.noeabosses.trails.enabled" : "command.noeabosses.trails.disabled"));
        return 1;
    }

    /**
     * The tag marks the sound as off, so its presence means the sound is currently disabled. For
     * example, if the tag is present, contains returns true and setDodgeSound(true) removes it,
     * turning the sound back on.
     */
    private static int toggleDodgeSound(ServerPlayer player) {
        return setDodgeSound(player, player.m_19880_().contains("noeabosses.ui_dodge_sound.off"));
    }

    /**
     * The state lives only in the player's tags, so it needs no V090 save or sync.
     */
    private static int setDodgeSound(ServerPlayer player, boolean enabled) {
        // The tag marks the sound as disabled, so enabling removes it.
        if (enabled) player.m_20137_("noeabosses.ui_dodge_sound.off");
        else player.m_20049_("noeabosses.ui_dodge_sound.off");
        player.m_213846_(Component.m_237113_("Ultra Instinct dodge sound " + (enabled ? "enabled. It follows the Players volume slider." : "disabled for this player.")));
        return 1;
    }

    /**
     * This mirrors toggleTrails, but reads and writes the separate dash aura flag in
     * FlightTrailSettings.
     */
    private static int toggleDashAura(ServerPlayer player) {
        return setDashAura(player, !FlightTrailSettings.isDashAuraEnabled(player));
    }

    private static int setDashAura(ServerPlayer player, boolean enabled) {
        FlightTrailSettings.setDashAuraEnabled(player, enabled);
        player.m_213846_(Component.m_237115_(enabled ? "command.noeabosses.dash_aura.enabled" : "command.noeabosses.dash_aura.disabled"));
        return 1;
    }

    /**
     * The recalled count is passed as an argument to whichever of the two message keys applies.
     * Any non-positive count from recallAll is reported as 0.
     */
    private static int recallWaifus(ServerPlayer player) {
        int recalled = WaifuRecallService.recallAll(player);
        player.m_213846_(Component.m_237110_(recalled > 0 ? "message.noeabosses.waifu.recalled" : "message.noeabosses.waifu.none_to_recall", recalled));
        return recalled > 0 ? recalled : 0;
    }

    /**
     * Unlike the travel-safety and realism switches, this setting is read without any server
     * argument. The result is 1 when the setting is on and 0 when it is off.
     */
    private static int reportVanillaFlyClash(net.minecraft.commands.CommandSourceStack source) {
        boolean enabled = FlyClashSettings.allowVanillaMobCounters();
        source.m_288197_(() -> Component.m_237113_("Vanilla mob Fly Clash counters are " + (enabled ? "enabled." : "disabled.")), false);
        return enabled ? 1 : 0;
    }

    /**
     * Passing true in the feedback call is consistent with the other handlers here that change
     * shared settings.
     */
    private static int setVanillaFlyClash(net.minecraft.commands.CommandSourceStack source, boolean enabled) {
        FlyClashSettings.setAllowVanillaMobCounters(enabled);
        source.m_288197_(() -> Component.m_237113_("Vanilla mob Fly Clash counters are now " + (enabled ? "enabled." : "disabled.")), true);
        return 1;
    }

    /**
     * The second line is fixed text, sent regardless of the toggle. The result is 1 when
     * protection is on and 0 when it is off.
     */
    private static int reportTravelSafety(net.minecraft.commands.CommandSourceStack source) {
        boolean enabled = TravelSafetyService.isOffWorldInventoryEnabled(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Noea off-world inventory protection is " + (enabled ? "ON." : "OFF.") + " This is independent of Minecraft's keepInventory gamerule."), false);
        source.m_288197_(() -> Component.m_237113_("Broken Space Pods and Nimbus vehicles return to the breaking player's inventory."), false);
        return enabled ? 1 : 0;
    }

    /**
     * Only the Noea protection flag on the server is written. The feedback states that
     * keepInventory is left unchanged.
     */
    private static int setOffWorldInventory(net.minecraft.commands.CommandSourceStack source, boolean enabled) {
        TravelSafetyService.setOffWorldInventoryEnabled(source.m_81377_(), enabled);
        source.m_288197_(() -> Component.m_237113_("Off-world inventory protection is now " + (enabled ? "ON." : "OFF.") + " Minecraft's keepInventory gamerule was not changed."), true);
        return 1;
    }

    /**
     * Reports only the multiplier part of realism, not progression, and returns 1 or 0 according
     * to its state.
     */
    private static int reportRealisticMode(net.minecraft.commands.CommandSourceStack source) {
        boolean enabled = RealisticModeService.isEnabled(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Noea realistic form multipliers are " + (enabled ? "ON." : "OFF.")), false);
        return enabled ? 1 : 0;
    }

    /**
     * One line combines four sources: the multiplier flag, the progression flag, the V1Config
     * REALISM_STORY choice between saga and legacy scaling, and the TP and form-price multipliers.
     * It always returns 1.
     */
    private static int reportRealism(net.minecraft.commands.CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Realism: multipliers " + (RealisticModeService.isEnabled(source.m_81377_()) ? "ON" : "OFF") + ", progression " + (RealisticProgression.enabled(source.m_81377_()) ? "ON" : "OFF") + (V1Config.value(V1Config.REALISM_STORY) ? ". Saga enemy scaling" : ". Legacy enemy scaling") + ", TP x" + RealisticProgression.tpMultiplier() + ", form prices x" + RealisticProgression.formPrice() + ". /noea realism on|off, or /noea realism progression on|off."), false);
        return 1;
    }

    /**
     * Progression is always written, and multipliers only when the flag is set. For example,
     * realism progression off calls this with multipliers=false, so only RealisticProgression is
     * set false. The combined report runs before the preservation notice.
     */
    private static int setRealism(net.minecraft.commands.CommandSourceStack source, boolean enabled, boolean multipliers) {
        if (multipliers) RealisticModeService.setEnabled(source.m_81377_(), enabled);
        RealisticProgression.set(source.m_81377_(), enabled);
        reportRealism(source);
        source.m_288197_(() -> Component.m_237113_("Existing unlocks and TP balances are preserved. Progression affects future gains and purchases; config files remain editable."), true);
        return 1;
    }

    /**
     * Unlike setRealism, both parts are always written together. The number of form entries
     * returned by setEnabled is used only in the "on" message.
     */
    private static int setRealisticMode(net.minecraft.commands.CommandSourceStack source, boolean enabled) {
        int affected = RealisticModeService.setEnabled(source.m_81377_(), enabled);
        RealisticProgression.set(source.m_81377_(), enabled);
        source.m_288197_(() -> Component.m_237113_(enabled
                ? "Realistic mode ON: applied the DBZ-scale combat profile to " + affected + " form entries."
                : "Realistic mode OFF: restored the loaded Dragon Mine Z multiplier profile."), true);
        return 1;
    }

    /**
     * This requires the source entity to be a ServerPlayer. Otherwise, such as from the console,
     * it sends the /execute hint as an error and returns 0.
     */
    private static int reportGrab(net.minecraft.commands.CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) return ExperimentalFeatures.show(player);
        source.m_81352_(Component.m_237113_("Use /execute as <player> run noea experimental grab on/off."));
        return 0;
    }

    /**
     * Delegates to the shared experimental-feature switch under the key "grab", with the same
     * non-player fallback as reportGrab.
     */
    private static int setGrab(net.minecraft.commands.CommandSourceStack source, boolean enabled) {
        if (source.m_81373_() instanceof ServerPlayer player) return ExperimentalFeatures.set(player, "grab", enabled);
        source.m_81352_(Component.m_237113_("Use /execute as <player> run noea experimental grab on/off."));
        return 0;
    }

    /**
     * The skill is registered with level 3 and then set to 3, and the form group and form are
     * selected. StatsSyncS2C is sent afterwards so the client sees the change. If the player has
     * no stats capability, the result is 0.
     */
    private static int unlockGodForms(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
            stats.getSkills().registerDefaultSkill("godforms", 3);
            stats.getSkills().setSkillLevel("godforms", 3);
            stats.getCharacter().setSelectedFormGroup("godforms");
            stats.getCharacter().setSelectedForm("supersaiyangod");
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            player.m_213846_(Component.m_237113_("God Forms unlocked through level 3 and selected in the transformation wheel."));
            return 1;
        }).orElse(0);
    }

    /**
     * Follows the same sequence as unlockGodForms, but with the beastforms group at level 1 and
     * the beast form selected.
     */
    private static int unlockBeast(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
            stats.getSkills().registerDefaultSkill("beastforms", 1);
            stats.getSkills().setSkillLevel("beastforms", 1);
            stats.getCharacter().setSelectedFormGroup("beastforms");
            stats.getCharacter().setSelectedForm("beast");
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            player.m_213846_(Component.m_237113_("Beast unlocked as an independent Extra Form and selected in the transformation wheel."));
            return 1;
        }).orElse(0);
    }

    /**
     * The data is read only to learn the current consent. setAbsorptionConsent loads it again
     * before writing.
     */
    private static int toggleAbsorptionConsent(ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        return setAbsorptionConsent(player, !data.absorptionConsent);
    }

    /**
     * The result is 0 when consent is turned off, even though the change succeeded, so it reflects
     * the new state rather than success.
     */
    private static int setAbsorptionConsent(ServerPlayer player, boolean enabled) {
        V090Data data = V090Data.getOrMigrate(player);
        data.absorptionConsent = enabled;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_("Majin absorption consent is " + (enabled ? "ON." : "OFF.")));
        return enabled ? 1 : 0;
    }

    /**
     * Slots are shown 1-based, while activeAbsorption is compared against the 0-based index. The
     * result is the number of stored records, or 0 when the list is empty.
     */
    private static int listAbsorptions(ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        if (data.absorptions().isEmpty()) {
            player.m_213846_(Component.m_237113_("No stored absorptions."));
            return 0;
        }
        for (int i = 0; i < data.absorptions().size(); i++) {
            var record = data.absorptions().get(i);
            player.m_213846_(Component.m_237113_((i + 1) + ": " + record.displayName() + " [" + record.stableId() + "]" + (data.activeAbsorption == i ? " (active)" : "")));
        }
        return data.absorptions().size();
    }

    /**
     * The parser allows slots 1 to 4, but the stored list may be shorter. For example, remove 3
     * with two records gives index 2, which is at least the size of 2, so the command returns 0
     * with no message. Deletion is done by MajinAbsorptionService, not by editing data here.
     */
    private static int removeAbsorption(ServerPlayer player, int index) {
        V090Data data = V090Data.getOrMigrate(player);
        if (index < 0 || index >= data.absorptions().size()) return 0;
        MajinAbsorptionService.delete(player, index);
        player.m_213846_(Component.m_237113_("Removed absorption slot " + (index + 1) + "."));
        return 1;
    }

    /**
     * Only races accepted by GlindRace.includes may use the eye. A race named demon also gets
     * tattoo type 5 when enabling and 0 when disabling. Disabling zeroes the form, power and
     * overload end, but leaves the lockout end as it is.
     */
    private static int setDemonEvilEye(ServerPlayer player, boolean enabled) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
            if (!GlindRace.includes(stats.getCharacter().getRaceName())) {
                player.m_213846_(Component.m_237113_("Evil Eye requires a Glind or legacy Demon."));
                return 0;
            }
            if ("demon".equalsIgnoreCase(stats.getCharacter().getRaceName())) {
                stats.getCharacter().setTattooType(enabled ? 5 : 0);
            }
            V090Data data = V090Data.getOrMigrate(player);
            data.demonEvilEye = enabled;
            if (!enabled) {
                data.demonEvilEyeForm = 0;
                data.demonEvilEyePower = 0;
                data.demonEvilEyeOverloadEnd = 0L;
            }
            V090Data.save(player, data);
            // The appearance sync goes to players tracking this one as well as to the player,
            // because the tattoo change is visible to others. The V090 sync then goes only to the
            // player.
            NetworkHandler.sendToTrackingEntityAndSelf(new AppearanceSyncS2C(player), player);
            V090Network.sync(player, data);
            player.m_213846_(Component.m_237113_("Demon Evil Eye " + (enabled ? "enabled." : "disabled.")));
            return 1;
        }).orElse(0);
    }

    /**
     * Every field is built into one feedback line, read without saving. If the stats capability is
     * absent, the race is shown as "unknown".
     */
    private static int inspectV090(net.minecraft.commands.CommandSourceStack source, ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        String race = StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> stats.getCharacter().getRace()).orElse("unknown");
        source.m_288197_(() -> Component.m_237113_(player.m_36316_().getName() + " v0.90: race=" + race + ", wins=" + data.masterWins() + ", fusion=" + data.activeFusionMaster + (data.fusionPermanent ? " (permanent)" : "") + ", absorptions=" + data.absorptions().size() + ", activeAbsorption=" + data.activeAbsorption + ", evilEye=" + data.demonEvilEye + ", eyePower=" + data.demonEvilEyePower + "/1000 (form " + data.demonEvilEyeForm + ", overloadEnd=" + data.demonEvilEyeOverloadEnd + ", lockoutEnd=" + data.demonEvilEyeLockoutEnd + "), pouchTier=" + data.pouchTier + ", beans=" + data.pouchBeans + "/" + data.pouchCapacity()), false);
        return 1;
    }

    /**
     * The power is clamped to 0 to 1000 even though the parser already limits it. The overload
     * starts only after saving and syncing, and only when the eye is enabled, the form is 3 and
     * the power is exactly 1000. For example, 1000 at form 2 starts nothing.
     */
    private static int setEvilEyePower(ServerPlayer player, int power) {
        V090Data data = V090Data.getOrMigrate(player);
        data.demonEvilEyePower = Math.max(0, Math.min(1000, power));
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_("Evil Eye stored power set to " + data.demonEvilEyePower + "/1000 (form " + data.demonEvilEyeForm + ")."));
        if (data.demonEvilEye && data.demonEvilEyeForm == 3 && data.demonEvilEyePower == 1000) {
            EvilEyeTransformService.beginOverload(player);
        }
        return 1;
    }

    /**
     * Changing form clears the stored power and overload end, so a form set here never carries
     * over a charge. The lockout end is not touched.
     */
    private static int setEvilEyeForm(ServerPlayer player, int form) {
        V090Data data = V090Data.getOrMigrate(player);
        data.demonEvilEyeForm = EvilEyeScale.clampForm(form);
        data.demonEvilEyePower = 0;
        data.demonEvilEyeOverloadEnd = 0L;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_("Evil Eye form set to " + data.demonEvilEyeForm + " (" + EvilEyeScale.scaleForForm(data.demonEvilEyeForm) + "x visual scale)."));
        return 1;
    }

    /**
     * The || short-circuits, so data.setMasterWins is never called for a master that
     * SparringRoster rejects. Either failure returns 0 without sending a message.
     */
    private static int setMasterWins(ServerPlayer player, String master, int wins) {
        V090Data data = V090Data.getOrMigrate(player);
        if (!SparringRoster.canSparWith(master) || !data.setMasterWins(master, wins)) return 0;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_("Master wins for " + master + " set to " + wins + "."));
        return 1;
    }

    /**
     * Creates the given boss type in the caller's level and places it three blocks ahead of the
     * caller, along the way the caller faces, one block up.
     */
    private static int spawn(
            CommandContext<net.minecraft.commands.CommandSourceStack> context,
            EntityType<? extends NoeaBossEntity> entityType,
            String name
    ) {
        var source = context.getSource();
        try {
            ServerPlayer player = source.m_81375_();
            // A null result means the entity could not be created. This is reported as an error
            // and nothing is added to the world.
            var boss = entityType.m_20615_(player.m_9236_());
            if (boss == null) {
                source.m_81352_(Component.m_237113_("Noea could not be created."));
                return 0;
            }
            double yaw = Math.toRadians(player.m_146908_());
            boss.m_6034_(player.m_20185_() - Math.sin(yaw) * 3.0, player.m_20186_() + 1.0, player.m_20189_() + Math.cos(yaw) * 3.0);
            // Adding the entity can be refused by the level, so the boolean result is checked
            // before success is reported.
            boolean spawned = player.m_284548_().m_7967_(boss);
            if (!spawned) {
                source.m_81352_(Component.m_237113_("Noea was created but the world rejected the spawn."));
                return 0;
            }
            source.m_288197_(() -> Component.m_237113_(name + " spawned three blocks ahead."), true);
            return 1;
        } catch (Throwable error) {
            source.m_81352_(Component.m_237113_("Noea spawn failed: " + error.getClass().getSimpleName()));
            return 0;
        }
    }
}
