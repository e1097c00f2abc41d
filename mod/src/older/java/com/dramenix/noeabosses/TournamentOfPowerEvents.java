/*
 * Forge event handlers and helpers that move players into and out of the Tournament of Power
 * dimension and keep its hosts in place. travel and travelParty record where a player came from,
 * then either teleport straight to the lobby or queue the player in PENDING_TRAVEL until
 * TournamentOfPowerArenaBuilder finishes. The build callback marks TournamentOfPowerSavedData as
 * built and drains that queue. The server tick drives the builder, starts a deferred stage repair
 * when nothing else is running, and every 100 ticks calls ensureHosts to keep two Zenos and one
 * Grand Priest seated. Highest-priority handlers make tagged hosts unharmable and route Zeno
 * clicks to the destroyer audience or the tournament screen.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.PartyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "noeabosses",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class TournamentOfPowerEvents {

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("noeabosses", "tournament_of_power")
    );
    /**
     * Entity tags are how every handler here recognises the hosts, so spawned hosts must receive
     * them.
     */
    public static final String ZENO_TAG = "noeabosses.top_zeno";
    public static final String GRAND_PRIEST_TAG = "noeabosses.top_grand_priest";

    /**
     * Keys in the player's Forge persistent data, written by storeReturn and removed by
     * clearReturn.
     */
    private static final String RETURN_DIMENSION = "NoeaTopReturnDimension";
    private static final String RETURN_X = "NoeaTopReturnX";
    private static final String RETURN_Y = "NoeaTopReturnY";
    private static final String RETURN_Z = "NoeaTopReturnZ";
    private static final String RETURN_YAW = "NoeaTopReturnYaw";
    private static final String RETURN_PITCH = "NoeaTopReturnPitch";
    /**
     * Per-player strike count and the game time of the last strike, used by attackZeno.
     */
    private static final String ZENO_STRIKES = "NoeaTopZenoStrikes";
    private static final String ZENO_LAST_STRIKE = "NoeaTopZenoLastStrike";
    /**
     * Players waiting for the arena build; a set, so repeated requests queue a player once. It is
     * emptied only by the build callback.
     */
    private static final java.util.Set<java.util.UUID> PENDING_TRAVEL = new java.util.HashSet<>();

    private TournamentOfPowerEvents() {
    }

    /**
     * Stores the return point before branching, so queued players have it recorded too. If no
     * build is running, it schedules one whose callback releases everyone queued so far.
     */
    public static void travel(ServerPlayer player) {
        ServerLevel arena = player.m_20194_().m_129880_(DIMENSION);
        if (arena == null) {
            player.m_213846_(net.minecraft.network.chat.Component
                    .m_237113_("The Tournament of Power dimension is unavailable in this world.")
                    .m_130940_(net.minecraft.ChatFormatting.RED));
            return;
        }
        storeReturn(player);
        TournamentOfPowerSavedData data = TournamentOfPowerSavedData.get(arena);
        if (data.isBuilt()) {
            teleportToLobby(player, arena);
            ensureHosts(arena);
            return;
        }

        // Never move a player through a partly-built room; generation can take
        // more than one server tick, so players wait until the build completes.
        PENDING_TRAVEL.add(player.m_20148_());
        player.m_213846_(net.minecraft.network.chat.Component
                .m_237113_("The Grand Priest is assembling the Tournament of Power arena...")
                .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        if (!TournamentOfPowerArenaBuilder.isBuilding()) {
            TournamentOfPowerArenaBuilder.schedule(arena, ignored -> {
                TournamentOfPowerSavedData.get(arena).markBuilt();
                // The queue is copied and cleared before teleporting; players who logged out
                // meanwhile are dropped, not kept.
                java.util.List<java.util.UUID> ready = new java.util.ArrayList<>(PENDING_TRAVEL);
                PENDING_TRAVEL.clear();
                for (java.util.UUID id : ready) {
                    ServerPlayer pending = arena.m_7654_().m_6846_().m_11259_(id);
                    if (pending != null) {
                        teleportToLobby(pending, arena);
                    }
                }
                ensureHosts(arena);
            });
        }
    }

    /**
     * Players outside a party travel alone, and only the leader may move a party. The leader is
     * put first if the member list lacks them. Duplicates are removed so nobody travels twice.
     */
    public static void travelParty(ServerPlayer leader) {
        if (leader == null) {
            return;
        }
        if (!PartyManager.isInParty(leader)) {
            travel(leader);
            return;
        }
        if (!PartyManager.isPartyLeader(leader)) {
            leader.m_213846_(net.minecraft.network.chat.Component
                    .m_237113_("Only the party leader can bring the party to the Tournament of Power.")
                    .m_130940_(net.minecraft.ChatFormatting.RED));
            return;
        }

        java.util.List<ServerPlayer> members = new java.util.ArrayList<>(PartyManager.getAllPartyMembers(leader));
        if (!members.contains(leader)) {
            members.add(0, leader);
        }
        int travelled = 0;
        for (ServerPlayer member : members.stream().distinct().toList()) {
            // Members must be alive, not spectating, in the leader's level and within 32 blocks,
            // compared as squared distance against 1024, so exactly 32 blocks still qualifies.
            if (member.m_6084_()
                    && !member.m_5833_()
                    && member.m_9236_() == leader.m_9236_()
                    && !(member.m_20280_(leader) > 32.0 * 32.0)) {
                travel(member);
                travelled++;
            } else if (member != leader) {
                member.m_213846_(net.minecraft.network.chat.Component
                        .m_237113_("Stay alive and within 32 blocks of your party leader to join the Tournament of Power.")
                        .m_130940_(net.minecraft.ChatFormatting.RED));
            }
        }
        // Reported only above one, since a leader travelling alone already gets travel's own
        // messages.
        if (travelled > 1) {
            leader.m_213846_(net.minecraft.network.chat.Component
                    .m_237113_("Whis transported " + travelled + " party members to the Zenos.")
                    .m_130940_(net.minecraft.ChatFormatting.AQUA));
        }
    }

    /**
     * Refused while the player is in an active tournament. Otherwise the player lands on the block
     * centre of the overworld shared spawn with its spawn angle, with velocity and fall distance
     * zeroed so no momentum or fall damage carries over.
     */
    public static void returnToEarth(ServerPlayer player) {
        if (TournamentOfPowerMatchService.isActive(player)) {
            player.m_213846_(net.minecraft.network.chat.Component
                    .m_237113_("Finish or lose the Tournament of Power before leaving.")
                    .m_130940_(net.minecraft.ChatFormatting.RED));
            return;
        }
        CompoundTag tag = player.getPersistentData();
        ServerLevel destination = player.m_20194_().m_129783_();
        BlockPos spawn = destination.m_220360_();
        player.m_8999_(destination, spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D,
                destination.m_220361_(), 0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        clearReturn(tag);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ServerLevel arena = event.getServer().m_129880_(DIMENSION);
        if (arena == null) {
            return;
        }
        TournamentOfPowerArenaBuilder.tick(arena);

        TournamentOfPowerSavedData data = TournamentOfPowerSavedData.get(arena);
        // A repair waits until no build is running and no tournament is active. The flag is
        // cleared only in the completion callback, so an interrupted repair is retried.
        if (data.isStageRepairPending()
                && !TournamentOfPowerArenaBuilder.isBuilding()
                && !TournamentOfPowerMatchService.hasActiveTournament()) {
            TournamentOfPowerArenaBuilder.scheduleStageRepair(arena, ignored -> {
                data.setStageRepairPending(false);
                net.minecraft.network.chat.Component restored = net.minecraft.network.chat.Component
                        .m_237113_("The Tournament of Power arena has been fully restored.")
                        .m_130944_(net.minecraft.ChatFormatting.AQUA, net.minecraft.ChatFormatting.BOLD);
                for (ServerPlayer player : arena.m_6907_()) {
                    player.m_213846_(restored);
                }
            });
        }

        // Every 100 ticks, re-seat the hosts while the lobby chunk is loaded.
        if (data.isBuilt()
                && arena.m_46467_() % 100L == 0L
                && arena.m_143340_(TournamentOfPowerArenaBuilder.LOBBY_FLOOR)) {
            ensureHosts(arena);
        }
    }

    /**
     * Grand Priest clicks only reset its master name and let the event continue. Zeno clicks are
     * cancelled: a pending destroyer audience takes precedence, then unlocked players get the
     * tournament screen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget() instanceof com.dragonminez.common.init.entities.MastersEntity master
                && master.m_19880_().contains(GRAND_PRIEST_TAG)) {
            ((com.dramenix.noeabosses.mixin.MastersEntityAccessor) master)
                    .noeabosses$setMasterName("grand_priest");
            return;
        }
        if (!event.getTarget().m_19880_().contains(ZENO_TAG)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        if (event.getEntity() instanceof ServerPlayer player
                && DestroyerRoleService.completeZenoAudienceAndAppoint(player)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && TournamentOfPowerUnlock.isUnlocked(player)) {
            OpenTournamentOfPowerPacket.prepareServerAdvertisement(player);
            // The advertisement is cleared in finally, so it does not outlive the open call even
            // if opening throws.
            try {
                SparringNetwork.openTournamentOfPower(player, event.getTarget().m_19879_());
            } finally {
                OpenTournamentOfPowerPacket.clearServerAdvertisement();
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attackZeno(net.minecraftforge.event.entity.player.AttackEntityEvent event) {
        if (!event.getTarget().m_19880_().contains(ZENO_TAG)) {
            return;
        }
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        long now = player.m_284548_().m_46467_();
        // The count restarts when more than 600 ticks have passed since the last strike. Example:
        // strikes at 1000 and 1300 reach 2; the next at 2000 is 700 later, so it counts as 1
        // again.
        int strikes = now - tag.m_128454_(ZENO_LAST_STRIKE) > 600L
                ? 0
                : tag.m_128451_(ZENO_STRIKES);
        strikes++;
        tag.m_128356_(ZENO_LAST_STRIKE, now);
        tag.m_128405_(ZENO_STRIKES, strikes);
        if (strikes == 1) {
            player.m_213846_(net.minecraft.network.chat.Component
                    .m_237113_("Zeno: What was that for?")
                    .m_130940_(net.minecraft.ChatFormatting.AQUA));
        } else if (strikes == 2) {
            player.m_213846_(net.minecraft.network.chat.Component
                    .m_237113_("Zeno: Don't do that.")
                    .m_130940_(net.minecraft.ChatFormatting.RED));
        } else {
            // Both keys are removed, so the next strike starts a new count of 1.
            tag.m_128473_(ZENO_STRIKES);
            tag.m_128473_(ZENO_LAST_STRIKE);
            player.m_213846_(net.minecraft.network.chat.Component
                    .m_237113_("Zeno: That's enough.")
                    .m_130944_(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD));
            DivineImmortalityEvents.forceCosmicDeath(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectZeno(LivingDamageEvent event) {
        if (isDivineHost(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().m_21153_(event.getEntity().m_21233_());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectZenoDeath(LivingDeathEvent event) {
        if (isDivineHost(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().m_21153_(event.getEntity().m_21233_());
        }
    }

    private static void storeReturn(ServerPlayer player) {
        // Skipped inside the arena, so a second travel from the lobby does not overwrite the
        // outside return point.
        if (player.m_9236_().m_46472_() == DIMENSION) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        tag.m_128359_(RETURN_DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
        Vec3 position = player.m_20182_();
        tag.m_128347_(RETURN_X, position.f_82479_);
        tag.m_128347_(RETURN_Y, position.f_82480_);
        tag.m_128347_(RETURN_Z, position.f_82481_);
        tag.m_128350_(RETURN_YAW, player.m_146908_());
        tag.m_128350_(RETURN_PITCH, player.m_146909_());
    }

    private static void clearReturn(CompoundTag tag) {
        tag.m_128473_(RETURN_DIMENSION);
        tag.m_128473_(RETURN_X);
        tag.m_128473_(RETURN_Y);
        tag.m_128473_(RETURN_Z);
        tag.m_128473_(RETURN_YAW);
        tag.m_128473_(RETURN_PITCH);
    }

    /**
     * Places the player on the lobby floor's block centre facing yaw 180, and zeroes velocity and
     * fall distance. The lobby instructions are sent on every arrival; the map credit only once
     * per player.
     */
    private static void teleportToLobby(ServerPlayer player, ServerLevel arena) {
        BlockPos position = TournamentOfPowerArenaBuilder.LOBBY_FLOOR;
        player.m_8999_(arena, position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D,
                180.0F, 0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        CompoundTag forgeData = player.getPersistentData();
        // getCompound returns a detached empty tag when the key is missing, so it is written back
        // after setting the flag.
        CompoundTag persistent = forgeData.m_128469_(
                net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        if (!persistent.m_128471_("NoeaTopFabryFFCreditSeen")) {
            persistent.m_128379_("NoeaTopFabryFFCreditSeen", true);
            forgeData.m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, persistent);
            player.m_213846_(com.dramenix.noeabosses.MapCreatorCredits
                    .tournamentOfPower());
        }
        player.m_213846_(net.minecraft.network.chat.Component
                .m_237113_("Speak to either Zeno to assemble a 10-minute free-for-all.")
                .m_130940_(net.minecraft.ChatFormatting.AQUA));
    }

    private static boolean isDivineHost(net.minecraft.world.entity.Entity entity) {
        return entity.m_19880_().contains(ZENO_TAG)
                || entity.m_19880_().contains(GRAND_PRIEST_TAG);
    }

    /**
     * Does nothing unless the lobby chunk is loaded. It searches 40 blocks around the lobby floor
     * for live Zeno-tagged entities, discards any beyond two and spawns up to two, before
     * reseating and handling the Grand Priest.
     */
    private static void ensureHosts(ServerLevel level) {
        if (!level.m_143340_(TournamentOfPowerArenaBuilder.LOBBY_FLOOR)) {
            return;
        }
        net.minecraft.world.phys.AABB search = new net.minecraft.world.phys.AABB(
                TournamentOfPowerArenaBuilder.LOBBY_FLOOR).m_82400_(40.0D);
        java.util.List<com.dramenix.noeabosses.entity.SparringMasterEntity> existing =
                level.m_6443_(com.dramenix.noeabosses.entity.SparringMasterEntity.class, search,
                        entity -> entity.m_6084_() && entity.m_19880_().contains(ZENO_TAG));
        while (existing.size() > 2) {
            existing.remove(existing.size() - 1).m_146870_();
        }
        while (existing.size() < 2) {
            // With none present the first spawn goes to the left seat; otherwise the new one takes
            // the right seat.
            boolean left = existing.isEmpty();
            var spawned = spawnZeno(level,
                    left ? TournamentOfPowerArenaBuilder.ZENO_LEFT
                            : TournamentOfPowerArenaBuilder.ZENO_RIGHT,
                    left ? "Zeno" : "Future Zeno");
            if (spawned == null) {
                // Stops on a failed spawn so the loop cannot retry forever; fewer than two Zenos
                // can remain until the next call.
                break;
            }
            existing.add(spawned);
        }
        // Seats follow x order: the Zeno with the smaller x is reseated at ZENO_LEFT as Zeno, the
        // other at ZENO_RIGHT.
        existing.sort(java.util.Comparator.comparingDouble(net.minecraft.world.entity.Entity::m_20185_));
        if (!existing.isEmpty()) {
            seatZeno(existing.get(0), TournamentOfPowerArenaBuilder.ZENO_LEFT, "Zeno");
        }
        if (existing.size() > 1) {
            seatZeno(existing.get(1), TournamentOfPowerArenaBuilder.ZENO_RIGHT, "Future Zeno");
        }
        ensureGrandPriest(level, search);
    }

    /**
     * Keeps at most one Grand Priest within the same search box. Tagged masters of any other
     * entity type are discarded. A missing priest is created, and the seat, name, flags and tag
     * are reapplied on each call.
     */
    private static void ensureGrandPriest(ServerLevel level, net.minecraft.world.phys.AABB search) {
        java.util.List<com.dragonminez.common.init.entities.MastersEntity> existing =
                level.m_6443_(com.dragonminez.common.init.entities.MastersEntity.class, search,
                        entity -> entity.m_6084_() && entity.m_19880_().contains(GRAND_PRIEST_TAG));
        existing.removeIf(entity -> {
            if (entity.m_6095_() == NoeaEntities.GRAND_PRIEST.get()) {
                return false;
            }
            entity.m_146870_();
            return true;
        });
        while (existing.size() > 1) {
            existing.remove(existing.size() - 1).m_146870_();
        }
        com.dragonminez.common.init.entities.MastersEntity priest;
        if (existing.isEmpty()) {
            priest = NoeaEntities.GRAND_PRIEST.get().m_20615_(level);
            if (priest == null) {
                return;
            }
        } else {
            priest = existing.get(0);
        }

        BlockPos position = TournamentOfPowerArenaBuilder.GRAND_PRIEST;
        ((com.dramenix.noeabosses.mixin.MastersEntityAccessor) priest)
                .noeabosses$setMasterName("grand_priest");
        double x = position.m_123341_() + 0.5D;
        double y = position.m_123342_() + 0.0625D;
        double z = position.m_123343_() + 0.5D;
        // Moved only when more than half a block from its seat (squared distance 0.25).
        if (priest.m_20275_(x, y, z) > 0.25D) {
            priest.m_7678_(x, y, z, 180.0F, 0.0F);
        }
        priest.m_6593_(net.minecraft.network.chat.Component
                .m_237113_("Grand Priest")
                .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        // The same flags as seatZeno, except m_21557_ gets false here.
        priest.m_20340_(true);
        priest.m_21557_(false);
        priest.m_20331_(true);
        priest.m_21530_();
        priest.m_20049_(GRAND_PRIEST_TAG);
        // Only a newly created priest is added to the level, since existing still reflects the
        // search result; it is discarded if adding fails.
        if (existing.isEmpty() && !level.m_7967_(priest)) {
            priest.m_146870_();
        }
    }

    /**
     * Configures the Zeno before adding it to the level, and returns null when creation or adding
     * fails.
     */
    private static com.dramenix.noeabosses.entity.SparringMasterEntity spawnZeno(
            ServerLevel level, BlockPos position, String name
    ) {
        com.dramenix.noeabosses.entity.SparringMasterEntity zeno = NoeaEntities.SPARRING_MASTER.get().m_20615_(level);
        if (zeno == null) {
            return null;
        }
        seatZeno(zeno, position, name);
        if (!level.m_7967_(zeno)) {
            zeno.m_146870_();
            return null;
        }
        return zeno;
    }

    /**
     * Runs on both new and existing Zenos, so every setting is applied outright rather than
     * toggled. The entity stands a sixteenth of a block above the seat block's centre, facing yaw
     * 0.
     */
    private static void seatZeno(
            com.dramenix.noeabosses.entity.SparringMasterEntity zeno, BlockPos position, String name
    ) {
        zeno.setStyle("top_zeno");
        zeno.m_7678_(position.m_123341_() + 0.5D, position.m_123342_() + 0.0625D, position.m_123343_() + 0.5D, 0.0F, 0.0F);
        zeno.m_6593_(net.minecraft.network.chat.Component
                .m_237113_(name)
                .m_130940_(net.minecraft.ChatFormatting.AQUA));
        zeno.m_20340_(true);
        zeno.m_20331_(true);
        zeno.m_21557_(true);
        zeno.m_21530_();
        zeno.m_20049_(ZENO_TAG);
    }
}
