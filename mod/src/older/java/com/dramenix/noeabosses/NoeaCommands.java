/*
 * Builds the /noea command tree with Brigadier when Forge fires RegisterCommandsEvent and holds
 * the static handlers each node runs. Most player preferences follow one pattern: read V090Data
 * with getOrMigrate, change a field, save it, then sync it to the client. Others are kept in
 * FlightTrailSettings, player tags or server-wide services. Handlers return the Brigadier result
 * count: 1 on success and 0 on refusal, the current on/off state as 1 or 0 for report commands, or
 * the number of items touched. Operator-only nodes are gated by requires(...) on the node itself,
 * so players without the level neither see nor run them.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.NoeaBossEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.AppearanceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.CommandDispatcher;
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
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private NoeaCommands() {
    }

    /**
     * Runs each time Forge fires RegisterCommandsEvent and registers a freshly built tree on that
     * event's dispatcher, so the handlers below must not assume they run only once per game.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The dispatcher belongs to this event, and the finished root is registered on it at the
        // end of the method.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // The root literal has no requires, so any player can use it, and a bare /noea prints
        // help; the first group of branches is chained here, and the later ones are added with
        // root.then, which mutates the same builder. Player-only handlers call
        // getPlayerOrException, which fails the command with an error if it is run from the
        // console or a command block.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("noea")
                .executes(ctx -> commandHelp(ctx.getSource()))
        .then(Commands.literal("credits").executes(ctx -> MapCreatorCredits.sendAll(ctx.getSource())))
                .then(Commands.literal("cry_for_help").executes(ctx -> recallWaifus(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("character")
                        .then(Commands.literal("reset").executes(ctx -> CharacterResetService.reset(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("eyes")
                        .executes(ctx -> reportEyes(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("on").executes(ctx -> setEyes(ctx.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("off").executes(ctx -> setEyes(ctx.getSource().getPlayerOrException(), false)))
                        .then(Commands.literal("edit").executes(ctx -> editEyes(ctx.getSource().getPlayerOrException())))))
                .then(Commands.literal("trails")
                        .executes(ctx -> toggleTrails(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("on").executes(ctx -> setTrails(ctx.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("off").executes(ctx -> setTrails(ctx.getSource().getPlayerOrException(), false))));
        // Bare dodge_sound toggles the preference; on and off set it explicitly. The state is a
        // player tag, not V090Data.
        root.then(Commands.literal("dodge_sound")
                        .executes(ctx -> toggleDodgeSound(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("on").executes(ctx -> setDodgeSound(ctx.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("off").executes(ctx -> setDodgeSound(ctx.getSource().getPlayerOrException(), false))));
        // Any player can inspect themselves with bare tpdebug, but the player argument node
        // requires permission level 2, so only operators can name another player.
        root.then(Commands.literal("tpdebug")
                .executes(ctx -> TrainingPointDiagnostics.report(
                        ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> TrainingPointDiagnostics.report(
                                ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));
        // Same toggle, on and off layout as trails, backed by the dash aura flag in
        // FlightTrailSettings.
        root.then(Commands.literal("dash_aura")
                        .executes(ctx -> toggleDashAura(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("on").executes(ctx -> setDashAura(ctx.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("off").executes(ctx -> setDashAura(ctx.getSource().getPlayerOrException(), false))));
        // The bare form reads the current pod aura flag and passes its inverse, so true becomes
        // false and false becomes true; this is the toggle done inline, with no separate helper.
        root.then(Commands.literal("pod_aura")
                .executes(ctx -> {
                    // The player is fetched once so the read and the write hit the same player.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // Passing the negated current value turns this into a toggle.
                    return setPodAura(
                            p, !FlightTrailSettings.isPodAuraEnabled(p));
                })
                .then(Commands.literal("on")
                        .executes(ctx -> setPodAura(
                                ctx.getSource().getPlayerOrException(), true)))
                .then(Commands.literal("off")
                        .executes(ctx -> setPodAura(
                                ctx.getSource().getPlayerOrException(), false))));
        // Operators only; revoke without an argument targets the caller, wrapped in a one-element
        // list so both forms share revokeImmortality.
        root.then(Commands.literal("immortality")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("revoke")
                        .executes(ctx -> revokeImmortality(
                                ctx.getSource(),
                                List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(ctx -> revokeImmortality(
                                        ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "players"))))));
        // Operators only. This switch is server-wide through FlyClashSettings and is not stored
        // per player; the bare node reports the value, and on or off change it.
        root.then(Commands.literal("fly_clash")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("vanilla_mobs")
                        .executes(ctx -> reportVanillaFlyClash(ctx.getSource()))
                        .then(Commands.literal("on")
                                .executes(ctx -> setVanillaFlyClash(ctx.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(ctx -> setVanillaFlyClash(ctx.getSource(), false)))));
        // Reporting is open to everyone, both bare and under offworld_inventory, but the on and
        // off leaves each require permission level 2, so a regular player can read the setting but
        // not change it.
        root.then(Commands.literal("travel_safety")
                .executes(ctx -> reportTravelSafety(ctx.getSource()))
                .then(Commands.literal("offworld_inventory")
                        .executes(ctx -> reportTravelSafety(ctx.getSource()))
                        .then(Commands.literal("on")
                                .requires(source -> source.hasPermission(2))
                                .executes(ctx -> setOffWorldInventory(ctx.getSource(), true)))
                        .then(Commands.literal("off")
                                .requires(source -> source.hasPermission(2))
                                .executes(ctx -> setOffWorldInventory(ctx.getSource(), false)))));
        // Two-step confirmation: bare reset only warns, and the destructive path runs only when
        // the extra literal yes is typed.
        root.then(Commands.literal("reset")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> NoeaConfigResetService.warn(ctx.getSource()))
                .then(Commands.literal("yes").executes(ctx -> NoeaConfigResetService.confirm(ctx.getSource()))));
        // realism on and off pass multipliers=true and change both the multiplier profile and
        // progression; the progression sub-branch passes false and changes progression alone.
        root.then(Commands.literal("realism")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> reportRealism(ctx.getSource()))
                .then(Commands.literal("on")
                        .executes(ctx -> setRealism(ctx.getSource(), true, true)))
                .then(Commands.literal("off")
                        .executes(ctx -> setRealism(ctx.getSource(), false, true)))
                .then(Commands.literal("progression")
                        .then(Commands.literal("on")
                                .executes(ctx -> setRealism(ctx.getSource(), true, false)))
                        .then(Commands.literal("off")
                                .executes(ctx -> setRealism(ctx.getSource(), false, false)))));
        // Operators only; bare cheat lists the subcommands, and each cheat has its own report, on
        // and off nodes.
        root.then(Commands.literal("cheat")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> cheatHelp(ctx.getSource()))
                .then(Commands.literal("realistic_mode")
                        .executes(ctx -> reportRealisticMode(ctx.getSource()))
                        .then(Commands.literal("on")
                                .executes(ctx -> setRealisticMode(ctx.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(ctx -> setRealisticMode(ctx.getSource(), false))))
                .then(Commands.literal("grab")
                        .executes(ctx -> reportGrab(ctx.getSource()))
                        .then(Commands.literal("on")
                                .executes(ctx -> setGrab(ctx.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(ctx -> setGrab(ctx.getSource(), false)))));
        // The unlock, spawn, unspawn and data sub-branches are attached under whatever node
        // NoeaTestCommands.branch() returns, so they sit behind that branch's own access rules.
        root.then(NoeaTestCommands.branch()
                .then(testUnlockBranch())
                .then(testSpawnBranch())
                .then(testUnspawnBranch())
                .then(testDataBranch()));
        // These two branches are built elsewhere and only mounted under /noea here.
        root.then(V095AdminCommands.branch());
        root.then(RareTraitsCommands.branch());
        // Requires permission level 4, higher than the level 2 used by the other operator commands
        // here, and takes exactly one target player.
        root.then(Commands.literal("fusion")
                .requires(source -> source.hasPermission(4))
                .then(Commands.literal("wish_unfuse")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> MasterFusionService.wishUnfuse(
                                        EntityArgument.getPlayer(ctx, "player"))))));
        // bracket opens the bracket view for the caller with -1 as the second argument; locate
        // reports the tournament site to the caller.
        root.then(Commands.literal("tournament")
                .then(Commands.literal("bracket")
                        .executes(ctx -> TournamentBracketService.open(ctx.getSource().getPlayerOrException(), -1)))
                .then(Commands.literal("locate")
                        .executes(ctx -> WorldTournamentEvents.locate(ctx.getSource().getPlayerOrException()))));
        // Only locate is exposed to players here; building and removing this structure are under
        // the test spawn and unspawn branches.
        root.then(Commands.literal("capsule_corp")
                .then(Commands.literal("locate")
                        .executes(ctx -> CapsuleCorpEvents.locate(ctx.getSource().getPlayerOrException()))));
        // consent follows the toggle, on and off pattern. remove takes a 1-based slot that the
        // parser limits to 1..4 and converts to the 0-based index, so slot 1 becomes index 0 and
        // slot 4 becomes index 3.
        root.then(Commands.literal("absorption")
                .then(Commands.literal("consent")
                        .executes(ctx -> toggleAbsorptionConsent(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("on").executes(ctx -> setAbsorptionConsent(ctx.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("off").executes(ctx -> setAbsorptionConsent(ctx.getSource().getPlayerOrException(), false))))
                .then(Commands.literal("list").executes(ctx -> listAbsorptions(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("remove")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 4))
                                .executes(ctx -> removeAbsorption(ctx.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(ctx, "slot") - 1)))));
        // There is no bare toggle here; the player must say on or off explicitly.
        root.then(Commands.literal("demon")
                .then(Commands.literal("evil_eye")
                        .then(Commands.literal("on").executes(ctx -> setDemonEvilEye(ctx.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("off").executes(ctx -> setDemonEvilEye(ctx.getSource().getPlayerOrException(), false)))));
        // Registering builds the node tree from the builder at this point, so every then(...) on
        // root must come before this line.
        d.register(root);
    }

    /**
     * Always returns 1. The second line is shown only to sources that NoeaTestCommands.canUse
     * accepts.
     */
    private static int commandHelp(CommandSourceStack source) {
        // Sent only to the caller (broadcast flag false), so using help does not notify operators.
        source.sendSuccess(() -> Component.literal(
                        "Noea: tpdebug, character, credits, cry_for_help, trails, dash_aura, pod_aura, dodge_sound, travel_safety, "
                                + "absorption, demon, tournament, capsule_corp"),
                false);
        // Gated on the same check as the test branch, so players who cannot run the QA commands
        // are not told about them.
        if (NoeaTestCommands.canUse(source)) {
            source.sendSuccess(() -> Component.literal(
                            "QA owner/operator: test (including /noea test spawn noea). Operator-only: "
                                    + "cheat, v095, fly_clash, reset, immortality revoke [players]."),
                    false);
        }
        return 1;
    }

    /**
     * Returns 1; plain feedback to the caller, listing the cheat subcommands.
     */
    private static int cheatHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(
                "Noea cheats: grab <on|off>, realistic_mode <on|off>"), false);
        return 1;
    }

    /**
     * Stores the flag in FlightTrailSettings and confirms it to the player; it returns 1 whichever
     * value was set.
     */
    private static int setPodAura(ServerPlayer player, boolean enabled) {
        FlightTrailSettings.setPodAuraEnabled(player, enabled);
        player.sendSystemMessage(Component.literal(
                "Your space pod aura and wake are now "
                        + (enabled ? "on" : "off") + "."));
        return 1;
    }

    /**
     * Returns the number of players whose immortality was revoked, not the number selected, so an
     * /execute store sees how many actually changed.
     */
    private static int revokeImmortality(
            CommandSourceStack source, Collection<ServerPlayer> players) {
        int changed = 0;
        // Only players for which DivineImmortalityEvents.revokeImmortality returns true are
        // counted and messaged; the others are skipped without a message.
        for (ServerPlayer player : players) {
            if (DivineImmortalityEvents.revokeImmortality(player)) {
                changed++;
                player.sendSystemMessage(Component.literal(
                        "Your immortality wish has been revoked."));
            }
        }
        // The lambda below may capture only effectively final locals, and changed is mutated in
        // the loop, so its final value is copied into total.
        int total = changed;
        // Broadcast to operators with the ratio, for example three players selected of whom two
        // held the wish gives "Revoked immortality for 2 of 3 selected player(s)." and a result of
        // 2.
        source.sendSuccess(() -> Component.literal(
                        "Revoked immortality for " + total
                                + " of " + players.size() + " selected player(s)."),
                true);
        return changed;
    }

    /**
     * Each unlock target runs on the caller when bare or on a named player when the player
     * argument is given; both paths share one handler.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> testUnlockBranch() {
        return Commands.literal("unlock")
                .then(Commands.literal("god_forms")
                        .executes(ctx -> unlockGodForms(ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> unlockGodForms(EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("beast")
                        .executes(ctx -> unlockBeast(ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> unlockBeast(EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("beerus_planet")
                        .executes(ctx -> DivineVisitorEvents.unlock(ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> DivineVisitorEvents.unlock(EntityArgument.getPlayer(ctx, "player")))));
    }

    /**
     * The structure targets build near the caller; the boss targets all go through spawn with
     * their registered entity type and a display name for the feedback.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> testSpawnBranch() {
        return Commands.literal("spawn")
                .then(Commands.literal("divine_visitors")
                        .executes(ctx -> DivineVisitorEvents.spawnVisitorsNear(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("world_tournament")
                        .executes(ctx -> WorldTournamentEvents.buildNear(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("capsule_corp")
                        .executes(ctx -> CapsuleCorpEvents.buildNear(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("noea")
                        .executes(ctx -> spawn(ctx, NoeaEntities.NOEA.get(), "Noea")))
                .then(Commands.literal("frieza")
                        .executes(ctx -> spawn(ctx, NoeaEntities.NOEA_FRIEZA.get(), "Frieza-Class Noea")))
                .then(Commands.literal("cell")
                        .executes(ctx -> spawn(ctx, NoeaEntities.NOEA_CELL.get(), "Cell-Class Noea")))
                .then(Commands.literal("kid_buu")
                        .executes(ctx -> spawn(ctx, NoeaEntities.NOEA_KID_BUU.get(), "Kid-Buu-Class Noea")));
    }

    /**
     * Data editing for QA. The parsers bound the inputs: wins to 0..1,000,000, power to 0..1000
     * and form to 0..3, so out-of-range input is rejected before a handler runs.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> testDataBranch() {
        return Commands.literal("data")
                .then(Commands.literal("inspect")
                        .executes(ctx -> inspectV090(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> inspectV090(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("master_wins")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("master", StringArgumentType.word())
                                        .then(Commands.argument("wins", IntegerArgumentType.integer(0, 1_000_000))
                                                .executes(ctx -> setMasterWins(
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "master"),
                                                        IntegerArgumentType.getInteger(ctx, "wins")))))))
                .then(Commands.literal("evil_eye_power")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("power", IntegerArgumentType.integer(0, 1_000))
                                        .executes(ctx -> setEvilEyePower(
                                                EntityArgument.getPlayer(ctx, "player"),
                                                IntegerArgumentType.getInteger(ctx, "power"))))))
                .then(Commands.literal("evil_eye_form")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("form", IntegerArgumentType.integer(0, 3))
                                        .executes(ctx -> setEvilEyeForm(
                                                EntityArgument.getPlayer(ctx, "player"),
                                                IntegerArgumentType.getInteger(ctx, "form"))))));
    }

    /**
     * Counterpart to the spawn branch for the two buildable structures; each removal runs relative
     * to the calling player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> testUnspawnBranch() {
        return Commands.literal("unspawn")
                .then(Commands.literal("world_tournament")
                        .executes(ctx -> WorldTournamentEvents.remove(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("capsule_corp")
                        .executes(ctx -> CapsuleCorpEvents.remove(ctx.getSource().getPlayerOrException())));
    }

    /**
     * Reads the current trail flag and sets its inverse, so repeated calls alternate on and off.
     */
    private static int toggleTrails(ServerPlayer player) {
        return setTrails(player, !FlightTrailSettings.isEnabled(player));
    }

    /**
     * Reports the overlay flag and returns 1 when it is on and 0 when it is off, so the result can
     * be read by /execute store.
     */
    private static int reportEyes(ServerPlayer player) {
        // getOrMigrate is used instead of a plain read, so player data stored in an older shape is
        // brought up to date on first access.
        boolean enabled = V090Data.getOrMigrate(player).eyeOverlayEnabled;
        player.sendSystemMessage(Component.literal(
                "Noea character eye overlay is " + (enabled ? "ON." : "OFF.")
                        + " Use /noea character eyes edit to open DMZ's eye editor."));
        return enabled ? 1 : 0;
    }

    /**
     * Changes the field, saves, then syncs; without the sync the client would keep drawing the old
     * overlay state until some later sync.
     */
    private static int setEyes(ServerPlayer player, boolean enabled) {
        V090Data data = V090Data.getOrMigrate(player);
        data.eyeOverlayEnabled = enabled;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.sendSystemMessage(Component.literal(
                "Noea character eye overlay turned " + (enabled ? "ON." : "OFF.")));
        return 1;
    }

    /**
     * Returns 0 both when the stats capability is missing (the orElse) and when character creation
     * is unfinished; the editor opens only for a created character.
     */
    private static int editEyes(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> {
                    if (!stats.getStatus().isHasCreatedCharacter()) {
                        player.sendSystemMessage(Component.literal(
                                "Finish creating your character before editing its eyes."));
                        return 0;
                    }
                    // The false argument is passed through to V090Network.openCharacterScreen as
                    // given.
                    V090Network.openCharacterScreen(player, false);
                    return 1;
                })
                .orElse(0);
    }

    /**
     * Feedback uses translation keys, so the text comes from the language files on the client.
     */
    private static int setTrails(ServerPlayer player, boolean enabled) {
        FlightTrailSettings.setEnabled(player, enabled);
        player.sendSystemMessage(Component.translatable(enabled
                ? "command.noeabosses.trails.enabled"
                : "command.noeabosses.trails.disabled"));
        return 1;
    }

    /**
     * The off tag marks a silenced player, so its presence becomes the enabled argument: with the
     * tag (silent) this enables the sound, and without it this disables the sound.
     */
    private static int toggleDodgeSound(ServerPlayer player) {
        return setDodgeSound(
                player,
                player.getTags().contains("noeabosses.ui_dodge_sound.off"));
    }

    /**
     * The preference lives in a player tag, so it needs no V090Data save or network sync here.
     */
    private static int setDodgeSound(ServerPlayer player, boolean enabled) {
        // The tag means silent, so enabling the preference removes it.
        if (enabled) {
            player.removeTag("noeabosses.ui_dodge_sound.off");
        } else {
            player.addTag("noeabosses.ui_dodge_sound.off");
        }
        player.sendSystemMessage(Component.literal(
                "Ultra Instinct dodge sound "
                        + (enabled
                                ? "enabled. It follows the Players volume slider."
                                : "disabled for this player.")));
        return 1;
    }

    /**
     * Toggle helper for the dash aura flag in FlightTrailSettings, mirroring toggleTrails.
     */
    private static int toggleDashAura(ServerPlayer player) {
        return setDashAura(
                player, !FlightTrailSettings.isDashAuraEnabled(player));
    }

    /**
     * Stores the flag through FlightTrailSettings and confirms it with a translated message.
     */
    private static int setDashAura(ServerPlayer player, boolean enabled) {
        FlightTrailSettings.setDashAuraEnabled(player, enabled);
        player.sendSystemMessage(Component.translatable(enabled
                ? "command.noeabosses.dash_aura.enabled"
                : "command.noeabosses.dash_aura.disabled"));
        return 1;
    }

    /**
     * Returns the recall count when positive and 0 otherwise, so a zero or negative count from
     * recallAll becomes 0.
     */
    private static int recallWaifus(ServerPlayer player) {
        int recalled = WaifuRecallService.recallAll(player);
        // The count goes in as a translation argument for both keys, so either message can show
        // it.
        player.sendSystemMessage(Component.translatable(
                recalled > 0
                        ? "message.noeabosses.waifu.recalled"
                        : "message.noeabosses.waifu.none_to_recall",
                recalled));
        return recalled > 0 ? recalled : 0;
    }

    /**
     * Reads a server-wide setting through a static accessor, so the result does not depend on who
     * runs the command.
     */
    private static int reportVanillaFlyClash(CommandSourceStack source) {
        boolean enabled = FlyClashSettings.allowVanillaMobCounters();
        source.sendSuccess(() -> Component.literal(
                "Vanilla mob Fly Clash counters are "
                        + (enabled ? "enabled." : "disabled.")), false);
        return enabled ? 1 : 0;
    }

    /**
     * Broadcast flag true, so other operators see the change in chat.
     */
    private static int setVanillaFlyClash(CommandSourceStack source, boolean enabled) {
        FlyClashSettings.setAllowVanillaMobCounters(enabled);
        source.sendSuccess(() -> Component.literal(
                "Vanilla mob Fly Clash counters are now "
                        + (enabled ? "enabled." : "disabled.")), true);
        return 1;
    }

    /**
     * Returns 1 when protection is on and 0 when off; the second line is sent in both cases.
     */
    private static int reportTravelSafety(CommandSourceStack source) {
        boolean enabled = TravelSafetyService.isOffWorldInventoryEnabled(source.getServer());
        source.sendSuccess(() -> Component.literal(
                "Noea off-world inventory protection is "
                        + (enabled ? "ON." : "OFF.")
                        + " This is independent of Minecraft's keepInventory gamerule."), false);
        source.sendSuccess(() -> Component.literal(
                "Broken Space Pods and Nimbus vehicles return to the breaking player's inventory."), false);
        return enabled ? 1 : 0;
    }

    /**
     * Changes the setting through TravelSafetyService on this server and broadcasts the new value;
     * the command returns 1.
     */
    private static int setOffWorldInventory(CommandSourceStack source, boolean enabled) {
        TravelSafetyService.setOffWorldInventoryEnabled(source.getServer(), enabled);
        source.sendSuccess(() -> Component.literal(
                "Off-world inventory protection is now "
                        + (enabled ? "ON." : "OFF.")
                        + " Minecraft's keepInventory gamerule was not changed."), true);
        return 1;
    }

    /**
     * Same report pattern as the other toggles: caller-only feedback and a 1 or 0 result that
     * mirrors the state.
     */
    private static int reportRealisticMode(CommandSourceStack source) {
        boolean enabled = RealisticModeService.isEnabled(source.getServer());
        source.sendSuccess(() -> Component.literal(
                "Noea realistic form multipliers are "
                        + (enabled ? "ON." : "OFF.")), false);
        return enabled ? 1 : 0;
    }

    /**
     * Builds one line from live values: the multiplier flag, the progression flag, the
     * REALISM_STORY config choice between saga and legacy enemy scaling, and the TP and form price
     * multipliers. It always returns 1.
     */
    private static int reportRealism(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Realism: multipliers "
                + (RealisticModeService.isEnabled(source.getServer()) ? "ON" : "OFF")
                + ", progression "
                + (RealisticProgression.enabled(source.getServer()) ? "ON" : "OFF")
                + (V1Config.value(V1Config.REALISM_STORY)
                        ? ". Saga enemy scaling"
                        : ". Legacy enemy scaling")
                + ", TP x" + RealisticProgression.tpMultiplier()
                + ", form prices x" + RealisticProgression.formPrice()
                + ". /noea realism on|off, or /noea realism progression on|off."), false);
        return 1;
    }

    /**
     * With multipliers=true (realism on or off) both services are set; with false (realism
     * progression on or off) only RealisticProgression changes, and the multiplier profile keeps
     * its current value.
     */
    private static int setRealism(
            CommandSourceStack source, boolean enabled, boolean multipliers) {
        if (multipliers) {
            RealisticModeService.setEnabled(source.getServer(), enabled);
        }
        // Progression is set on both paths, which is what makes the two subcommands overlap.
        RealisticProgression.set(source.getServer(), enabled);
        // Reports after the changes so the summary reflects the new values; that line goes only to
        // the caller, while the note after it is broadcast.
        reportRealism(source);
        source.sendSuccess(() -> Component.literal(
                "Existing unlocks and TP balances are preserved. "
                        + "Progression affects future gains and purchases; config files remain editable."),
                true);
        return 1;
    }

    /**
     * Sets multipliers and progression together like realism on or off, but reports the number
     * returned by RealisticModeService.setEnabled as the count of affected form entries.
     */
    private static int setRealisticMode(CommandSourceStack source, boolean enabled) {
        // The affected count appears in the message only when enabling; the off message does not
        // use it.
        int affected = RealisticModeService.setEnabled(source.getServer(), enabled);
        RealisticProgression.set(source.getServer(), enabled);
        source.sendSuccess(() -> Component.literal(
                enabled
                        ? "Realistic mode ON: applied the DBZ-scale combat profile to "
                                + affected + " form entries."
                        : "Realistic mode OFF: restored the loaded Dragon Mine Z multiplier profile."),
                true);
        return 1;
    }

    /**
     * Reads GrabService without a server argument, while setGrab passes the server when writing.
     */
    private static int reportGrab(CommandSourceStack source) {
        boolean enabled = GrabService.isEnabled();
        source.sendSuccess(() -> Component.literal(
                "Noea Grab cheat is " + (enabled ? "ON." : "OFF (default).")), false);
        return enabled ? 1 : 0;
    }

    /**
     * Sets the flag through GrabService for this server and broadcasts the matching message; it
     * returns 1 either way.
     */
    private static int setGrab(CommandSourceStack source, boolean enabled) {
        GrabService.setEnabled(source.getServer(), enabled);
        source.sendSuccess(() -> Component.literal(
                enabled
                        ? "Grab cheat ON: Z grabs/releases, Attack charges a throw, and Use places gently."
                        : "Grab cheat OFF: active carries were released safely."), true);
        return 1;
    }

    /**
     * Registers the godforms skill with a default level of 3, sets its level to 3, then makes it
     * the selected group and form. The StatsSyncS2C packet sends the changed stats to the player's
     * client. Returns 0 when the player has no stats capability.
     */
    private static int unlockGodForms(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> {
                    // registerDefaultSkill runs before setSkillLevel so the skill entry is set up
                    // before its level is written.
                    stats.getSkills().registerDefaultSkill("godforms", 3);
                    stats.getSkills().setSkillLevel("godforms", 3);
                    stats.getCharacter().setSelectedFormGroup("godforms");
                    stats.getCharacter().setSelectedForm("supersaiyangod");
                    NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
                    player.sendSystemMessage(Component.literal(
                            "God Forms unlocked through level 3 and selected in the transformation wheel."));
                    return 1;
                })
                .orElse(0);
    }

    /**
     * Same sequence as unlockGodForms at level 1, with the beastforms group and the beast form.
     */
    private static int unlockBeast(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> {
                    stats.getSkills().registerDefaultSkill("beastforms", 1);
                    stats.getSkills().setSkillLevel("beastforms", 1);
                    stats.getCharacter().setSelectedFormGroup("beastforms");
                    stats.getCharacter().setSelectedForm("beast");
                    NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
                    player.sendSystemMessage(Component.literal(
                            "Beast unlocked as an independent Extra Form and selected in the transformation wheel."));
                    return 1;
                })
                .orElse(0);
    }

    /**
     * Reads the stored consent and passes its inverse to setAbsorptionConsent, which writes, saves
     * and syncs it.
     */
    private static int toggleAbsorptionConsent(ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        return setAbsorptionConsent(player, !data.absorptionConsent);
    }

    /**
     * Unlike the other setters, this returns the new state (1 for on, 0 for off) instead of a flat
     * 1.
     */
    private static int setAbsorptionConsent(ServerPlayer player, boolean enabled) {
        V090Data data = V090Data.getOrMigrate(player);
        data.absorptionConsent = enabled;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.sendSystemMessage(Component.literal(
                "Majin absorption consent is " + (enabled ? "ON." : "OFF.")));
        return enabled ? 1 : 0;
    }

    /**
     * Lists the stored absorptions 1-based to match the slot numbers of the remove command and
     * returns how many there are, or 0 with a message when there are none.
     */
    private static int listAbsorptions(ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        if (data.absorptions().isEmpty()) {
            player.sendSystemMessage(Component.literal("No stored absorptions."));
            return 0;
        }
        for (int i = 0; i < data.absorptions().size(); i++) {
            V090Data.AbsorptionRecord record = data.absorptions().get(i);
            player.sendSystemMessage(Component.literal((i + 1) + ": "
                    + record.displayName() + " [" + record.stableId() + "]"
                    + (data.activeAbsorption == i ? " (active)" : "")));
        }
        return data.absorptions().size();
    }

    /**
     * Expects the 0-based index from the remove command; an index past the stored list returns 0
     * with no message, so slot 4 with two stored absorptions does nothing.
     */
    private static int removeAbsorption(ServerPlayer player, int index) {
        V090Data data = V090Data.getOrMigrate(player);
        if (index < 0 || index >= data.absorptions().size()) {
            return 0;
        }
        // Deletion is handed to MajinAbsorptionService; this method does not save or sync V090Data
        // itself.
        MajinAbsorptionService.delete(player, index);
        player.sendSystemMessage(Component.literal(
                "Removed absorption slot " + (index + 1) + "."));
        return 1;
    }

    /**
     * Only Demon characters pass the case-insensitive race check; others get a message and a 0
     * result. The flag is stored in two places: tattoo type 5 or 0 in the DMZ character data, and
     * demonEvilEye in V090Data.
     */
    private static int setDemonEvilEye(ServerPlayer player, boolean enabled) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> {
                    if (!"demon".equalsIgnoreCase(stats.getCharacter().getRace())) {
                        player.sendSystemMessage(Component.literal(
                                "Evil Eye is a Demon appearance option."));
                        return 0;
                    }
                    stats.getCharacter().setTattooType(enabled ? 5 : 0);
                    V090Data data = V090Data.getOrMigrate(player);
                    data.demonEvilEye = enabled;
                    // Disabling clears form, power and the overload end time, so enabling later
                    // starts from form 0 with no stored power; the lockout end time is not reset.
                    if (!enabled) {
                        data.demonEvilEyeForm = 0;
                        data.demonEvilEyePower = 0;
                        data.demonEvilEyeOverloadEnd = 0L;
                    }
                    V090Data.save(player, data);
                    // The tattoo is part of appearance, so AppearanceSyncS2C goes to players
                    // tracking this one and to the player; the V090 sync after it covers the
                    // client's copy of the Evil Eye data.
                    NetworkHandler.sendToTrackingEntityAndSelf(
                            new AppearanceSyncS2C(player), player);
                    V090Network.sync(player, data);
                    player.sendSystemMessage(Component.literal(
                            "Demon Evil Eye " + (enabled ? "enabled." : "disabled.")));
                    return 1;
                })
                .orElse(0);
    }

    /**
     * Read-only dump for QA, sent only to the caller; race falls back to unknown when the stats
     * capability is missing, and nothing is saved.
     */
    private static int inspectV090(CommandSourceStack source, ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        String race = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getCharacter().getRace()).orElse("unknown");
        source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " v0.90: race=" + race
                + ", wins=" + data.masterWins()
                + ", fusion=" + data.activeFusionMaster + (data.fusionPermanent ? " (permanent)" : "")
                + ", absorptions=" + data.absorptions().size()
                + ", activeAbsorption=" + data.activeAbsorption
                + ", evilEye=" + data.demonEvilEye
                + ", eyePower=" + data.demonEvilEyePower + "/1000 (form " + data.demonEvilEyeForm + ", overloadEnd=" + data.demonEvilEyeOverloadEnd + ", lockoutEnd=" + data.demonEvilEyeLockoutEnd + ")"
                + ", pouchTier=" + data.pouchTier + ", beans=" + data.pouchBeans + "/" + data.pouchCapacity()), false);
        return 1;
    }

    /**
     * Stores the power clamped to 0..1000, saves and syncs it, then starts an overload only when
     * Evil Eye is enabled, the form is 3 and the power is exactly 1000. For example power 1000 at
     * form 2 is stored but starts nothing.
     */
    private static int setEvilEyePower(ServerPlayer player, int power) {
        V090Data data = V090Data.getOrMigrate(player);
        data.demonEvilEyePower = Math.max(0, Math.min(1000, power));
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.sendSystemMessage(Component.literal(
                "Evil Eye stored power set to " + data.demonEvilEyePower
                        + "/1000 (form " + data.demonEvilEyeForm + ")."));
        if (data.demonEvilEye && data.demonEvilEyeForm == 3
                && data.demonEvilEyePower == 1000) {
            // The overload starts only after the save and sync, so the overload logic works with
            // the power already stored.
            EvilEyeTransformService.beginOverload(player);
        }
        return 1;
    }

    /**
     * The form goes through EvilEyeScale.clampForm, and power and overload end are reset, so
     * changing forms never carries stored power into the new form.
     */
    private static int setEvilEyeForm(ServerPlayer player, int form) {
        V090Data data = V090Data.getOrMigrate(player);
        data.demonEvilEyeForm = EvilEyeScale.clampForm(form);
        data.demonEvilEyePower = 0;
        data.demonEvilEyeOverloadEnd = 0L;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.sendSystemMessage(Component.literal(
                "Evil Eye form set to " + data.demonEvilEyeForm + " ("
                        + EvilEyeScale.scaleForForm(data.demonEvilEyeForm) + "x visual scale)."));
        return 1;
    }

    /**
     * The roster check comes first and short-circuits, so an unknown master never reaches
     * setMasterWins; if that setter returns false, nothing is saved or synced and the command
     * returns 0.
     */
    private static int setMasterWins(ServerPlayer player, String master, int wins) {
        V090Data data = V090Data.getOrMigrate(player);
        if (!SparringRoster.canSparWith(master) || !data.setMasterWins(master, wins)) {
            return 0;
        }
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.sendSystemMessage(Component.literal(
                "Master wins for " + master + " set to " + wins + "."));
        return 1;
    }

    /**
     * Spawns the given boss type three blocks in front of the player and one block up; any
     * throwable from creation or placement is turned into a failure message and a 0 result.
     */
    private static int spawn(
            CommandContext<CommandSourceStack> context, EntityType<? extends NoeaBossEntity> t, String name) {
        CommandSourceStack source = context.getSource();
        try {
            ServerPlayer player = source.getPlayerOrException();
            // EntityType.create can return null, which is handled below with a separate failure
            // message.
            NoeaBossEntity boss = t.create(player.level());
            if (boss == null) {
                source.sendFailure(Component.literal("Noea could not be created."));
                return 0;
            }
            // Minecraft yaw is in degrees and 0 faces +Z, so the horizontal offset (-sin, +cos)
            // times 3 points where the player looks; at yaw 90 the boss goes 3 blocks toward -X
            // with no Z change.
            double yaw = Math.toRadians(player.getYRot());
            boss.setPos(player.getX() - Math.sin(yaw) * 3.0, player.getY() + 1.0, player.getZ() + Math.cos(yaw) * 3.0);
            // addFreshEntity returns false when the level refuses the entity, which gets its own
            // failure message.
            boolean spawned = player.serverLevel().addFreshEntity(boss);
            if (!spawned) {
                source.sendFailure(Component.literal("Noea was created but the world rejected the spawn."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal(name + " spawned three blocks ahead."), true);
            return 1;
        } catch (Throwable throwable) {
            source.sendFailure(Component.literal(
                    "Noea spawn failed: " + throwable.getClass().getSimpleName()));
            return 0;
        }
    }
}
