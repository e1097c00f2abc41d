/*
 * Runs the Treasure Planet on the server: players earn locator keys from missions, use them to
 * reveal the planet and open its gate, and pass through triangular doorways between the surface
 * and the vault. A mission reward rolls once per player and planet, and any won key waits in
 * TreasurePlanetData until an inventory slot frees up. Using a locator stamps a reveal deadline
 * into the player's persistent data. Each server tick then expires or refreshes that signal, hands
 * over pending keys, builds the gate and embedded vault when players are near, and checks doorway
 * crossings against each player's position from the previous tick, kept in PREVIOUS. A short gate
 * cooldown, set on every transfer, stops players from bouncing straight back through.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.block.TreasureGateBlock;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class TreasurePlanetService {
    public static final ResourceKey<Level> VAULT =
            ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("noeabosses", "treasure_vault"));
    public static final BlockPos VAULT_GATE = new BlockPos(0, 63, -30);

    /**
     * The gate sits at y 85, 16 blocks along z from the planet's cell origin.
     */
    public static BlockPos surfaceGate() {
        return new BlockPos(DeepSpaceTravel.cellX(TreasurePlanetData.ID), 85,
                DeepSpaceTravel.cellZ(TreasurePlanetData.ID) + 16);
    }

    /**
     * Calls locate before reading the entry, so the orbit is fixed by the first caller. locate can
     * throw if no clear orbit exists.
     */
    public static DeepSpaceLandmarksPacket.Entry body(ServerLevel space) {
        var data = TreasurePlanetData.get(space);
        data.locate(space);
        return data.body();
    }

    /**
     * False when the config switch is off or when the planet has been destroyed in deep-space
     * data.
     */
    public static boolean available(ServerLevel level) {
        return V1Config.value(V1Config.TREASURE_PLANET)
                && !DeepSpaceSavedData.get(level).isPlanetDestroyed(TreasurePlanetData.ID);
    }

    /**
     * A key is valid only if it is a treasure locator whose TreasureWorld UUID equals this world's
     * keyWorld, so locators from other worlds or from a reset record are rejected.
     */
    public static boolean validKey(ItemStack stack, TreasurePlanetData data) {
        return stack.m_150930_(DeepSpaceItems.TREASURE_LOCATOR.get()) && stack.m_41782_()
                && stack.m_41783_().m_128403_("TreasureWorld")
                && stack.m_41783_().m_128342_("TreasureWorld").equals(data.keyWorld);
    }

    /**
     * Scans the main inventory stacks first and then the offhand stack.
     */
    public static boolean hasKey(ServerPlayer player) {
        var data = TreasurePlanetData.get(player.m_284548_());
        for (var stack : player.m_150109_().f_35974_) {
            if (validKey(stack, data)) {
                return true;
            }
        }
        return validKey(player.m_21206_(), data);
    }

    /**
     * Passes the stored reveal deadline and the current overworld game time to
     * TreasureLocatorSignal.remaining. A missing key reads as 0.
     */
    public static int revealRemaining(ServerPlayer player) {
        return TreasureLocatorSignal.remaining(player.getPersistentData().m_128454_("NoeaTreasureRevealUntil"),
                player.f_8924_.m_129783_().m_46467_());
    }

    public static boolean revealed(ServerPlayer player) {
        return revealRemaining(player) > 0;
    }

    private static void signal(ServerPlayer player, boolean pulse) {
        DeepSpaceNetwork.locatorSignal(player,
                new TreasureLocatorSignalPacket(player.m_20148_(), revealRemaining(player), pulse));
    }

    public static ItemStack key(TreasurePlanetData data) {
        var stack = new ItemStack(DeepSpaceItems.TREASURE_LOCATOR.get());
        stack.m_41784_().m_128362_("TreasureWorld", data.keyWorld);
        return stack;
    }

    // Deterministic per world, planet and player; chance is out of 10000
    public static boolean rewardRoll(long worldSeed, long planetId, UUID playerId, int chanceBasisPoints) {
        long rolled = DeepSpaceTravel.mix64(worldSeed ^ planetId ^ playerId.getMostSignificantBits()
                ^ playerId.getLeastSignificantBits());
        return Math.floorMod(rolled, 10_000) < chanceBasisPoints;
    }

    /**
     * The set entry is added and marked dirty before the roll, so a losing player cannot roll
     * again for the same planet.
     */
    public static void missionReward(ServerPlayer player, long planetId) {
        if (!V1Config.value(V1Config.TREASURE_PLANET)) return;
        var data = TreasurePlanetData.get(player.m_284548_());
        var entry = player.m_20148_() + ":" + planetId;
        if (!data.missionRolls.add(entry)) return;
        data.m_77762_();
        if (rewardRoll(player.f_8924_.m_129783_().m_7328_(), planetId, player.m_20148_(),
                V1Config.value(V1Config.TREASURE_KEY_CHANCE))) {
            // The win is recorded as pending before delivery is tried, so a full inventory only
            // delays the key.
            data.pendingKeys.add(player.m_20148_());
            data.m_77762_();
            deliver(player, data);
        }
    }

    private static void deliver(ServerPlayer player, TreasurePlanetData data) {
        if (!data.pendingKeys.contains(player.m_20148_())) return;
        // A negative free-slot index means the inventory is full. The key stays pending, and tick
        // retries every 20 ticks.
        if (player.m_150109_().m_36062_() < 0) {
            player.m_5661_(Component.m_237113_("A Treasure Locator awaits! Free an inventory slot to receive your mission relic."), true);
            return;
        }
        // The pending entry is cleared only when the add succeeds.
        if (player.m_150109_().m_36054_(key(data))) {
            data.pendingKeys.remove(player.m_20148_());
            data.m_77762_();
            player.m_213846_(Component.m_237113_("Legendary discovery: a Treasure Locator! Use it to begin the hunt."));
        }
    }

    /**
     * Runs a chain of checks (alive and not a spectator, valid key, planet available, space level
     * present, item not on cooldown) before it starts or renews the reveal signal. It then either
     * opens the gate, when the player is near it on the planet's surface, or points the player to
     * the atlas.
     */
    public static void useLocator(ServerPlayer player, ItemStack stack) {
        if (!player.m_6084_() || player.m_5833_()) return;
        var data = TreasurePlanetData.get(player.m_284548_());
        // Creative players holding an untagged locator get it bound to this world, so it passes
        // validKey.
        if (player.m_7500_() && stack.m_150930_(DeepSpaceItems.TREASURE_LOCATOR.get()) && !stack.m_41782_()) {
            stack.m_41784_().m_128362_("TreasureWorld", data.keyWorld);
        }
        if (!validKey(stack, data)) {
            player.m_5661_(Component.m_237113_("The gate requires a Treasure Locator from this world."), true);
            return;
        }
        if (!available(player.m_284548_())) {
            player.m_5661_(Component.m_237113_("The locator cannot find its lost world."), true);
            return;
        }
        var space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) return;
        // Makes sure the orbit is located before the atlas snapshot reads it.
        body(space);
        if (player.m_36335_().m_41519_(DeepSpaceItems.TREASURE_LOCATOR.get())) return;
        // Setting a new deadline replaces the old one, so each use renews the full duration.
        player.getPersistentData().m_128356_("NoeaTreasureRevealUntil", player.f_8924_.m_129783_().m_46467_() + TreasureLocatorSignal.DURATION_TICKS);
        stack.m_41784_().m_128362_("TreasureActivatedBy", player.m_20148_());
        // A 20-tick item cooldown blocks repeat use. Checking it before the deadline is written
        // means a spammed use changes nothing.
        player.m_36335_().m_41524_(DeepSpaceItems.TREASURE_LOCATOR.get(), 20);
        signal(player, true);
        if (GalaxyNavigationService.mapDimension(player.m_9236_().m_46472_())) {
            GalaxyNavigationService.snapshot(player, GalaxyCatalog.survey(player, GalaxyNavigationService.origin(player)));
        }
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                && player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId") == TreasurePlanetData.ID) {
            // 81 is 9² blocks, measured to the centre of the gate block.
            if (player.m_20238_(Vec3.m_82512_(surfaceGate())) < 81) {
                data.open = true;
                data.m_77762_();
                // The open state is applied only if the gate block exists. Otherwise ensureGate
                // places it later with data.open already true.
                if (player.m_284548_().m_8055_(surfaceGate()).m_60713_(DeepSpaceBlocks.TREASURE_GATE.get())) {
                    player.m_284548_().m_7731_(surfaceGate(),
                            DeepSpaceBlocks.TREASURE_GATE.get().m_49966_().m_61124_(TreasureGateBlock.OPEN, true), 3);
                }
                player.m_213846_(Component.m_237113_("The key awakens the vault. Step through the triangular doorway."));
            } else player.m_5661_(Component.m_237113_("The locator points to the triangular gate near the landing clearing."), true);
        } else player.m_213846_(Component.m_237113_("Treasure Planet revealed in your Galaxy Atlas for 5 minutes. Use the locator again to renew its signal. Fly closer if it is beyond your pod's route range."));
    }

    /**
     * Height is limited to -0.5 up to under 7.5 above the gate, and depth to 1.15 from the gate's
     * centre plane on z. The half-width shrinks with height: at dy = 4 it is 3.5 × (1 − 4/8) =
     * 1.75.
     */
    public static boolean inGate(ServerPlayer player, BlockPos gate) {
        var dy = player.m_20186_() - gate.m_123342_();
        if (dy < -0.5 || dy >= 7.5) return false;
        if (Math.abs(player.m_20189_() - (gate.m_123343_() + 0.5)) >= 1.15) return false;
        // The doorway narrows towards its apex
        var radius = 3.5 * (1 - Math.max(0, dy) / 8);
        return Math.abs(player.m_20185_() - (gate.m_123341_() + 0.5)) < radius;
    }

    /**
     * Each player's position from the previous tick, used for crossing checks. It is cleared on
     * stop and logout, and a player's entry is dropped whenever they leave the treasure surface,
     * so stale positions never count as a crossing.
     */
    private static final Map<UUID, Vec3> PREVIOUS = new HashMap<>();

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PREVIOUS.clear();
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        PREVIOUS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        var server = event.getServer();
        var data = TreasurePlanetData.get(server.m_129783_());
        var surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (!data.embeddedBuilt && surface != null) {
            var gate = surfaceGate();
            // 25 600 is 160², so the embedded vault is built step by step only while some player
            // is within 160 blocks of the surface gate.
            if (surface.m_6907_().stream().anyMatch(player -> player.m_20238_(Vec3.m_82512_(gate)) < 25_600)) {
                EmbeddedTreasureVault.advance(surface, data);
            }
        }
        for (var player : server.m_6846_().m_11314_()) {
            // A deadline that is present but no longer in the future is removed, and one fading
            // signal is sent. Later ticks skip this branch because the key is gone.
            if (player.getPersistentData().m_128441_("NoeaTreasureRevealUntil") && !revealed(player)) {
                player.getPersistentData().m_128473_("NoeaTreasureRevealUntil");
                signal(player, false);
                GalaxyNavigationService.expireTreasureSignal(player);
                player.m_5661_(Component.m_237113_("Treasure signal faded. Use the locator again to reveal the planet."), true);
            } else if (player.f_19797_ % 100 == 0 && revealed(player)) {
                signal(player, false);
            }
            if (player.f_19797_ % 20 == 0) deliver(player, data);
            // A living player in the vault dimension is sent out as soon as ready allows.
            if (player.m_9236_().m_46472_().equals(VAULT) && player.m_6084_() && ready(player)) {
                leaveVault(player);
                continue;
            }
            if (!player.m_6084_() || player.m_5833_()) continue;
            if (player.f_19797_ % 10 == 0 && player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)
                    && available(player.m_284548_())) {
                var body = body(player.m_284548_());
                // The limit is 900² = 810 000 squared blocks, so the legendary planet is spawned
                // only when a player comes within 900 blocks of it. The check runs every 10 ticks.
                if (player.m_20275_(body.x(), body.y(), body.z()) < 900L * 900) {
                    DeepSpaceEvents.ensureLegendaryPlanet(player.m_284548_(), body);
                }
            }
            if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                    || player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId") != TreasurePlanetData.ID) {
                // Dropping the stored position here means a player who arrives later starts with
                // no previous position, and crossed then rejects their first tick.
                PREVIOUS.remove(player.m_20148_());
                if (player.m_9236_().m_46472_().equals(VAULT) && ready(player)) leaveVault(player);
                continue;
            }
            ensureGate(player.m_284548_(), data);
            var previous = PREVIOUS.put(player.m_20148_(), player.m_20182_());
            // Below y 30 the player is taken to be in the embedded vault, so that doorway is
            // checked instead of the surface one.
            var embedded = player.m_20186_() < 30;
            var gate = embedded ? EmbeddedTreasureVault.gate() : surfaceGate();
            // Example: on the surface, a crossing moves the player down 134 blocks, from the gate
            // at y 85 to y -49. From the embedded gate the move is 134 blocks up. Until the
            // embedded vault is built, only a message is shown.
            if (data.open && ready(player) && crossed(previous, player.m_20182_(), gate, embedded)) {
                if (!data.embeddedBuilt) {
                    player.m_5661_(Component.m_237113_("The vault is awakening…"), true);
                    continue;
                }
                transfer(player, embedded ? 134 : -134);
            }
        }
    }

    // True when the movement between two ticks passes through the triangular doorway plane in the given direction
    public static boolean crossed(Vec3 previous, Vec3 current, BlockPos gate, boolean embeddedEntrance) {
        // Moves longer than 8 blocks (64 squared) are ignored, so teleports and transfers never
        // count.
        if (previous == null || previous.m_82557_(current) > 64) return false;
        var before = previous.f_82481_ - (gate.m_123343_() + 0.5);
        var after = current.f_82481_ - (gate.m_123343_() + 0.5);
        // The embedded doorway counts only movement towards lower z, and the surface doorway only
        // movement towards higher z. Walking back the other way does nothing.
        if (embeddedEntrance ? !(before > 0 && after <= 0) : !(before < 0 && after >= 0)) return false;
        // Finds where the segment meets the plane. Example: before = 0.3 and after = -0.2 give a
        // time of 0.3 / 0.5 = 0.6 along the step.
        var portalTime = before / (before - after);
        var crossingY = previous.f_82480_ + (current.f_82480_ - previous.f_82480_) * portalTime;
        var crossingX = previous.f_82479_ + (current.f_82479_ - previous.f_82479_) * portalTime;
        var distance = crossingY - gate.m_123342_();
        if (distance < -0.2 || distance >= 6.5) return false;
        // Uses slightly tighter bounds than inGate: a half-width of 3.3 and a height from -0.2 up
        // to under 6.5.
        return Math.abs(crossingX - (gate.m_123341_() + 0.5)) < 3.3 * (1 - Math.max(0, distance) / 8);
    }

    // Moves the player vertically between the surface and the embedded vault, keeping momentum
    private static void transfer(ServerPlayer player, int rise) {
            // Velocity is read before the move and set again afterwards, and a copy is also sent
            // to the client in the transfer packet.
            var motion = player.m_20184_();
            cooldown(player);
            player.m_8127_();
            DeepSpaceNetwork.treasureTransfer(player, new TreasureTransferPacket(rise, motion));
            // Every axis and both angles are treated as relative, so only y changes, by rise, and
            // x, z, yaw and pitch are kept.
            player.f_8906_.m_9780_(player.m_20185_(), player.m_20186_() + rise, player.m_20189_(), player.m_146908_(), player.m_146909_(), EnumSet.allOf(RelativeMovement.class));
            player.f_8906_.m_9953_();
            player.m_20256_(motion);
            player.f_19789_ = 0;
            // Storing the new position keeps the next tick from measuring a 134-block jump as
            // movement, though crossed would reject it anyway.
            PREVIOUS.put(player.m_20148_(), player.m_20182_());
    }

    /**
     * A player is ready when the game time has reached the stored cooldown and no travel, combat
     * commitment or fusion is active. An absent cooldown reads as 0 and so never blocks.
     */
    private static boolean ready(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_()
                >= player.getPersistentData().m_128454_("NoeaTreasureGateCooldown")
                && !AtmosphereTravelService.active(player)
                && !CloseRangeCombatService.isCommitted(player)
                && !MasterFusionService.isActive(player);
    }

    private static void cooldown(ServerPlayer player) {
        // The cooldown lasts 10 ticks from the current overworld time.
        player.getPersistentData().m_128356_("NoeaTreasureGateCooldown", player.f_8924_.m_129783_().m_46467_() + 10);
    }

    private static void ensureGate(ServerLevel level, TreasurePlanetData data) {
        if (data.gateBuilt) return;
        var gate = surfaceGate();
        // Gives up without loading the chunk when it is not loaded or its region is not yet built,
        // and tries again on a later tick. The shift by 4 turns a block coordinate into a chunk
        // coordinate.
        var chunk = level.m_7726_().m_7131_(gate.m_123341_() >> 4, gate.m_123343_() >> 4);
        if (chunk == null || !PlanetRegionData.get(level).built(chunk.m_7697_().m_45588_())) return;
        level.m_7731_(gate, DeepSpaceBlocks.TREASURE_GATE.get().m_49966_()
                .m_61124_(TreasureGateBlock.OPEN, data.open), 3);
        // The flag is set only after the block is placed, so the gate is placed once per world.
        data.gateBuilt = true;
        data.m_77762_();
    }

    /**
     * Has two exits. Players below y 30 on the treasure surface are moved to the embedded gate and
     * lifted 134 blocks. Players in the vault dimension go to the surface gate if the planet is
     * available, and otherwise to the overworld spawn.
     */
    public static void leaveVault(ServerPlayer player) {
        if (!player.m_6084_() || !ready(player)) return;
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                && player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId") == TreasurePlanetData.ID
                && player.m_20186_() < 30) {
            var gate = EmbeddedTreasureVault.gate();
            // The player is placed half a block along negative z, on the far side of the gate
            // centre, before rising, so a later crossing check starts from the correct side.
            player.f_8906_.m_9774_(gate.m_123341_() + 0.5, gate.m_123342_(), gate.m_123343_() - 0.5,
                    player.m_146908_(), player.m_146909_());
            transfer(player, 134);
            return;
        }
        if (!player.m_9236_().m_46472_().equals(VAULT)) return;
        var surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        cooldown(player);
        player.m_8127_();
        if (surface != null && available(surface)) {
            var gate = surfaceGate();
            surface.m_46745_(gate);
            // The player lands 5 blocks along z from the surface gate at y 85, clear of the
            // doorway plane.
            player.m_8999_(surface, gate.m_123341_() + .5, 85, gate.m_123343_() + 5.5, 0, 0);
            player.f_19789_ = 0;
            DeepSpaceEvents.syncSurfaceSky(player, TreasurePlanetData.ID);
        } else {
            var world = player.f_8924_.m_129783_();
            var spawn = world.m_220360_();
            world.m_46745_(spawn);
            // The player lands one block above the highest motion-blocking, non-leaf block at the
            // spawn column.
            player.m_8999_(world, spawn.m_123341_() + .5,
                    world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.m_123341_(), spawn.m_123343_()) + 1,
                    spawn.m_123343_() + .5, 0, 0);
        }
    }

    @SubscribeEvent
    public static void preventGateBreak(BlockEvent.BreakEvent event) {
        // Gate blocks are never broken by players, whoever breaks them.
        if (event.getState().m_60713_(DeepSpaceBlocks.TREASURE_GATE.get())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        var original = event.getOriginal().getPersistentData();
        event.getEntity().getPersistentData().m_128356_("NoeaTreasureGateCooldown", original.m_128454_("NoeaTreasureGateCooldown"));
        event.getEntity().getPersistentData().m_128356_("NoeaTreasureRevealUntil", original.m_128454_("NoeaTreasureRevealUntil"));
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) signal(p, false);
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) signal(p, false);
    }

    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) signal(p, false);
    }

    /**
     * When one player starts tracking another, the observer gets the target's current reveal
     * state, so nearby clients see it too.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target) {
            DeepSpaceNetwork.locatorSignalTo(observer,
                    new TreasureLocatorSignalPacket(target.m_20148_(), revealRemaining(target), false));
        }
    }

    private TreasurePlanetService() {}
}
