/*
 * Registers the /noeaspace command tree on the Forge event bus and runs each subcommand. travel
 * and return move the player between the space level and the planet surface or Namek levels.
 * summon_shenron places one owned Super Shenron ahead of the player while in space. spawn_planet
 * and spawn_moon place a configured test body along the player's look direction. Each handler
 * returns 1 on success and 0 on refusal, and Brigadier reports that as the command result.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dramenix.noeabosses.entity.SuperShenronEntity;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DeepSpaceCommands {
  private DeepSpaceCommands() {
  }

  @SubscribeEvent
  public static void register(RegisterCommandsEvent event) {
    // The requires predicate sits on the root literal, so it gates every subcommand. The tier
    // argument accepts only 1 to 8 and palette only 0 to 5, so Brigadier rejects other numbers
    // before spawnBody runs. spawn_planet and spawn_moon share the same argument chain and differ
    // only in the final moon flag.
    event.getDispatcher().register(Commands.m_82127_("noeaspace")
        .requires(source -> source.m_6761_(2))
        .then(Commands.m_82127_("travel").executes(context -> travel(context.getSource().m_81375_())))
        .then(Commands.m_82127_("return").executes(context -> returnToSpace(context.getSource().m_81375_())))
        .then(Commands.m_82127_("summon_shenron")
            .executes(context -> summonShenron(context.getSource().m_81375_())))
        .then(Commands.m_82127_("spawn_planet")
            .then(Commands.m_82129_("tier", IntegerArgumentType.integer(1, 8))
                .then(Commands.m_82129_("palette", IntegerArgumentType.integer(0, 5))
                    .executes(context -> spawnBody(context.getSource().m_81375_(),
                        IntegerArgumentType.getInteger(context, "tier"),
                        IntegerArgumentType.getInteger(context, "palette"), false)))))
        .then(Commands.m_82127_("spawn_moon")
            .then(Commands.m_82129_("tier", IntegerArgumentType.integer(1, 8))
                .then(Commands.m_82129_("palette", IntegerArgumentType.integer(0, 5))
                    .executes(context -> spawnBody(context.getSource().m_81375_(),
                        IntegerArgumentType.getInteger(context, "tier"),
                        IntegerArgumentType.getInteger(context, "palette"), true))))));
  }

  public static int summonShenron(ServerPlayer player) {
    // Command form; delegates with an empty reserved token.
    return summonShenron(player, "");
  }

  public static int summonShenron(ServerPlayer player, String reservedToken) {
    // Only the deep space level qualifies. Anywhere else the player gets the space_only message
    // and nothing is spawned, because this check runs before WishCooldowns.enforce is consulted.
    if (!(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(DeepSpaceTravel.SPACE)) {
      player.m_5661_(Component.m_237115_("message.noeabosses.super_shenron.space_only"), true);
      return 0;
    }
    if (!WishCooldowns.enforce(player, WishCooldowns.Dragon.SUPER_SHENRON)) {
      return 0;
    }
    // Allows one Super Shenron per owner per level. Any existing entity whose isOwner matches this
    // player's id blocks a second summon.
    for (Entity entity : level.m_8583_()) {
      if (entity instanceof SuperShenronEntity active && active.isOwner(player.m_20148_())) {
        player.m_213846_(Component.m_237113_("Your Super Shenron is already summoned. Finish that wish first."));
        return 0;
      }
    }
    SuperShenronEntity shenron = DeepSpaceEntities.SUPER_SHENRON.get().m_20615_(level);
    if (shenron == null) {
      return 0;
    }
    // Owner and reserved token are set before the entity is added to the level, so it is never in
    // the world unconfigured.
    shenron.configureOwner(player.m_20148_());
    shenron.reserveToken(reservedToken);
    // The target point is 125 blocks along the normalized look direction from the player's
    // reference point, raised by 18. For example, a point at (0, 64, 0) looking along +X gives
    // (125, 82, 0). Subtracting half the entity height below centres the entity vertically on that
    // point, where the particles also appear.
    Vec3 center = player.m_146892_().m_82549_(player.m_20154_().m_82541_().m_82490_(125.0))
        .m_82520_(0.0, 18.0, 0.0);
    shenron.m_7678_(center.f_82479_, center.f_82480_ - shenron.m_20206_() * 0.5, center.f_82481_, 0.0F, 0.0F);
    level.m_46745_(shenron.m_20183_());
    // If the level refuses the entity, the handler returns 0 before any sound, particles or
    // message, so feedback only follows a real spawn.
    if (!level.m_7967_(shenron)) {
      return 0;
    }
    level.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.AMBIENT, 4.0F, 0.55F);
    level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, 48, 24.0, 24.0, 8.0, 0.08);
    player.m_5661_(Component.m_237115_("message.noeabosses.super_shenron.manifest"), false);
    return 1;
  }

  private static int travel(ServerPlayer player) {
    // Looks up the space level on the player's server. If none is returned, the command fails with
    // a chat message instead of moving the player.
    ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
    if (space == null) {
      player.m_213846_(Component.m_237113_("Deep Space is unavailable."));
      return 0;
    }
    // DeepSpaceNetwork.sync runs before the move with false and zero arguments, so whatever it
    // sends reaches the client ahead of the dimension change.
    DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
    // The arrival point is fixed at x 0.5, y 100, z 0.5 in the space level.
    player.m_8999_(space, 0.5, 100.0, 0.5, player.m_146908_(), 0.0F);
    player.m_213846_(Component.m_237113_("Travelled to Deep Space. Procedural objects populate every four seconds."));
    return 1;
  }

  private static int returnToSpace(ServerPlayer player) {
    // Only the planet surface and Namek levels use DeepSpaceTravel.returnToSpace. From any other
    // level, including space itself, the command behaves like travel.
    if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
        && !player.m_9236_().m_46472_().equals(DeepSpaceTravel.NAMEK)) {
      return travel(player);
    }
    DeepSpaceTravel.returnToSpace(player);
    return 1;
  }

  private static int spawnBody(ServerPlayer player, int tier, int palette, boolean moon) {
    if (!(player.m_9236_() instanceof ServerLevel level)) {
      return 0;
    }
    DeepSpacePlanetEntity planet = DeepSpaceEntities.PLANET.get().m_20615_(level);
    if (planet == null) {
      return 0;
    }
    Vec3 look = player.m_20154_().m_82541_();
    // seed mixes two level values with the high 64 bits of the player's id through mix64. id then
    // also mixes in the player's packed block position.
    long seed = DeepSpaceTravel.mix64(level.m_7328_() ^ level.m_46467_() ^ player.m_20148_().getMostSignificantBits());
    long id = DeepSpaceTravel.mix64(seed ^ player.m_20183_().m_121878_());
    // Nominal power is 1e9, multiplied by ten for each tier above 1 and cut to 8% for moons. A
    // tier 1 planet gives 1e9, a tier 3 moon 1e9 × 100 × 0.08 = 8e9, and a tier 8 planet 1e16.
    // requiredPlanetPower turns this into the integrity shown in the chat message.
    double nominalPower = 1_000_000_000.0 * Math.pow(10.0, tier - 1) * (moon ? 0.08 : 1.0);
    double power = V095GameplayTuning.requiredPlanetPower(nominalPower);
    // The last argument is the body kind: 1 for a moon, 0 for a planet.
    planet.configure(id, seed, tier, palette, power, moon ? 1 : 0);
    double distance = moon ? 70.0 : 135.0;
    // Places the body 70 blocks (moon) or 135 blocks (planet) along the look vector from the
    // player's position. The y coordinate is lowered by the visual radius, which is read after
    // configure.
    planet.m_6027_(player.m_20185_() + look.f_82479_ * distance,
        player.m_20186_() + look.f_82480_ * distance - planet.getVisualRadius(),
        player.m_20189_() + look.f_82481_ * distance);
    level.m_7967_(planet);
    player.m_213846_(Component.m_237113_("Spawned Tier " + tier + " test "
        + (moon ? "moon" : "planet") + " (palette " + palette + ", integrity "
        + DeepSpaceTravel.formatPower(power) + ")."));
    return 1;
  }
}
