/*
 * Builds the "test" subtree of Brigadier commands for testing and routes each command to a static
 * handler in this class. Every node sits under the permission check in canUse. Most handlers act
 * on the executing player, and some take an optional player argument. They change state through
 * service classes, capabilities or the player's persistent NBT keys, then reply in chat. Handlers
 * return 1 when they succeed and 0 when nothing happened. The status command returns its tier plus
 * one, so the result carries data.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

/** /noea test helpers for operators and the singleplayer owner. */
final class NoeaTestCommands {
    /**
     * Has only static members, so the private constructor blocks creating instances.
     */
    private NoeaTestCommands() {}

    /**
     * The requires() on this root literal covers every child node, so the handlers below never
     * check permission again. Running bare "test" falls through to help. Numeric bounds are set on
     * the argument types, so Brigadier rejects values outside them before a handler runs: tier
     * 0..3, power 1..1e18, count 1..8, strength 0.1..5. For flow_tier and flow_power, the literal
     * "auto" passes the sentinel -1 or -1D, which the real argument ranges can never produce.
     * Forms without a player argument target the source's player, so they need a player to run
     * them.
     */
    static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("test")
                .requires(NoeaTestCommands::canUse)
                .executes(context -> help(context.getSource()))
                .then(Commands.m_82127_("help").executes(context -> help(context.getSource())))
                .then(Commands.m_82127_("status")
                        .executes(context -> status(context.getSource(), context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> status(context.getSource(), EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("refill")
                        .executes(context -> refill(context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> refill(EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("clear_cooldowns")
                        .executes(context -> clearCooldowns(context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> clearCooldowns(EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("unlock_combat")
                        .executes(context -> unlockCombat(context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> unlockCombat(EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("flow_tier")
                        .then(Commands.m_82127_("auto")
                                .executes(context -> setFlowTier(context.getSource().m_81375_(), -1)))
                        .then(Commands.m_82129_("tier", IntegerArgumentType.integer(0, 3))
                                .executes(context -> setFlowTier(
                                        context.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(context, "tier")))))
                .then(Commands.m_82127_("flow_power")
                        .then(Commands.m_82127_("auto")
                                .executes(context -> setFlowPower(context.getSource().m_81375_(), -1D)))
                        .then(Commands.m_82129_("power", DoubleArgumentType.doubleArg(1D, 1_000_000_000_000_000_000D))
                                .executes(context -> setFlowPower(
                                        context.getSource().m_81375_(),
                                        DoubleArgumentType.getDouble(context, "power")))))
                .then(Commands.m_82127_("lightning")
                        .executes(context -> lightning(context.getSource().m_81375_(), 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 8))
                                .executes(context -> lightning(
                                        context.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(context, "count")))))
                .then(Commands.m_82127_("launch")
                        .then(Commands.m_82129_("strength", DoubleArgumentType.doubleArg(0.1D, 5D))
                                .executes(context -> launch(
                                        context.getSource().m_81375_(),
                                        DoubleArgumentType.getDouble(context, "strength")))))
                .then(fusionBranch())
                .then(takeoverBranch())
                .then(dragonBallsBranch());
    }

    /**
     * Passes either at permission level 2 or as the owner of a singleplayer world, matching the
     * class comment. Console or other non-player sources below level 2 fall through to false.
     * Checking permission first lets operators skip the singleplayer test.
     */
    static boolean canUse(CommandSourceStack source) {
        if (source.m_6761_(2)) return true;
        if (source.m_81373_() instanceof ServerPlayer player) {
            return source.m_81377_().m_129792_() && source.m_81377_().m_7779_(player.m_36316_());
        }
        return false;
    }

    /**
     * Only prints the command summary and always returns 1. The replies pass false, so they go
     * only to the caller.
     */
    private static int help(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Noea QA: status, refill, clear_cooldowns, unlock_combat"), false);
        source.m_288197_(() -> Component.m_237113_("Flow QA: flow_tier <auto|0..3>, flow_power <auto|value>"), false);
        source.m_288197_(() -> Component.m_237113_("Fun: lightning [1..8] (visual only), launch <0.1..5>"), false);
        source.m_288197_(() -> Component.m_237113_(
                "Fusion QA: fusion [dance|potara] (presentation), fusion <5way|status|validate|cooldown_reset|timed_split|force_split|recipe>"), false);
        source.m_288197_(() -> Component.m_237113_(
                "Dragon Ball QA: dragonballs <status|respawn [shenron|porunga|super_shenron|all]|cooldowns on|cooldowns off>"
        ), false);
        source.m_288197_(() -> Component.m_237113_(
                "Planet QA: takeover <status|final|rescue|capture|reset> while landed on a generated planet"
        ), false);
        source.m_288197_(() -> Component.m_237113_("Recovery: unlock <god_forms|beast|beerus_planet> [player]"), false);
        source.m_288197_(() -> Component.m_237113_(
                "World QA: spawn <noea|divine_visitors|world_tournament|capsule_corp|frieza|cell|kid_buu>"), false);
        source.m_288197_(() -> Component.m_237113_(
                "World cleanup: unspawn <world_tournament|capsule_corp>"), false);
        source.m_288197_(() -> Component.m_237113_("Save QA: data <inspect|master_wins|evil_eye_power|evil_eye_form>"), false);
        return 1;
    }

    /**
     * Both checks must pass before the planet id is read: the player is in the PLANET_SURFACE
     * dimension and has the NoeaDeepSpacePlanetId key. Without the key check, a missing entry
     * would be read as a default id. Protected canonical worlds are refused next. The faction is
     * then derived from the stored seed, body kind and id, the same inputs used when the planet
     * was generated, so the reply shows the faction the encounter service assigns.
     */
    private static int takeoverStatus(CommandSourceStack source, ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                || !player.getPersistentData().m_128441_("NoeaDeepSpacePlanetId")) {
            source.m_81352_(Component.m_237113_(
                    "Land on a generated Deep Space planet before using takeover QA."));
            return 0;
        }
        long planetId = player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId");
        if (CanonicalSolarSystem.isProtectedWorld(planetId)) {
            source.m_81352_(Component.m_237113_("Canonical story worlds cannot be taken over."));
            return 0;
        }
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(player.m_284548_());
        int status = saved.getPlanetStatus(planetId);
        int faction = DeepSpaceEncounterService.factionForBody(
                player.getPersistentData().m_128454_("NoeaDeepSpacePlanetSeed"),
                player.getPersistentData().m_128451_("NoeaDeepSpacePlanetBodyKind"),
                planetId);
        source.m_288197_(() -> Component.m_237113_("Takeover QA: faction="
                + takeoverFaction(faction) + ", status=" + takeoverState(status)
                + ", stage=" + saved.getPlanetStage(planetId) + "."), false);
        return 1;
    }

    /**
     * Returns 0 and explains the preconditions when the encounter service refuses to start the
     * final encounter, for example on a planet that is no longer wild.
     */
    private static int takeoverFinal(ServerPlayer player) {
        if (!DeepSpaceEncounterService.beginCurrentFinalEncounterForTest(player)) {
            player.m_213846_(Component.m_237113_(
                    "Could not start the final encounter. Land on a wild generated planet, or run /noea test takeover reset first."));
            return 0;
        }
        player.m_213846_(Component.m_237113_(
                "Started the planet's real final takeover encounter beside you."));
        return 1;
    }

    /**
     * The rescued flag picks the outcome: rescue passes true and capture passes false. On success
     * no chat message is sent here.
     */
    private static int takeoverComplete(ServerPlayer player, boolean rescued) {
        if (!DeepSpaceEncounterService.completeCurrentPlanetForTest(player, rescued)) {
            player.m_213846_(Component.m_237113_(
                    "Land on a generated Deep Space planet before forcing an outcome."));
            return 0;
        }
        return 1;
    }

    /**
     * Used together with takeoverFinal: resetting the planet to wild lets the final encounter be
     * started again.
     */
    private static int takeoverReset(ServerPlayer player) {
        if (!DeepSpaceEncounterService.resetCurrentPlanetForTest(player)) {
            player.m_213846_(Component.m_237113_(
                    "Land on a generated Deep Space planet before resetting its takeover."));
            return 0;
        }
        player.m_213846_(Component.m_237113_(
                "Reset this planet to wild. Use /noea test takeover final to replay its real ending."));
        return 1;
    }

    /**
     * Turns the saved planet status code into text. Only 1 and 2 have their own names, and any
     * other value, including 0 or an unknown code, shows as "wild".
     */
    private static String takeoverState(int status) {
        return switch (status) {
            case 1 -> "rescued";
            case 2 -> "captured";
            default -> "wild";
        };
    }

    /**
     * Codes 1 to 4 have names. 0 and every value outside 1 to 4 fall to the default "Saibaman"
     * label.
     */
    private static String takeoverFaction(int faction) {
        return switch (faction) {
            case 1 -> "peaceful Namekians";
            case 2 -> "Frieza Force";
            case 3 -> "abandoned";
            case 4 -> "Earth";
            default -> "Saibaman";
        };
    }

    /**
     * The aliases "peronga" and "super" map to the same enum constants as "porunga" and
     * "super_shenron". Bare "respawn" and "respawn all" both pass null, which
     * forceDragonBallRespawn reads as every dragon. Bare "dragonballs" shows status.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dragonBallsBranch() {
        return Commands.m_82127_("dragonballs")
                .executes(context -> dragonBallStatus(context.getSource()))
                .then(Commands.m_82127_("status")
                        .executes(context -> dragonBallStatus(context.getSource())))
                .then(Commands.m_82127_("respawn")
                        .executes(context -> forceDragonBallRespawn(context.getSource(), null))
                        .then(Commands.m_82127_("shenron")
                                .executes(context -> forceDragonBallRespawn(context.getSource(), WishCooldowns.Dragon.SHENRON)))
                        .then(Commands.m_82127_("porunga")
                                .executes(context -> forceDragonBallRespawn(context.getSource(), WishCooldowns.Dragon.PORUNGA)))
                        .then(Commands.m_82127_("peronga")
                                .executes(context -> forceDragonBallRespawn(context.getSource(), WishCooldowns.Dragon.PORUNGA)))
                        .then(Commands.m_82127_("super_shenron")
                                .executes(context -> forceDragonBallRespawn(context.getSource(), WishCooldowns.Dragon.SUPER_SHENRON)))
                        .then(Commands.m_82127_("super")
                                .executes(context -> forceDragonBallRespawn(context.getSource(), WishCooldowns.Dragon.SUPER_SHENRON)))
                        .then(Commands.m_82127_("all")
                                .executes(context -> forceDragonBallRespawn(context.getSource(), null))))
                .then(Commands.m_82127_("cooldowns")
                        .then(Commands.m_82127_("off")
                                .executes(context -> setDragonBallCooldowns(context.getSource(), false)))
                        .then(Commands.m_82127_("on")
                                .executes(context -> setDragonBallCooldowns(context.getSource(), true))));
    }

    /**
     * Bare "fusion" runs the Dance presentation. In validate the word order is method, then first
     * player, then second player. Under recipe, the literals "fighter" and "mob" sit beside the
     * master word argument, and Brigadier picks a matching literal first, so a master id spelled
     * "fighter" or "mob" cannot be looked up through the master form. The mob id uses
     * greedyString, so it takes the rest of the line.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> fusionBranch() {
        return Commands.m_82127_("fusion")
                .executes(context -> fusionPresentation(context.getSource().m_81375_(), FusionMethod.DANCE))
                .then(Commands.m_82127_("dance")
                        .executes(context -> fusionPresentation(context.getSource().m_81375_(), FusionMethod.DANCE)))
                .then(Commands.m_82127_("potara")
                        .executes(context -> fusionPresentation(context.getSource().m_81375_(), FusionMethod.POTARA)))
                .then(Commands.m_82127_("5way")
                        .executes(context -> fusionFiveWay(context.getSource().m_81375_())))
                .then(Commands.m_82127_("status")
                        .executes(context -> fusionStatus(context.getSource(), context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> fusionStatus(context.getSource(), EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("validate")
                        .then(Commands.m_82129_("method", StringArgumentType.word())
                                .then(Commands.m_82129_("first", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("second", EntityArgument.m_91466_())
                                                .executes(context -> fusionValidate(
                                                        context.getSource(),
                                                        EntityArgument.m_91474_(context, "first"),
                                                        EntityArgument.m_91474_(context, "second"),
                                                        StringArgumentType.getString(context, "method")))))))
                .then(Commands.m_82127_("cooldown_reset")
                        .executes(context -> fusionCooldownReset(context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> fusionCooldownReset(EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("timed_split")
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 3600))
                                .executes(context -> fusionTimedSplit(
                                        context.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(context, "seconds")))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(context -> fusionTimedSplit(
                                                EntityArgument.m_91474_(context, "player"),
                                                IntegerArgumentType.getInteger(context, "seconds"))))))
                .then(Commands.m_82127_("force_split")
                        .executes(context -> fusionForceSplit(context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> fusionForceSplit(EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("recipe")
                        .then(Commands.m_82127_("fighter")
                                .then(Commands.m_82129_("fighter", StringArgumentType.word())
                                        .executes(context -> fusionFighterRecipe(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "fighter")))))
                        .then(Commands.m_82127_("mob")
                                .then(Commands.m_82129_("entity_type", StringArgumentType.greedyString())
                                        .executes(context -> fusionMobRecipe(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "entity_type")))))
                        .then(Commands.m_82129_("master", StringArgumentType.word())
                                .executes(context -> fusionRecipe(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "master")))));
    }

    /**
     * Every takeover action works on the executing player's current planet, and bare "takeover" is
     * the same as "status".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> takeoverBranch() {
        return Commands.m_82127_("takeover")
                .executes(context -> takeoverStatus(context.getSource(), context.getSource().m_81375_()))
                .then(Commands.m_82127_("status")
                        .executes(context -> takeoverStatus(context.getSource(), context.getSource().m_81375_())))
                .then(Commands.m_82127_("final")
                        .executes(context -> takeoverFinal(context.getSource().m_81375_())))
                .then(Commands.m_82127_("rescue")
                        .executes(context -> takeoverComplete(context.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("capture")
                        .executes(context -> takeoverComplete(context.getSource().m_81375_(), false)))
                .then(Commands.m_82127_("reset")
                        .executes(context -> takeoverReset(context.getSource().m_81375_())));
    }

    /**
     * The data is always read from the same server level, whatever dimension the caller is in,
     * while the current time comes from the caller's level. The global state line is chosen in
     * order. "Disabled" comes first even if a timer is still running, then "ready" when remaining
     * is 0 or less, otherwise the formatted wait. Per-player cooldowns are shown only when a
     * player runs the command.
     */
    private static int dragonBallStatus(CommandSourceStack source) {
        DeepSpaceSavedData data = DeepSpaceSavedData.get(source.m_81377_().m_129783_());
        long remaining = data.superDragonBallRespawnRemaining(source.m_81372_().m_46467_());
        String state = data.areDragonBallCooldownsDisabled()
                ? "disabled (all Dragon Balls immediately reusable)"
                : remaining <= 0L ? "ready"
                : "Super Dragon Balls return in " + WishCooldowns.format(remaining);
        source.m_288197_(() -> Component.m_237113_("Dragon Ball cooldowns: " + state + "."), false);
        if (source.m_81373_() instanceof ServerPlayer player) {
            source.m_288197_(() -> Component.m_237113_(
                    "Shenron: " + cooldownStatus(player, WishCooldowns.Dragon.SHENRON)
                            + "; Porunga: " + cooldownStatus(player, WishCooldowns.Dragon.PORUNGA)
                            + "; Super Shenron: " + cooldownStatus(player, WishCooldowns.Dragon.SUPER_SHENRON) + "."
            ), false);
        }
        return 1;
    }

    /**
     * A remaining time of zero or less counts as ready. The formatting is only used for a positive
     * number of ticks.
     */
    private static String cooldownStatus(ServerPlayer player, WishCooldowns.Dragon dragon) {
        long remaining = WishCooldowns.remaining(player, dragon);
        return remaining <= 0L ? "ready" : WishCooldowns.format(remaining) + " remaining";
    }

    /**
     * A null dragon means every dragon. The shared Super Dragon Ball respawn timer is reset only
     * for null or SUPER_SHENRON, and per-player cooldowns are cleared for all online players only.
     * Offline players keep theirs. The feedback passes true, unlike the read-only replies, so it
     * can be broadcast as an administrative action.
     */
    private static int forceDragonBallRespawn(CommandSourceStack source,
                                              WishCooldowns.Dragon dragon) {
        if (dragon == null || dragon == WishCooldowns.Dragon.SUPER_SHENRON) {
            DeepSpaceSavedData.get(source.m_81377_().m_129783_()).forceSuperDragonBallsReady();
        }
        for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
            if (dragon == null) WishCooldowns.clearAll(player);
            else WishCooldowns.clear(player, dragon);
        }
        String target = dragon == null ? "Shenron, Porunga, and Super Shenron" : dragon.displayName();
        source.m_288197_(() -> Component.m_237113_(target + " Dragon Balls are ready again."), true);
        return 1;
    }

    /**
     * The saved flag stores the opposite of enabled. Turning cooldowns off also clears every
     * online player's cooldowns, so they can wish at once. Turning them back on clears nothing and
     * restores nothing.
     */
    private static int setDragonBallCooldowns(CommandSourceStack source, boolean enabled) {
        DeepSpaceSavedData data = DeepSpaceSavedData.get(source.m_81377_().m_129783_());
        data.setDragonBallCooldownsDisabled(!enabled);
        if (!enabled) {
            for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
                WishCooldowns.clearAll(player);
            }
        }
        source.m_288197_(() -> Component.m_237113_(
                "All Dragon Ball cooldowns are now "
                        + (enabled ? "enabled." : "disabled; every Dragon Ball set is ready.")), true);
        return 1;
    }

    /**
     * Fails with a hint when a fusion is already active or the fusion cooldown has not run out.
     */
    private static int fusionFiveWay(ServerPlayer player) {
        if (!FusionLifecycleService.beginDefaultTestFiveWay(player)) {
            player.m_213846_(Component.m_237113_(
                    "Five-way test fusion could not start. Split the current fusion or clear its cooldown first."));
            return 0;
        }
        player.m_213846_(Component.m_237113_(
                "Default Ultra five-way test committed: light-blue/lime hair, white headband and reference palette."));
        return 1;
    }

    /**
     * Only a visual presentation starts. The message says gear, cooldown and Fusion state stay
     * unchanged, and 0 is returned when a test is already running.
     */
    private static int fusionPresentation(ServerPlayer player, FusionMethod method) {
        if (!FusionExpertService.startPresentationTest(player, method)) {
            player.m_213846_(Component.m_237113_(
                    "Fusion presentation test is already running or its Future Trunks snapshot is unavailable."));
            return 0;
        }
        player.m_213846_(Component.m_237113_(
                "Presentation-only " + (method == FusionMethod.POTARA ? "Potara" : "Fusion Dance")
                        + " test started with staged Future Trunks. No gear, cooldown, or Fusion state will change."));
        return 1;
    }

    /**
     * The detail fields are built only for an active fusion. The result text is added only when
     * the error string is not empty. The return value of 1 or 0 tells whether a fusion is active,
     * so the command can be used as a condition.
     */
    private static int fusionStatus(CommandSourceStack source, ServerPlayer player) {
        FusionLifecycleService.StatusView status = FusionLifecycleService.status(player);
        source.m_288197_(() -> Component.m_237113_(
                player.m_36316_().getName() + " Fusion: "
                        + (status.active()
                        ? status.method() + "/" + status.state()
                        + ", partners=" + status.partners()
                        + ", remaining=" + status.remainingTicks()
                        + "t, cooldown=" + status.cooldownTicks()
                        + "t, permanent=" + status.permanent()
                        + ", safe=" + status.safeUnfuse()
                        + (status.error().isEmpty() ? "" : ", result=" + status.error())
                        : "inactive")), false);
        return status.active() ? 1 : 0;
    }

    /**
     * The method word is passed to FusionMethod.parse without a check here. The validation message
     * is always shown, and the command result reflects result.ok().
     */
    private static int fusionValidate(CommandSourceStack source, ServerPlayer first,
                                      ServerPlayer second, String methodValue) {
        FusionMethod method = FusionMethod.parse(methodValue);
        FusionLifecycleService.Validation result =
                FusionLifecycleService.diagnosticValidate(first, second, method);
        source.m_288197_(() -> Component.m_237113_(result.message()), false);
        return result.ok() ? 1 : 0;
    }

    private static int fusionCooldownReset(ServerPlayer player) {
        FusionLifecycleService.resetCooldown(player);
        player.m_213846_(Component.m_237113_("Fusion cooldown reset reversibly for QA."));
        return 1;
    }

    /**
     * Seconds become game ticks at 20 per second. For example, 30 becomes 600 ticks. The 20L makes
     * the product a long, matching the service's parameter. The argument limit of 3600 seconds
     * gives at most 72000 ticks.
     */
    private static int fusionTimedSplit(ServerPlayer player, int seconds) {
        boolean scheduled = FusionLifecycleService.setTimedSplit(player, seconds * 20L);
        player.m_213846_(Component.m_237113_(scheduled
                ? "Fusion timer set to " + seconds + " second(s)."
                : "Timed split unavailable: no temporary active Fusion."));
        return scheduled ? 1 : 0;
    }

    /**
     * Reports only failure. A successful split sends no message from here.
     */
    private static int fusionForceSplit(ServerPlayer player) {
        boolean split = FusionLifecycleService.forceSplit(player, true);
        if (!split) player.m_213846_(Component.m_237113_("Force split found no active Fusion."));
        return split ? 1 : 0;
    }
    private static int fusionRecipe(CommandSourceStack source, String master) {
        return describeRecipe(source, MasterFusionRecipes.forMaster(master));
    }

    /**
     * An unknown fighter id is caught here with a message and result 0, before any recipe lookup.
     */
    private static int fusionFighterRecipe(CommandSourceStack source, String fighterId) {
        SparringRoster.Fighter fighter = SparringRoster.get(fighterId);
        if (fighter == null) {
            source.m_81352_(Component.m_237113_(
                    "Unknown server fighter id: " + fighterId));
            return 0;
        }
        return describeRecipe(source, MasterFusionRecipes.forFighter(fighter));
    }

    /**
     * ResourceLocation.parse throws on text that is not a valid resource id, such as one with
     * uppercase letters. That exception is turned into an error reply with result 0 instead of
     * failing the command. Text without a namespace, such as "zombie", is read in the default
     * minecraft namespace.
     */
    private static int fusionMobRecipe(CommandSourceStack source, String entityType) {
        ResourceLocation id;
        try {
            id = ResourceLocation.parse(entityType);
        } catch (RuntimeException ignored) {
            source.m_81352_(Component.m_237113_("Invalid entity type id: " + entityType));
            return 0;
        }
        return describeRecipe(source, MasterFusionRecipes.forMob(id));
    }

    /**
     * Each tint is printed as six uppercase hex digits with leading zeros. For example, a primary
     * tint of 0x00FF00 prints as "00FF00". Locale.ROOT keeps the output the same on any server
     * locale.
     */
    private static int describeRecipe(CommandSourceStack source, MasterFusionRecipes.Recipe recipe) {
        source.m_288197_(() -> Component.m_237113_(
                "Fusion recipe " + recipe.recipeId()
                        + ": master=" + recipe.masterId()
                        + ", race=" + recipe.partnerRace()
                        + ", gender=" + recipe.partnerGender()
                        + ", hair=" + recipe.hairPreset()
                        + ", forms=" + recipe.maxFusionForm()
                        + ", move=" + recipe.move()
                        + ", effect=" + recipe.effect()
                        + ", clothes=#" + String.format(Locale.ROOT, "%06X/#%06X",
                        recipe.primaryTint(), recipe.secondaryTint())
                        + ", hair=#" + String.format(Locale.ROOT, "%06X",
                        recipe.hairTint())
                        + ", eyes=#" + String.format(Locale.ROOT, "%06X",
                        recipe.eyeTint())), false);
        return 1;
    }

    /**
     * Two tiers are resolved on their own: one from the combined battle power and one from the
     * current form. The effective tier is the higher one. For example, powerTier 1 and formTier 2
     * give effectiveTier 2, and the command returns 3. The + 1 keeps the result at 1 or more even
     * for tier 0. Cooldowns are shown as ticks remaining, clamped to zero by remaining().
     */
    private static int status(CommandSourceStack source, ServerPlayer player) {
        double power = FlowClashPowerPolicy.resolve(player);
        int powerTier = FlowClashPowerPolicy.tierFromCombinedPower(power);
        int formTier = FlowClashTierPolicy.resolve(player);
        int effectiveTier = Math.max(powerTier, formTier);
        V090Data data = V090Data.getOrMigrate(player);
        long now = player.m_9236_().m_46467_();
        String message = player.m_36316_().getName()
                + ": BP=" + String.format(Locale.ROOT, "%.0f", power)
                + ", powerTier=" + powerTier
                + ", formTier=" + formTier
                + ", effectiveTier=" + effectiveTier
                + ", FlowCD=" + remaining(CloseRangeCombatService.cooldownEnds(player), now)
                + ", DashCD=" + remaining(FlyClashService.cooldownEnds(player), now)
                + ", GrabCD=" + remaining(GrabService.cooldownEnds(player), now)
                + ", eyeOverlay=" + data.eyeOverlayEnabled + "@" + data.eyeOverlayPixelOffset + "px";
        source.m_288197_(() -> Component.m_237113_(message), false);
        return effectiveTier + 1;
    }

    /**
     * Health is set to the player's maximum, and food and saturation are both set to 20. Ki,
     * stamina and poise are raised to their maximums only when the stats capability exists. The
     * resource sync packet is sent only in that case, so the client shows the new values. The chat
     * message is sent even when the capability is missing.
     */
    private static int refill(ServerPlayer player) {
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(20F);
        player.m_20095_();
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(statsObject -> {
            StatsData stats = (StatsData) statsObject;
            stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
            stats.getResources().setCurrentStamina(stats.getMaxStamina());
            stats.getResources().setCurrentPoise(stats.getMaxPoise());
            NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        });
        player.m_213846_(Component.m_237113_("Health, food, ki, stamina and poise refilled."));
        return 1;
    }

    /**
     * Each combat service resets its own cooldown. The senzu deadline in the player's data is set
     * to 0, then saved and synced, so both the server copy and the client copy change. The item
     * cooldown on the Senzu Bean is removed as well, so the bean can be eaten again at once.
     */
    private static int clearCooldowns(ServerPlayer player) {
        CloseRangeCombatService.clearCooldownForTesting(player);
        FlyClashService.clearCooldownForTesting(player);
        GrabService.clearForTesting(player);
        V090Data data = V090Data.getOrMigrate(player);
        data.senzuCooldownEnd = 0L;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_36335_().m_41527_(MainItems.SENZU_BEAN.get());
        player.m_213846_(Component.m_237113_("Flow State, Super Dash, Grab and Senzu cooldowns cleared."));
        return 1;
    }

    /**
     * Each skill is first registered with a default level, then set to that level, so the level
     * holds even when the skill was registered before. Stats and the combat-ability status are
     * both synced to the client. Without the stats capability nothing changes and the command
     * returns 0.
     */
    private static int unlockCombat(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(statsObject -> {
            StatsData stats = (StatsData) statsObject;
            stats.getSkills().registerDefaultSkill("flowstate", 1);
            stats.getSkills().setSkillLevel("flowstate", 1);
            stats.getSkills().registerDefaultSkill("superdash", 2);
            stats.getSkills().setSkillLevel("superdash", 2);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            DeepSpaceNetwork.syncCombatAbilityStatus(player);
            player.m_213846_(Component.m_237113_("Flow State 1 and Super Dash 2 unlocked for testing."));
            return 1;
        }).orElse(0);
    }

    /**
     * A negative tier, the "auto" sentinel -1, removes the NoeaFlowClashTier key, which returns
     * the tier to automatic detection. Any value from 0 to 3 is stored as the forced tier.
     */
    private static int setFlowTier(ServerPlayer player, int tier) {
        if (tier < 0) {
            player.getPersistentData().m_128473_("NoeaFlowClashTier");
            player.m_213846_(Component.m_237113_(
                    "Flow spectacle tier restored to automatic power/form detection."));
        } else {
            player.getPersistentData().m_128405_("NoeaFlowClashTier", tier);
            player.m_213846_(Component.m_237113_("Flow spectacle tier forced to " + tier + "."));
        }
        return 1;
    }

    /**
     * Works like setFlowTier: -1D removes the override key. The argument's lower limit of 1 means
     * no typed value takes the removal path.
     */
    private static int setFlowPower(ServerPlayer player, double power) {
        if (power < 0D) {
            player.getPersistentData().m_128473_("NoeaFlowClashPowerOverride");
            player.m_213846_(Component.m_237113_("Flow battle-power override removed."));
        } else {
            player.getPersistentData().m_128347_("NoeaFlowClashPowerOverride", power);
            player.m_213846_(Component.m_237113_(
                    "Flow test battle power forced to "
                            + String.format(Locale.ROOT, "%.0f", power) + "."));
        }
        return 1;
    }

    /**
     * The bolts are spread evenly on a circle of radius 4 blocks around the player, at the
     * player's height. The angle step is 2π divided by count. For example, count 4 places bolts at
     * angles 0, π/2, π and 3π/2, which are 4 blocks east, south, west and north. Each bolt is
     * marked visual-only before it is spawned. A bolt that cannot be created is skipped, and the
     * result counts only the bolts the level accepted.
     */
    private static int lightning(ServerPlayer player, int count) {
        Vec3 center = player.m_20182_();
        int spawned = 0;
        for (int index = 0; index < count; index++) {
            double angle = index * Math.PI * 2D / count;
            LightningBolt bolt = EntityType.f_20465_.m_20615_(player.m_284548_());
            if (bolt == null) continue;
            bolt.m_20874_(true);
            bolt.m_6027_(center.f_82479_ + Math.cos(angle) * 4D, center.f_82480_, center.f_82481_ + Math.sin(angle) * 4D);
            if (player.m_284548_().m_7967_(bolt)) spawned++;
        }
        // The count is copied into a final local so the lambda-free message and the return value
        // use the same number.
        int result = spawned;
        player.m_213846_(Component.m_237113_(result + " visual-only lightning bolt(s) summoned."));
        return result;
    }

    /**
     * Velocity is the look direction scaled by strength, plus an upward push of 0.25 + 0.08 ×
     * strength. For example, strength 2 while looking level gives 2 horizontally and 0.41 upward.
     * The new velocity replaces the old one rather than adding to it.
     */
    private static int launch(ServerPlayer player, double strength) {
        Vec3 direction = player.m_20154_();
        player.m_20256_(direction.m_82490_(strength).m_82520_(0D, 0.25D + strength * 0.08D, 0D));
        // Flags the player so the changed motion is sent to the client. Without it, the
        // server-side velocity change would not move the player's own view.
        player.f_19864_ = true;
        player.m_213846_(Component.m_237113_("Wheee! Launch strength " + strength + "."));
        return 1;
    }

    /**
     * Turns an absolute deadline tick into ticks left, never below zero. For example, deadline 200
     * at time 160 gives 40, and deadline 100 at time 160 gives 0.
     */
    private static long remaining(long deadline, long now) {
        return Math.max(0L, deadline - now);
    }
}
