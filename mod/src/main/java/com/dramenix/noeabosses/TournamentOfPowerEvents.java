/*
 * Moves players and parties into the Tournament of Power dimension and back, keeps its Zeno and
 * Grand Priest hosts seated and unkillable, and handles interactions and attacks aimed at Zeno.
 * travel records a return point, then either teleports straight to the lobby or queues the player
 * in PENDING_TRAVEL until the arena builder's callback marks TournamentOfPowerSavedData built and
 * drains the queue. The server tick drives the builder, starts stage repairs when the saved data
 * asks for one and no match is running, and every 100 ticks calls ensureHosts, which finds,
 * deduplicates, respawns and reseats the hosts by tag and role. Per-player state, namely the
 * return point and the Zeno strike count, lives in each player's persistent NBT.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.SparringMasterEntity;
import com.dramenix.noeabosses.mixin.MastersEntityAccessor;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.quest.PartyManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Owns the Tournament of Power travel point, fixed Zeno and Grand Priest hosts,
 * return point and the Zeno strike gag.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TournamentOfPowerEvents {
    /** Dedicated Tournament of Power dimension. */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath(
                    "noeabosses",
                    "tournament_of_power"
            )
    );
    /** Interactions with entities carrying this tag open the Tournament of Power. */
    public static final String ZENO_TAG = "noeabosses.top_zeno";
    /** Canonical fixed Grand Priest in the Tournament of Power. */
    public static final String GRAND_PRIEST_TAG = "noeabosses.top_grand_priest";

    /**
     * Keys in the player's persistent NBT; storeReturn writes the six RETURN_* keys together and
     * clearReturn removes them together.
     */
    private static final String RETURN_DIMENSION = "NoeaTopReturnDimension";
    private static final String RETURN_X = "NoeaTopReturnX";
    private static final String RETURN_Y = "NoeaTopReturnY";
    private static final String RETURN_Z = "NoeaTopReturnZ";
    private static final String RETURN_YAW = "NoeaTopReturnYaw";
    private static final String RETURN_PITCH = "NoeaTopReturnPitch";
    /**
     * Strike count and game time of the last strike on Zeno, read and reset only by attackZeno.
     */
    private static final String ZENO_STRIKES = "NoeaTopZenoStrikes";
    private static final String ZENO_LAST_STRIKE = "NoeaTopZenoLastStrike";
    /** Players waiting to be teleported while the arena builds. */
    private static final Set<UUID> PENDING_TRAVEL = new HashSet<>();

    private TournamentOfPowerEvents() {}

    /** Transports the player to the arena lobby, building the arena first if needed. */
    public static void travel(ServerPlayer player) {
        // Null when the server has no level under DIMENSION, which is reported to the player
        // instead of teleporting.
        ServerLevel level = player.m_20194_().m_129880_(DIMENSION);
        if (level == null) {
            player.m_213846_(
                    Component.m_237113_(
                            "The Tournament of Power dimension is unavailable in this world."
                    ).m_130940_(ChatFormatting.RED)
            );
            return;
        }

        // Saved before any teleport, so the point is the pre-travel location even when the player
        // has to wait for the build; storeReturn ignores calls made from inside the arena
        // dimension.
        storeReturn(player);
        TournamentOfPowerSavedData data = TournamentOfPowerSavedData.get(level);
        // Arena already exists, so the player teleports at once and the hosts are reseated in case
        // any are missing.
        if (data.isBuilt()) {
            teleportToLobby(player, level);
            ensureHosts(level);
            return;
        }

        // A set, so a player who asks twice during the build is teleported only once.
        PENDING_TRAVEL.add(player.m_20148_());
        player.m_213846_(Component.m_237113_(
                "The Grand Priest is assembling the Tournament of Power arena..."
        ).m_130940_(ChatFormatting.LIGHT_PURPLE));
        // Only the first request starts a build; later requests just join PENDING_TRAVEL and are
        // served by that same callback.
        if (!TournamentOfPowerArenaBuilder.isBuilding()) {
            TournamentOfPowerArenaBuilder.schedule(level, ignored -> {
                TournamentOfPowerSavedData.get(level).markBuilt();
                // Copies and then clears, so the set is empty before anyone teleports; players who
                // logged off meanwhile resolve to null and are dropped, not re-queued.
                List<UUID> waiting = new ArrayList<>(PENDING_TRAVEL);
                PENDING_TRAVEL.clear();
                for (UUID id : waiting) {
                    ServerPlayer pending = level.m_7654_().m_6846_().m_11259_(id);
                    if (pending != null) {
                        teleportToLobby(pending, level);
                    }
                }
                ensureHosts(level);
            });
        }
    }

    /**
     * Brings every living, non-spectator, same-dimension party member within 32
     * blocks of the leader. A player without a party travels alone.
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
            leader.m_213846_(Component.m_237113_(
                            "Only the party leader can bring the party to the Tournament of Power."
                    ).m_130940_(ChatFormatting.RED));
            return;
        }
        // The leader is prepended if the member list omits them, and distinct() below drops
        // repeated entries so nobody travels twice.
        List<ServerPlayer> party = new ArrayList<>(PartyManager.getAllPartyMembers(leader));
        if (!party.contains(leader)) {
            party.add(0, leader);
        }
        int travelled = 0;
        for (ServerPlayer member : party.stream().distinct().toList()) {
            // 1024.0 is 32 squared, compared against squared distance: a member 31 blocks away
            // (961) joins, while one 33 blocks away (1089) is refused. The leader goes through the
            // same test but never receives the warning.
            if (!member.m_6084_() || member.m_5833_()
                    || member.m_9236_() != leader.m_9236_()
                    || member.m_20280_(leader) > 1024.0D) {
                if (member != leader) {
                    member.m_213846_(Component.m_237113_(
                            "Stay alive and within 32 blocks of your party leader to join the Tournament of Power."
                    ).m_130940_(ChatFormatting.RED));
                }
                continue;
            }
            travel(member);
            travelled++;
        }
        // The count includes the leader, so the message appears only when at least one other
        // member came along.
        if (travelled > 1) {
            leader.m_213846_(Component.m_237113_(
                    "Whis transported " + travelled + " party members to the Zenos."
            ).m_130940_(ChatFormatting.AQUA));
        }
    }

    /** Moves the player to the overworld spawn and clears the stored return point. */
    public static void returnToEarth(ServerPlayer player) {
        // Leaving is refused while the player is in an active match.
        if (TournamentOfPowerMatchService.isActive(player)) {
            player.m_213846_(Component.m_237113_(
                    "Finish or lose the Tournament of Power before leaving."
            ).m_130940_(ChatFormatting.RED));
            return;
        }
        CompoundTag persistent = player.getPersistentData();
        ServerLevel overworld = player.m_20194_().m_129783_();
        BlockPos spawn = overworld.m_220360_();
        // Lands on the overworld shared spawn, block-centred by +0.5 on X and Z and facing the
        // spawn angle; the stored return point is not read here, only cleared.
        player.m_8999_(overworld, spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D,
                overworld.m_220361_(), 0.0F);
        // Zeroing motion and fall distance keeps momentum or fall damage from carrying across the
        // teleport.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        clearReturn(persistent);
    }

    /**
     * Ticks the arena builder, schedules a pending stage repair when no
     * tournament is running, and periodically restores the fixed hosts.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // The server tick event fires in two phases; acting only in END runs this once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ServerLevel level = event.getServer().m_129880_(DIMENSION);
        if (level == null) {
            return;
        }
        TournamentOfPowerArenaBuilder.tick(level);
        TournamentOfPowerSavedData data = TournamentOfPowerSavedData.get(level);
        // A repair waits until no build is in progress and no tournament is running, so the stage
        // is not rebuilt under fighters; the request stays pending across ticks until then.
        if (data.isStageRepairPending()
                && !TournamentOfPowerArenaBuilder.isBuilding()
                && !TournamentOfPowerMatchService.hasActiveTournament()) {
            TournamentOfPowerArenaBuilder.scheduleStageRepair(level, ignored -> {
                // Clearing the flag also sets the protection revision to 1 in the saved data, so
                // isStageRepairPending stops reporting true.
                data.setStageRepairPending(false);
                Component message = Component.m_237113_(
                        "The Tournament of Power arena has been fully restored."
                ).m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD);
                for (ServerPlayer player : level.m_6907_()) {
                    player.m_213846_(message);
                }
            });
        }
        // Hosts are checked every 100 game ticks (5 seconds at 20 ticks per second), and only
        // while the lobby floor is loaded.
        if (data.isBuilt() && level.m_46467_() % 100L == 0L
                && level.m_143340_(TournamentOfPowerArenaBuilder.LOBBY_FLOOR)) {
            ensureHosts(level);
        }
    }

    /** Tagged Zeno interactions open the Tournament of Power screen instead of the default interaction. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Grand Priest interactions are not cancelled; the master name is reasserted and the
        // normal interaction then runs.
        if (event.getTarget() instanceof MastersEntity master
                && master.m_19880_().contains(GRAND_PRIEST_TAG)) {
            // Keeps the fixed Master identity on the tagged Grand Priest.
            ((MastersEntityAccessor) master).noeabosses$setMasterName("grand_priest");
            return;
        }
        if (!event.getTarget().m_19880_().contains(ZENO_TAG)) {
            return;
        }
        // Cancelled on both sides so the default entity interaction never runs; the result is
        // success on the client and consume on the server.
        event.setCanceled(true);
        event.setCancellationResult(
                InteractionResult.m_19078_(event.getLevel().f_46443_)
        );
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // When this returns true, the Destroyer audience consumed the click and the tournament
        // screen is not opened.
        if (DestroyerRoleService.completeZenoAudienceAndAppoint(player)) {
            return;
        }
        // Locked players get only the cancelled interaction.
        if (!TournamentOfPowerUnlock.isUnlocked(player)) {
            return;
        }
        // Advertise the Tournament for this open call on the server, then clear the hint.
        OpenTournamentOfPowerPacket.prepareServerAdvertisement(player);
        // finally clears the advertisement hint even if opening the screen throws, so it cannot
        // leak into a later open call.
        try {
            SparringNetwork.openTournamentOfPower(player, event.getTarget().m_19879_());
        } finally {
            OpenTournamentOfPowerPacket.clearServerAdvertisement();
        }
    }

    /**
     * Attacks on Zeno are cancelled. Strikes within 600 ticks of each other
     * escalate; the third forces a cosmic death on the attacker.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attackZeno(AttackEntityEvent event) {
        if (!event.getTarget().m_19880_().contains(ZENO_TAG)) {
            return;
        }
        // Cancelled before the player check, so a direct attack from any entity does nothing to
        // Zeno.
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag persistent = player.getPersistentData();
        long time = player.m_284548_().m_46467_();
        // A missing last-strike key reads as 0, so a first strike after game time 600 starts from
        // 0. Example: strikes at ticks 1000, 1300 and 1850 count 1, 2, 3 (gaps 300 and 550); a
        // second strike at 1700 instead (gap 700) restarts the count at 1.
        int strikes = time - persistent.m_128454_(ZENO_LAST_STRIKE) > 600L
                ? 0
                : persistent.m_128451_(ZENO_STRIKES);
        strikes++;
        persistent.m_128356_(ZENO_LAST_STRIKE, time);
        persistent.m_128405_(ZENO_STRIKES, strikes);
        if (strikes == 1) {
            player.m_213846_(Component.m_237113_("Zeno: What was that for?")
                    .m_130940_(ChatFormatting.AQUA));
        } else if (strikes == 2) {
            player.m_213846_(Component.m_237113_("Zeno: Don't do that.")
                    .m_130940_(ChatFormatting.RED));
        } else {
            // Both keys are removed before the forced death, so the next strike starts a fresh
            // count.
            persistent.m_128473_(ZENO_STRIKES);
            persistent.m_128473_(ZENO_LAST_STRIKE);
            player.m_213846_(Component.m_237113_("Zeno: That's enough.")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            DivineImmortalityEvents.forceCosmicDeath(player);
        }
    }

    /** Tournament hosts take no damage and are kept at full health. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectZeno(LivingDamageEvent event) {
        // Matches by tag alone in any dimension, unlike isCanonicalHost; health is also reset to
        // max so earlier losses do not linger.
        if (isDivineHost(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().m_21153_(event.getEntity().m_21233_());
        }
    }

    /**
     * If a host reaches death anyway, the death is cancelled and health refilled so the host is
     * not left at zero.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectZenoDeath(LivingDeathEvent event) {
        if (isDivineHost(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().m_21153_(event.getEntity().m_21233_());
        }
    }

    private static void storeReturn(ServerPlayer player) {
        // Skipped inside the tournament dimension, so a second travel call from the arena cannot
        // overwrite the real return point with an arena position.
        if (player.m_9236_().m_46472_() == DIMENSION) {
            return;
        }
        CompoundTag persistent = player.getPersistentData();
        persistent.m_128359_(
                RETURN_DIMENSION,
                player.m_9236_().m_46472_().m_135782_().toString()
        );
        Vec3 position = player.m_20182_();
        persistent.m_128347_(RETURN_X, position.f_82479_);
        persistent.m_128347_(RETURN_Y, position.f_82480_);
        persistent.m_128347_(RETURN_Z, position.f_82481_);
        persistent.m_128350_(RETURN_YAW, player.m_146908_());
        persistent.m_128350_(RETURN_PITCH, player.m_146909_());
    }

    private static void clearReturn(CompoundTag persistent) {
        persistent.m_128473_(RETURN_DIMENSION);
        persistent.m_128473_(RETURN_X);
        persistent.m_128473_(RETURN_Y);
        persistent.m_128473_(RETURN_Z);
        persistent.m_128473_(RETURN_YAW);
        persistent.m_128473_(RETURN_PITCH);
    }

    private static void teleportToLobby(ServerPlayer player, ServerLevel level) {
        // Block-centred arrival on the lobby floor, facing yaw 180.
        BlockPos arrival = TournamentOfPowerArenaBuilder.LOBBY_FLOOR;
        player.m_8999_(
                level,
                arrival.m_123341_() + 0.5D,
                arrival.m_123342_(),
                arrival.m_123343_() + 0.5D,
                180.0F,
                0.0F
        );
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        CompoundTag forgeData = player.getPersistentData();
        // When PlayerPersisted is absent, the returned tag is a detached empty compound, so the
        // put after setting the flag is what makes it stick; the map credits are shown once per
        // player.
        CompoundTag persistent = forgeData.m_128469_("PlayerPersisted");
        if (!persistent.m_128471_("NoeaTopFabryFFCreditSeen")) {
            persistent.m_128379_("NoeaTopFabryFFCreditSeen", true);
            forgeData.m_128365_("PlayerPersisted", persistent);
            player.m_213846_(MapCreatorCredits.tournamentOfPower());
        }
        player.m_213846_(Component.m_237113_(
                "Speak to either Zeno to assemble a 10-minute free-for-all."
        ).m_130940_(ChatFormatting.AQUA));
    }

    private static boolean isDivineHost(Entity entity) {
        return entity.m_19880_().contains(ZENO_TAG)
                || entity.m_19880_().contains(GRAND_PRIEST_TAG);
    }

    /** Whether the entity is a tagged Zeno or Grand Priest host inside the tournament dimension. */
    public static boolean isCanonicalHost(Entity entity) {
        // A ZENO_TAG on anything other than a SparringMasterEntity, or a GRAND_PRIEST_TAG on
        // another Masters type, does not count here.
        return entity.m_9236_().m_46472_() == DIMENSION
                && ((entity instanceof SparringMasterEntity
                && entity.m_19880_().contains(ZENO_TAG))
                || (entity.m_6095_() == NoeaEntities.GRAND_PRIEST.get()
                && entity.m_19880_().contains(GRAND_PRIEST_TAG)));
    }

    private static void ensureHosts(ServerLevel level) {
        ensureZeno(level, TournamentOfPowerArenaBuilder.ZENO_LEFT, "zeno_left", "Zeno");
        ensureZeno(
                level,
                TournamentOfPowerArenaBuilder.ZENO_RIGHT,
                "zeno_right",
                "Future Zeno"
        );
        BlockPos grandPriest = TournamentOfPowerArenaBuilder.GRAND_PRIEST;
        // Each Zeno seat checks its own chunk inside ensureZeno; the priest's seat is checked
        // here, before searching within 40 blocks of it.
        if (!hostChunkReady(level, grandPriest)) {
            return;
        }
        ensureGrandPriest(
                level,
                new AABB(grandPriest).m_82400_(40.0D)
        );
    }

    private static boolean hostChunkReady(ServerLevel level, BlockPos position) {
        return level.m_143340_(position)
                && level.m_143319_(ChunkPos.m_151388_(position));
    }

    private static void ensureZeno(
            ServerLevel level,
            BlockPos seat,
            String hostRole,
            String name
    ) {
        if (!hostChunkReady(level, seat)) {
            // Spawning before the chunk's entities are loaded could duplicate
            // the existing host once they load.
            return;
        }
        SparringMasterEntity host = null;
        // The owner already registered for this role is preferred, so it survives deduplication
        // even when it lies outside the search box.
        Entity claimed = CanonicalNpcLifecycleEvents.loadedOwner(level, hostRole);
        if (claimed instanceof SparringMasterEntity claimedHost && claimedHost.m_6084_()) {
            host = claimedHost;
        }
        for (SparringMasterEntity found : level.m_6443_(
                SparringMasterEntity.class,
                new AABB(seat).m_82400_(40.0D),
                entity -> entity.m_6084_()
                        && entity.m_19880_().contains(ZENO_TAG)
                        && hostRole.equals(CanonicalNpcLifecycleEvents.role(entity))
        )) {
            // The first live match becomes the host when no owner was claimed; every other tagged
            // entity with the same role is discarded, leaving one per role.
            if (host == null) {
                host = found;
            } else if (host != found) {
                found.m_146870_(); // duplicate host
            }
        }
        // Existing hosts are reseated rather than replaced, which also pulls back a host that
        // drifted from its seat.
        if (host == null) {
            spawnZeno(level, seat, name);
        } else {
            seatZeno(host, seat, name);
        }
    }

    private static void ensureGrandPriest(
            ServerLevel level,
            AABB search
    ) {
        List<MastersEntity> hosts = level.m_6443_(
                MastersEntity.class,
                search,
                entity -> entity.m_6084_()
                        && entity.m_19880_().contains(GRAND_PRIEST_TAG)
        );
        // Tagged masters of any other entity type are discarded; among the remaining Grand
        // Priests, list order decides which one is kept and the rest are discarded.
        hosts.removeIf(entity -> {
            if (entity.m_6095_() == NoeaEntities.GRAND_PRIEST.get()) {
                return false;
            }
            entity.m_146870_();
            return true;
        });
        while (hosts.size() > 1) {
            hosts.remove(hosts.size() - 1).m_146870_();
        }

        MastersEntity priest;
        if (hosts.isEmpty()) {
            // Creation can return null, in which case nothing happens until the next host check.
            priest = NoeaEntities.GRAND_PRIEST.get().m_20615_(level);
            if (priest == null) {
                return;
            }
        } else {
            priest = hosts.get(0);
        }

        BlockPos seat = TournamentOfPowerArenaBuilder.GRAND_PRIEST;
        ((MastersEntityAccessor) priest).noeabosses$setMasterName("grand_priest");
        double x = seat.m_123341_() + 0.5D;
        double y = seat.m_123342_() + 0.0625D;
        double z = seat.m_123343_() + 0.5D;
        // A squared distance over 0.25 means more than 0.5 blocks from the seat point; closer
        // hosts are left alone so their position is not reset on every check. The 0.0625 Y offset
        // puts the seat point a sixteenth of a block above the block.
        if (priest.m_20275_(x, y, z) > 0.25D) {
            priest.m_7678_(x, y, z, 180.0F, 0.0F);
        }
        priest.m_6593_(Component.m_237113_("Grand Priest")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        priest.m_20340_(true);
        priest.m_21557_(false);
        priest.m_20331_(true);
        priest.m_21530_();
        priest.m_20049_(GRAND_PRIEST_TAG);
        // Only a freshly created priest is added, and it is already seated, named and tagged at
        // that point.
        if (hosts.isEmpty() && !level.m_7967_(priest)) {
            priest.m_146870_(); // retried on the next host check.
        }
    }

    private static SparringMasterEntity spawnZeno(
            ServerLevel level,
            BlockPos seat,
            String name
    ) {
        // The entity is seated, named and tagged before it is added, so it enters the world as a
        // host; null comes back when creation or adding fails.
        SparringMasterEntity host = NoeaEntities.SPARRING_MASTER.get().m_20615_(level);
        if (host == null) {
            return null;
        }
        seatZeno(host, seat, name);
        if (!level.m_7967_(host)) {
            host.m_146870_(); // retried on the next host check.
            return null;
        }
        return host;
    }

    private static void seatZeno(
            SparringMasterEntity host,
            BlockPos seat,
            String name
    ) {
        host.setStyle("top_zeno");
        double x = seat.m_123341_() + 0.5D;
        double y = seat.m_123342_() + 0.0625D;
        double z = seat.m_123343_() + 0.5D;
        if (host.m_20275_(x, y, z) > 0.25D) {
            host.m_7678_(x, y, z, 0.0F, 0.0F);
        }
        // The role is derived from the seat: ZENO_LEFT gives zeno_left and any other seat gives
        // zeno_right.
        host.getPersistentData().m_128359_("NoeaTopHostRole",
                seat.equals(TournamentOfPowerArenaBuilder.ZENO_LEFT) ? "zeno_left" : "zeno_right");
        host.m_6593_(Component.m_237113_(name).m_130940_(ChatFormatting.AQUA));
        host.m_20340_(true);
        host.m_21557_(true);
        host.m_20331_(true);
        host.m_21530_();
        host.m_20049_(ZENO_TAG);
    }

}
