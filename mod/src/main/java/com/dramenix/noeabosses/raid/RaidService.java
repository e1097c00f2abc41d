/*
 * Runs party raids against a boss inside a dedicated arena dimension that holds eight arena slots.
 * Players open a menu, create or join a lobby session bound to one slot, and the leader starts the
 * attempt, which hands the fight to RaidEncounter and NativeRaidBridge. Every server tick then
 * keeps members inside their slot, moves and poses the boss from the encounter's planned attacks,
 * applies attack, boundary and echo damage, handles downs and revives, and pushes snapshots to
 * clients. Sessions live in a per-server map keyed by session id, and a player's session is found
 * by scanning member maps. Return locations and clear history are kept in player persistent NBT so
 * that leaving, logging in or shutting down sends players home, while the event handlers lock the
 * arena against blocks, mobs, explosions and non-raid damage.
 */
package com.dramenix.noeabosses.raid;

import com.dramenix.noeabosses.ActivityAdmission;
import com.dramenix.noeabosses.AerialCombatService;
import com.dramenix.noeabosses.CloseRangeCombatService;
import com.dramenix.noeabosses.CombatLungeMotion;
import com.dramenix.noeabosses.GrabService;
import com.dramenix.noeabosses.SparringMatchService;
import com.dramenix.noeabosses.StepVanishService;
import com.dramenix.noeabosses.UniverseMovement;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V1Config;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.raid.Raid;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class RaidService {
    /**
     * Damage type key for raid hits. hit and echoHit build their sources from it, raidDamage tests
     * for it, and protect lets only this type reach a member during an active fight.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_, ResourceLocation.fromNamespaceAndPath("noeabosses", "raid_blast"));
    /**
     * Weak keys mean a server instance that nothing else references does not keep its sessions
     * alive. stopped also removes the entry explicitly.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SERVERS = new WeakHashMap<>();
    /**
     * Key in the PlayerPersisted compound. saveReturn writes the pre-raid location here, and
     * recover reads it and then deletes it, so each saved return is used once.
     */
    private static final String RETURN = "NoeaRaidReturn";

    /**
     * Creates an empty insertion-ordered map on first use, so callers never see null. Insertion
     * order is the order for lobby listing and for the scan in session(ServerPlayer).
     */
    static Map<UUID, Session> sessions(MinecraftServer s) {
        return SERVERS.computeIfAbsent(s, ignored -> new LinkedHashMap<>());
    }

    private static Session session(ServerPlayer p) {
        // Linear scan over every session of the player's server. The first session in insertion
        // order whose member map holds the UUID wins, and null means the player is in none.
        return sessions(p.f_8924_).values().stream().filter(s -> s.members.containsKey(p.m_20148_())).findFirst().orElse(null);
    }

    /**
     * Counts a player as enrolled when either NativeRaidBridge still holds a retained participant
     * record for them or a live session lists them. restoreAll runs first so that restored
     * sessions are visible. SERVERS.get is used rather than sessions() so that this query never
     * creates a map.
     */
    public static boolean enrolled(MinecraftServer server, UUID player) {
        NativeRaidBridge.restoreAll(server);
        Map<UUID, Session> active = SERVERS.get(server);
        return NativeRaidBridge.retainedParticipant(server, player)
                || active != null && active.values().stream().anyMatch(session -> session.members.containsKey(player));
    }

    private static Session session(RaidBrolyEntity b) {
        // Without a server there is no session map to look in.
        if (b.m_20194_() == null) return null;
        Session s = sessions(b.m_20194_()).get(b.raidId());
        // The raid id alone is not enough: the entity must be this session's current boss or one
        // of its echoes. An entity left over from an earlier attempt, or one whose session has
        // closed, maps to null.
        return s != null && (s.boss == b || s.echoes.stream().anyMatch(e -> e.entity == b)) ? s : null;
    }

    public static boolean owns(RaidBrolyEntity b) {
        return session(b) != null;
    }

    public static boolean raidDamage(DamageSource source) {
        return source.m_276093_(DAMAGE);
    }

    /**
     * Outside any session a player may act anywhere except the arena dimension. Inside one, they
     * may act only while the session is ready, combat is active, their member status is 0 and they
     * are standing in the arena dimension.
     */
    public static boolean canAct(ServerPlayer p) {
        Session s = session(p);
        if (s == null) return !p.m_9236_().m_46472_().equals(RaidArena.KEY);
        return s.encounter.combatActive() && s.ready && s.members.get(p.m_20148_()).status == 0
                && p.m_9236_().m_46472_().equals(RaidArena.KEY);
    }

    /**
     * Both the player and the boss must resolve to the same session object, and the player must
     * pass canAct and the living, mode and same-level checks.
     */
    public static boolean canAttack(ServerPlayer p, RaidBrolyEntity b) {
        Session s = session(b);
        return s != null && s == session(p) && canAct(p) && p.m_6084_()
                && !p.m_5833_() && !p.m_7500_() && p.m_9236_() == b.m_9236_();
    }

    /**
     * Gate for a player's hit on a boss. It rejects non-finite or non-positive amounts, non-player
     * sources, attackers outside the session or not standing, attackers on another level, and
     * attackers beyond the 2304.0 distance threshold. It then applies the per-member 6-tick rate
     * limit.
     */
    public static boolean mayHit(RaidBrolyEntity b, DamageSource source, float amount) {
        Session s = session(b);
        if (s == null || !s.ready || !s.encounter.combatActive() || !Float.isFinite(amount) || amount <= 0
                || !(source.m_7639_() instanceof ServerPlayer p)) return false;
        if (p.m_5833_() || p.m_7500_() || p.m_9236_() != b.m_9236_()
                || p.m_20280_(b) > 2304.0D) return false;
        Member m = s.members.get(p.m_20148_());
        if (m == null || m.status != 0) return false;
        // A member's hits count at most once every 6 ticks unless the aerial combo owns the hit.
        if (s.encounter.tick() - m.lastAttack < 6 && !AerialCombatService.ownsHit(p, b)) return false;
        // Only accepted hits move lastAttack, so the window runs from the last hit that counted.
        // Example: a hit at tick 100 counts, a hit at 104 is rejected (104 - 100 = 4 < 6), and a
        // hit at 106 counts.
        m.lastAttack = s.encounter.tick();
        return true;
    }

    public static void counterFlow(ServerPlayer p, RaidBrolyEntity boss) {
        // The boss answers a Flow State attempt by blinking behind the player and striking.
        if (boss.echo()) return;
        // Every non-echo boss sends this message, even when the guards below skip the counter
        // itself.
        tell(p, "Raid bosses cannot be Flow Stated! They will counter your approach.");
        Session s = session(boss);
        if (s == null || s != session(p) || s.encounter.state() != RaidEncounter.State.FIGHT
                || p.m_9236_() != boss.m_9236_() || p.m_7500_() || p.m_5833_()
                || s.members.get(p.m_20148_()).status != 0) return;
        // The counter spot is 2.5 blocks behind the player along their facing, measured relative
        // to the slot centre.
        Vec3 center = RaidArena.center(s.slot);
        Vec3 forward = Vec3.m_82498_(0, p.m_146908_());
        Vec3 behind = p.m_20182_().m_82546_(forward.m_82490_(2.5D));
        Vec3 relative = behind.m_82546_(center);
        double radius = Math.hypot(relative.f_82479_, relative.f_82481_);
        // The horizontal offset is scaled back onto a radius of 39, and the height offset is
        // clamped to between 0 and 20 above the centre. Example: an offset of (52, 5, 0) has
        // radius 52, so scale = 39/52 = 0.75, and the boss lands at centre + (39, 5, 0).
        double scale = radius > 39.0D ? 39.0D / radius : 1.0D;
        behind = center.m_82520_(relative.f_82479_ * scale, Math.max(0.0D, Math.min(20.0D, relative.f_82480_)),
                relative.f_82481_ * scale);
        // For the next 6 encounter ticks, tick() poses the boss at counterPosition instead of its
        // usual spot. When the window ends, tick() clears counterPosition and resends the
        // teleport.
        s.counterPosition = behind;
        s.counterUntil = s.encounter.tick() + 6;
        boss.m_7678_(behind.f_82479_, behind.f_82480_, behind.f_82481_, p.m_146908_(), 0.0F);
        boss.raidPose(2);
        for (ServerPlayer member : players(p.f_8924_, s)) {
            // Every online member receives a teleport packet carrying the boss's new position.
            member.f_8906_.m_9829_(new ClientboundTeleportEntityPacket(boss));
        }
        Member m = s.members.get(p.m_20148_());
        // Setting lastHit to -100 clears hit()'s 12-tick cooldown, so the cooldown cannot swallow
        // the counter strike, which deals 0.18 of max health before scaling.
        m.lastHit = -100;
        hit(p, s, m, 0.18D);
        // Only a member who is still standing after the strike is launched, forward along their
        // facing and upward. The motion packet sends this velocity to the client immediately.
        if (m.status == 0) {
            p.m_20256_(forward.m_82490_(1.8D).m_82520_(0.0D, 0.5D, 0.0D));
            p.f_19864_ = true;
            p.f_19789_ = 0.0F;
            p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p));
        }
        p.m_284548_().m_8767_(ParticleTypes.f_123789_, behind.f_82479_, behind.f_82480_ + 2.0D, behind.f_82481_,
                36, 0.8D, 1.0D, 0.8D, 0.10D);
        p.m_284548_().m_6263_(null, behind.f_82479_, behind.f_82480_, behind.f_82481_, SoundEvents.f_11852_,
                SoundSource.HOSTILE, 1.0F, 0.8F);
    }

    /**
     * Shows the raid UI. A player with an unreadable history format is refused. A session member
     * receives their session's snapshot with the open flag set. Anyone else receives the lobby
     * list together with their Clears and BestTicks counts.
     */
    public static void open(ServerPlayer p) {
        NativeRaidBridge.restoreAll(p.f_8924_);
        if (!recordWritable(p)) {
            tell(p, "Raid history has an unsupported format; it has been retained unchanged.");
            return;
        }
        Session s = session(p);
        if (s != null) { sync(p, s, true); return; }
        CompoundTag r = record(p);
        // A session is listed only while it is in LOBBY state and has fewer than eight members,
        // and the leader's stored name labels the lobby.
        List<RaidNetwork.Lobby> lobbies = sessions(p.f_8924_).values().stream()
                .filter(o -> o.encounter.state() == RaidEncounter.State.LOBBY && o.members.size() < 8)
                .map(o -> new RaidNetwork.Lobby(o.id, o.members.get(o.leader).name, o.encounter.difficulty,
                        o.members.size(), o.encounter.boss)).toList();
        RaidNetwork.menu(p, new RaidNetwork.MenuPacket(lobbies, r.m_128451_("Clears"), r.m_128451_("BestTicks")));
    }

    public static void request(ServerPlayer p, RaidNetwork.Request r) {
        // Throttle: requests are timed by overworld game time and stored in persistent data, and
        // any request within 8 ticks of the last accepted one is dropped. Example: last = 1000, so
        // a request at tick 1005 is ignored and one at tick 1008 goes through. A recorded tick
        // later than the current one does not block requests.
        long tick = p.f_8924_.m_129783_().m_46467_();
        CompoundTag persisted = p.getPersistentData();
        long last = persisted.m_128454_("NoeaRaidRequestTick");
        if (last > 0L && tick >= last && tick - last < 8L) return;
        persisted.m_128356_("NoeaRaidRequestTick", tick);
        // The caller's session is looked up once, before the switch, and every branch uses this
        // value.
        Session current = session(p);
        switch (r.action()) {
            case OPEN -> open(p);
            case CREATE -> {
                if (!V1Config.value(V1Config.RAIDS)) {
                    tell(p, "Raids are disabled by the server.");
                    return;
                }
                if (current != null) {
                    open(p);
                    return;
                }
                if (!eligible(p)) return;
                ServerLevel arena = p.f_8924_.m_129880_(RaidArena.KEY);
                if (arena == null) {
                    tell(p, "Raid arena unavailable. Restart the server after installing this build.");
                    return;
                }
                // This counts only live sessions. Slots reserved by retained native encounters are
                // merged in just below.
                if (sessions(p.f_8924_).size() >= 8) {
                    tell(p, "All eight raid arenas are occupied.");
                    return;
                }
                // Picks the lowest slot number that is neither reserved nor used by a live
                // session. Example: with slots {0, 1, 3} taken, slot becomes 2.
                int slot = 0;
                Set<Integer> used = NativeRaidBridge.reservedSlots(p.f_8924_);
                sessions(p.f_8924_).values().forEach(o -> used.add(o.slot));
                if (used.size() >= 8) {
                    tell(p, "All raid arenas are occupied or reserved by retained encounters.");
                    return;
                }
                while (used.contains(slot)) slot++;
                Session created = new Session(p, r.difficulty(), slot, r.boss());
                // The slot's arena is built before the session is registered and its creator
                // joins, so join teleports into a finished arena.
                RaidArena.build(arena, slot);
                sessions(p.f_8924_).put(created.id, created);
                join(p, created);
            }
            case JOIN -> {
                // Returns silently when the player is already in a session. When eligible fails,
                // the player has already been told why, except where ActivityAdmission refuses.
                if (current != null || !eligible(p)) return;
                Session target = sessions(p.f_8924_).get(r.lobby());
                if (target == null || target.encounter.state() != RaidEncounter.State.LOBBY
                        || target.members.size() >= 8) {
                    tell(p, "That lobby is no longer available. Refresh the raid menu.");
                    return;
                }
                join(p, target);
            }
            case START -> {
                if (current == null || !current.leader.equals(p.m_20148_())) {
                    tell(p, "Only the raid leader can start.");
                    return;
                }
                start(p, current);
            }
            // LEAVE with no session still runs recover, so a player stranded in the arena or
            // holding saved return data is sent home.
            case LEAVE -> { if (current != null) leave(p, current); else recover(p); }
        }
    }

    /**
     * Checks run in order, and the first failure ends them: history format, activity admission,
     * DMZ character alive, player state and mode, then conflicting activities. Every failure
     * except the admission check sends its own message.
     */
    private static boolean eligible(ServerPlayer p) {
        if (!recordWritable(p)) {
            tell(p, "Raid history has an unsupported format; it has been retained unchanged.");
            return false;
        }
        if (!ActivityAdmission.allow(p)) return false;
        boolean ready = StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(d -> d.getStatus().isHasCreatedCharacter() && d.getStatus().isAlive()).orElse(false);
        if (!ready) {
            tell(p, "Create your DMZ character and return to life before entering a raid.");
            return false;
        }
        if (!p.m_6084_() || p.m_5833_() || p.m_7500_() || p.m_20159_() || p.m_5803_()) {
            tell(p, "Enter raids alive, on foot and in Survival or Adventure mode.");
            return false;
        }
        V090Data v090 = V090Data.getOrMigrate(p);
        // A fusion projection is a player with fusion recovery pending whose recorded controller
        // UUID is set and is not their own UUID.
        boolean fusionProjection = v090.fusionRecovery && !v090.fusionControllerUuid.isEmpty()
                && !p.m_20148_().toString().equals(v090.fusionControllerUuid);
        if (p.m_9236_().m_46472_().equals(RaidArena.KEY)
                || SparringMatchService.isPlayerBusyForFeature(p.m_20148_()) || fusionProjection) {
            tell(p, "Finish your current encounter before entering a raid.");
            return false;
        }
        return true;
    }

    /**
     * The other combat services are notified before the transfer. The return point is saved before
     * the teleport, so it records where the player stood before the raid.
     */
    private static void join(ServerPlayer p, Session s) {
        CloseRangeCombatService.beforeArenaTransfer(p);
        GrabService.beforeArenaTransfer(p);
        saveReturn(p);
        s.members.put(p.m_20148_(), new Member(p));
        // The new member's entry spot index is their position in member insertion order, which is
        // size - 1 right after the put.
        teleport(p, p.f_8924_.m_129880_(RaidArena.KEY), RaidArena.entry(s.slot, s.members.size() - 1));
        tell(p, s.encounter.boss.title + " • " + s.encounter.difficulty.title
                + " • /noearaid opens the lobby. /noearaid leave returns home.");
        // The open flag makes every member's client show the updated lobby.
        syncAll(p.f_8924_, s, true);
    }

    private static void start(ServerPlayer leader, Session s) {
        // An attempt may start from LOBBY or from a terminal state, which lets a party retry after
        // a wipe or a clear.
        if (s.encounter.state() != RaidEncounter.State.LOBBY && !s.encounter.terminal()) return;
        List<ServerPlayer> players = players(leader.f_8924_, s);
        // Offline members are missing from players, so any size mismatch means someone is offline.
        if (players.size() != s.members.size() || players.stream().anyMatch(p -> !p.m_6084_()
                || p.m_7500_() || p.m_5833_())) {
            tell(leader, "All party members must be online and ready in Survival or Adventure.");
            return;
        }
        // If the encounter refuses to start, the session is left exactly as it was.
        if (!s.encounter.start(players.size())) return;
        // Per-attempt state is reset: reward flag, pending counter, echoes and echo phase. Any
        // previous boss entity is then discarded.
        s.rewarded = false;
        s.counterUntil = 0;
        s.counterPosition = null;
        clearEchoes(s);
        s.echoPhase = 0;
        if (s.boss != null) s.boss.m_146870_();
        ServerLevel arena = leader.f_8924_.m_129880_(RaidArena.KEY);
        // s.boss is left null here. If no living boss exists once the fight begins, tick wipes the
        // FIGHT.
        s.boss = null;
        if (!NativeRaidBridge.start(arena, s)) {
            // Without a native raid the attempt is wiped before any reward or history is touched.
            s.encounter.wipe();
            tell(leader, "The native Noea raid definition is unavailable or incompatible; no rewards or history were changed.");
            return;
        }
        // Each online member gets the difficulty's revive count, cleared counters and cooldowns, a
        // fresh baseline and an entry spot in online order. They are then healed to full.
        int i = 0;
        for (ServerPlayer p : players) {
            Member m = s.members.get(p.m_20148_());
            m.baseline = baseline(p);
            m.status = 0;
            m.revives = s.encounter.difficulty.revives;
            m.reviveProgress = 0;
            m.contribution = 0.0D;
            m.activeTicks = 0;
            m.hits.clear();
            m.lastHit = -100;
            m.lastAttack = -100;
            m.lastEchoHit = -100;
            teleport(p, arena, RaidArena.entry(s.slot, i++));
            p.m_21153_(p.m_21233_());
        }
        syncAll(leader.f_8924_, s, true);
    }

    /**
     * The baseline is the larger of the player's melee and ki damage, floored at 1, or 4.0 when
     * the stats capability is absent. bossDamage divides by it, so stronger players do not deal
     * proportionally more raid damage.
     */
    private static double baseline(ServerPlayer p) {
        return StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(d -> Math.max(1.0D, Math.max(d.getMeleeDamage(), d.getKiDamage()))).orElse(4.0D);
    }

    /**
     * The result follows member insertion order.
     */
    private static List<ServerPlayer> players(MinecraftServer server, Session s) {
        // Members that are not online are skipped.
        return s.members.keySet().stream().map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull).toList();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Raid logic runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        NativeRaidBridge.restoreAll(server);
        ServerLevel raid = server.m_129880_(RaidArena.KEY);
        // Once a second every mob other than the raid bosses is removed from the arena.
        if (raid != null && server.m_129921_() % 20 == 0) {
            // A copy is iterated because discarding entities would otherwise change the collection
            // being walked.
            for (Entity e : ImmutableList.copyOf(raid.m_8583_())) {
                if (e instanceof Mob && !(e instanceof RaidBrolyEntity)) e.m_146870_();
            }
        }
        // A copy is iterated because a session tick can close its own session and remove it from
        // the map.
        for (Session s : List.copyOf(sessions(server).values())) tick(server, s);
    }

    private static void tick(MinecraftServer server, Session s) {
        // A native raid that is still being restored is left untouched until it is ready.
        if (s.nativeRaid != null && !s.nativeRaid.isFinished() && !s.ready) return;
        // age counts server ticks since the session was created, lobby time included. The lobby
        // timeout below uses it.
        s.age++;
        List<ServerPlayer> players = new ArrayList<>(players(server, s));
        // With no member online, the session closes, unless a native raid is still running. That
        // case lets offline members resume later, matching logout.
        if (players.isEmpty()) {
            if (s.nativeRaid == null || s.nativeRaid.isFinished()) close(server, s);
            return;
        }
        Vec3 center = RaidArena.center(s.slot);
        // A copy is iterated because leave and players.remove both change the lists while the loop
        // runs.
        for (ServerPlayer p : List.copyOf(players)) {
            if (!p.m_9236_().m_46472_().equals(RaidArena.KEY)) { leave(p, s); players.remove(p); continue; }
            Member m = s.members.get(p.m_20148_());
            if (p.m_5833_() || p.m_7500_()) { leave(p, s); players.remove(p); continue; }
            if (m.status == 0 && s.encounter.combatActive()) m.activeTicks++;
            // A downed member is held in place: velocity is zeroed, and they are teleported back
            // when they drift past the 0.30 threshold from their down spot.
            if (m.status == 1 && m.downPosition != null) {
                p.m_20256_(Vec3.f_82478_);
                if (p.m_20182_().m_82557_(m.downPosition) > 0.30D) teleport(p, p.m_284548_(), m.downPosition);
            }
            // r is the horizontal distance from the slot centre. The boundary tests below use it.
            double r = Math.hypot(p.m_20185_() - center.f_82479_, p.m_20189_() - center.f_82481_);
            // An eliminated member must stay on the balcony ring, 44 to 62 from the centre and
            // within 6 of centre height + 8. Otherwise they go back to the balcony. The continue
            // skips the fighter boundary checks.
            if (m.status == 2) {
                if (r < 44.0D || r > 62.0D || Math.abs(p.m_20186_() - (center.f_82480_ + 8.0D)) > 6.0D) {
                    teleport(p, p.m_284548_(), RaidArena.balcony(s.slot));
                }
                continue;
            }
            // The fighting volume is radius 41, from 3 below to 25 above centre height. A standing
            // member who leaves it during combat takes a 0.10 penalty hit, and any non-eliminated
            // member is returned to their entry spot.
            if (r > 41.0D || p.m_20186_() < center.f_82480_ - 3.0D || p.m_20186_() > center.f_82480_ + 25.0D) {
                if (s.encounter.combatActive() && m.status == 0) {
                    tell(p, "Arena boundary • return to the fight!");
                    hit(p, s, m, 0.10D);
                }
                if (m.status != 2) teleport(p, p.m_284548_(), RaidArena.entry(s.slot, new ArrayList<>(s.members.keySet()).indexOf(m.id)));
            }
        }
        // Leaving members may have closed the session.
        if (!sessions(server).containsKey(s.id)) return;
        // The state from before advance is kept, so transitions made during this tick can trigger
        // sounds and a full sync below.
        RaidEncounter.State before = s.encounter.state();
        // Only standing members are offered to the encounter as targets, with horizontal
        // coordinates relative to the slot centre.
        List<RaidEncounter.Target> targets = players.stream().filter(p -> s.members.get(p.m_20148_()).status == 0)
                .map(p -> new RaidEncounter.Target(p.m_20148_(), p.m_20185_() - center.f_82479_, p.m_20189_() - center.f_82481_)).toList();
        s.encounter.advance(targets);
        // A FIGHT with no living boss entity is wiped at once.
        if (s.encounter.state() == RaidEncounter.State.FIGHT && (s.boss == null || !s.boss.m_6084_())) s.encounter.wipe();
        // On VICTORY, the boss entity's health is set to zero.
        if (s.boss != null && s.boss.m_6084_() && s.encounter.state() == RaidEncounter.State.VICTORY) s.boss.m_21153_(0.0F);
        if (s.boss != null && s.boss.m_6084_()) {
            // The boss sits at the slot centre by default. It moves to the counter spot while a
            // counter is active, or otherwise follows the first active RUSH attack.
            Vec3 pose = center;
            if (s.counterPosition != null && s.encounter.tick() < s.counterUntil) pose = s.counterPosition;
            else for (RaidAttack attack : s.encounter.attacks()) {
                if (attack.kind() != RaidAttack.Kind.RUSH || !attack.active(s.encounter.tick())) continue;
                RaidGeometry.Zone zone = attack.zone();
                // t is the fraction of the rush already elapsed, and the boss slides along the
                // zone angle by t × outer. Example: fire = 100, end = 120 and tick 110 give t =
                // 0.5, so the boss is halfway along the zone's outer radius from the zone origin.
                double t = (double) (s.encounter.tick() - attack.fire()) / (attack.end() - attack.fire());
                pose = center.m_82520_(zone.x() + Math.cos(zone.angle()) * zone.outer() * t, 0.0D,
                        zone.z() + Math.sin(zone.angle()) * zone.outer() * t);
                break;
            }
            // This is measured before the move. It is true on the first tick after the counter
            // window ends and is cleared in the same tick, so the snap-back packets and particles
            // fire once.
            boolean arrivedCounter = s.counterPosition != null && s.encounter.tick() >= s.counterUntil;
            s.boss.m_146884_(pose);
            s.boss.m_20256_(Vec3.f_82478_);
            if (arrivedCounter) {
                s.counterPosition = null;
                for (ServerPlayer p : players) p.f_8906_.m_9829_(new ClientboundTeleportEntityPacket(s.boss));
                ((ServerLevel) s.boss.m_9236_()).m_8767_(ParticleTypes.f_123789_, pose.f_82479_, pose.f_82480_ + 2.0D,
                        pose.f_82481_, 24, 0.6D, 0.8D, 0.6D, 0.08D);
            }
            // Vanilla health mirrors the encounter's health fraction and never drops below 1
            // through this sync. Example: a max health of 500 at 3000 of 6000 encounter health
            // gives 250.
            s.boss.m_21153_(Math.max(1.0F, (float) (s.boss.m_21233_() * s.encounter.health()
                    / Math.max(1.0D, s.encounter.maxHealth()))));
            List<RaidAttack> planned = s.encounter.attacks();
            // Pose codes: 2 during a counter or an active attack, 1 during a transition or while
            // an attack is still pending, 0 when idle, and 3 when the encounter is terminal or the
            // boss is staggered (tick before staggerUntil).
            int bossPose = s.encounter.tick() < s.counterUntil ? 2
                    : s.encounter.state() == RaidEncounter.State.TRANSITION ? 1
                    : !s.encounter.terminal() && s.encounter.tick() >= s.encounter.staggerUntil()
                    ? planned.stream().anyMatch(a -> a.active(s.encounter.tick())) ? 2
                    : planned.stream().anyMatch(a -> a.fire() > s.encounter.tick()) ? 1 : 0
                    : 3;
            s.boss.raidPose(bossPose);
            if (!players.isEmpty()) {
                // The boss's gaze cycles through online players every 100 ticks. Example: with 3
                // players at tick 250, 250/100 = 2, so it faces players[2].
                ServerPlayer lookAt = players.get(Math.floorMod(s.encounter.tick() / 100, players.size()));
                // The angle from atan2 is converted to degrees, then shifted by 90 to match entity
                // yaw.
                float yaw = (float) (Math.atan2(lookAt.m_20189_() - pose.f_82481_, lookAt.m_20185_() - pose.f_82479_)
                        * 180.0D / Math.PI) - 90.0F;
                s.boss.m_146922_(yaw);
                s.boss.m_5616_(yaw);
                s.boss.m_5618_(yaw);
            }
        }
        if (s.encounter.combatActive()) {
            // Echoes move before attacks resolve, and both happen only while combat is active.
            tickEchoes(s, players, center);
            for (RaidAttack a : s.encounter.attacks()) if (a.active(s.encounter.tick())) {
                // stack counts the standing members within 7.5 of the centre. It is computed once
                // per active attack and then divides REQUIEM damage.
                long stack = players.stream()
                        .filter(p -> s.members.get(p.m_20148_()).status == 0
                                && Math.hypot(p.m_20185_() - center.f_82479_, p.m_20189_() - center.f_82481_) <= 7.5D).count();
                for (ServerPlayer p : players) {
                    Member m = s.members.get(p.m_20148_());
                    // The player's box is shifted into centre-relative coordinates so it can be
                    // tested against the attack's shape at the current tick.
                    AABB b = p.m_20191_().m_82386_(-center.f_82479_, -center.f_82480_, -center.f_82481_);
                    boolean hitArea = a.at(s.encounter.tick()).intersects(
                            new RaidGeometry.Bounds(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_));
                    // Each attack id reaches a member at most once per attempt, since hits is
                    // cleared only in start. REQUIEM and METEOR skip the area test.
                    if (m.status != 0 || m.hits.contains(a.id())
                            || (!hitArea && a.kind() != RaidAttack.Kind.REQUIEM && a.kind() != RaidAttack.Kind.METEOR)) continue;
                    // The id is recorded even when hit() returns early inside its 12-tick
                    // cooldown. A second attack landing in that window therefore deals nothing and
                    // does not come back.
                    m.hits.add(a.id());
                    if (a.kind() == RaidAttack.Kind.METEOR) {
                        // The meteor reaches every standing member wherever they are.
                        down(p, s, m);
                        tell(p, "GALACTIC METEOR • Charge not broken. Keep damaging Broly during the countdown!");
                    } else if (a.kind() == RaidAttack.Kind.REQUIEM) {
                        // Stacked uses the same 7.5 radius as stack. Example: a solo stacked
                        // player takes 0.25. In a party where 2 members stack, each of them takes
                        // 0.65 / 2 = 0.325. Anyone not stacked takes 0.90.
                        boolean stacked = Math.hypot(p.m_20185_() - center.f_82479_, p.m_20189_() - center.f_82481_) <= 7.5D;
                        // Members stacked near the centre share the damage.
                        hit(p, s, m, stacked ? (s.encounter.partySize() == 1 ? 0.25D : 0.65D / Math.max(1, stack)) : 0.90D);
                    } else hit(p, s, m, s.encounter.difficulty.damage * a.damageScale()
                            * (s.encounter.enraged() ? 1.25D : 1.0D));
                }
            }
            // Revives progress only during active combat.
            revive(players, s);
        } else if (s.encounter.state() != RaidEncounter.State.COUNTDOWN) clearEchoes(s);
        // A wipe cancels the native raid as well.
        if (s.encounter.state() == RaidEncounter.State.WIPE && s.nativeRaid != null
                && !s.nativeRaid.isFinished()) s.nativeRaid.cancel(server.m_129880_(RaidArena.KEY));
        // Only a change of state triggers these. A wipe forces a full open sync and plays a sound,
        // and entering FIGHT plays the hostile sound.
        if (before != s.encounter.state()) {
            if (s.encounter.state() == RaidEncounter.State.WIPE) {
                syncAll(server, s, true);
                for (ServerPlayer p : players) p.m_6330_(SoundEvents.f_12556_, SoundSource.PLAYERS, 0.65F, 0.8F);
            } else if (s.encounter.state() == RaidEncounter.State.FIGHT) {
                for (ServerPlayer p : players) p.m_6330_(SoundEvents.f_11894_, SoundSource.HOSTILE, 0.8F, 0.65F);
            }
        }
        // Besides transitions, clients get a non-open snapshot every 5 encounter ticks.
        if (s.encounter.tick() % 5 == 0) syncAll(server, s, false);
        // && binds tighter than ||, so this reads as (terminal and past deadline) or (in LOBBY for
        // more than 12000 ticks). Every online member then leaves, and the last one out closes the
        // session.
        if (s.encounter.terminal() && s.encounter.tick() > s.encounter.deadline()
                || s.encounter.state() == RaidEncounter.State.LOBBY && s.age > 12000) {
            for (ServerPlayer p : List.copyOf(players)) leave(p, s);
        }
    }

    /**
     * A member takes at most one raid hit per 12 encounter ticks, whatever the source. Damage is
     * max health × fraction × the configured multiplier, × 0.60 when guarding, and at least 1.
     * Example: max health 40, fraction 0.10, multiplier 1.0 while guarding gives 2.4.
     */
    private static void hit(ServerPlayer p, Session s, Member m, double fraction) {
        if (s.encounter.tick() - m.lastHit < 12) return;
        m.lastHit = s.encounter.tick();
        boolean guarded = StatsProvider.get(StatsCapability.INSTANCE, p).map(d -> d.getStatus().isBlocking()).orElse(p.m_21254_());
        float amount = (float) (p.m_21233_() * fraction * V1Config.value(V1Config.RAID_DAMAGE) * (guarded ? 0.60D : 1.0D));
        p.f_19802_ = 0;
        // The source is the raid damage type attributed to the boss entity, which is the only kind
        // protect lets through to members.
        DamageSource source = new DamageSource(p.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DAMAGE), s.boss);
        if (amount > 0) p.m_6469_(source, Math.max(1.0F, amount));
    }

    /**
     * A downed member needs a standing teammate who meets the sneak and 12.25-threshold proximity
     * test for 60 consecutive ticks. Progress resets whenever no helper qualifies.
     */
    private static void revive(List<ServerPlayer> players, Session s) {
        for (ServerPlayer down : players) {
            Member m = s.members.get(down.m_20148_());
            if (m.status != 1) continue;
            ServerPlayer helper = players.stream().filter(p -> p != down && s.members.get(p.m_20148_()).status == 0
                    && p.m_6144_() && p.m_20280_(down) < 12.25D).findFirst().orElse(null);
            if (helper == null) { m.reviveProgress = 0; continue; }
            // A completed revive uses one revive, restores half health and sets lastHit to now,
            // giving 12 ticks before hit() can land again. The helper earns 5 contribution.
            if (++m.reviveProgress >= 60) {
                m.status = 0;
                m.reviveProgress = 0;
                m.revives--;
                m.lastHit = s.encounter.tick();
                down.m_21153_(down.m_21233_() * 0.50F);
                s.members.get(helper.m_20148_()).contribution += 5.0D;
                tell(down, helper.m_36316_().getName() + " revived you.");
                down.m_6330_(SoundEvents.f_12513_, SoundSource.PLAYERS, 0.45F, 1.2F);
            }
        }
    }

    /**
     * LOWEST priority lets this handler see the amount after other listeners have changed it.
     * Damage from a non-member, or from a member who is not standing, is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bossDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof RaidBrolyEntity b)) return;
        Session s = session(b);
        if (s == null || !(event.getSource().m_7639_() instanceof ServerPlayer p)) { event.setCanceled(true); return; }
        Member m = s.members.get(p.m_20148_());
        if (m == null || m.status != 0) { event.setCanceled(true); return; }
        // The real damage is scaled against the member's baseline and kept pending; the vanilla hit becomes a token.
        b.pendingDamage = 6.0F * Math.max(0.0F, event.getAmount()) / m.baseline
                * AerialCombatService.raidDamageFactor(p, b);
        event.setAmount(0.01F);
    }

    /**
     * Applies damage from a confirmed contact. On an echo, one contact removes at most 25% of the
     * echo's maximum. Example: maximum 1000 and gross 400 remove 250. Damage on the main boss is
     * whatever encounter.damage reports as applied.
     */
    static void completeContact(RaidBrolyEntity b, DamageSource source, double gross) {
        // Attacker, state and amount are checked again before any health is removed.
        Session s = session(b);
        if (s == null || !s.ready || !s.encounter.combatActive() || !(source.m_7639_() instanceof ServerPlayer p)
                || !canAttack(p, b) || !Double.isFinite(gross) || gross <= 0.0D) return;
        double applied;
        if (b.echo()) {
            Echo e = s.echoes.stream().filter(o -> o.entity == b).findFirst().orElse(null);
            if (e == null) return;
            applied = Math.min(e.health, Math.min(gross, e.maximum * 0.25D));
            e.health -= applied;
            // When an echo's own health is used up, its launch is cancelled, the bridge is
            // notified and the entity is killed by zeroing its health.
            if (e.health <= 0.0D) {
                AerialCombatService.cancelLaunch(b);
                NativeRaidBridge.defeatedEcho(b);
                b.m_21153_(0.0F);
            }
        } else applied = s.encounter.damage(gross);
        if (applied > 0.0D) {
            b.acceptedContact();
            // Damage to echoes counts toward contribution at 10%, and damage to the boss counts in
            // full.
            s.members.get(p.m_20148_()).contribution += applied * (b.echo() ? 0.10D : 1.0D);
        }
    }

    /**
     * HIGHEST priority cancels early. A session member in the arena takes only raid-type damage,
     * and only while standing in a ready, active fight. Players who are not in a session are not
     * affected.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protect(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Session s = session(p);
            if (s == null || !p.m_9236_().m_46472_().equals(RaidArena.KEY)) return;
            Member m = s.members.get(p.m_20148_());
            if (m.status != 0 || !s.ready || !s.encounter.combatActive() || !raidDamage(event.getSource())) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Inside the arena a member's death is cancelled and turned into a down, so they never die
     * there.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void knockout(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Session s = session(p);
        if (s == null || !p.m_9236_().m_46472_().equals(RaidArena.KEY)) return;
        event.setCanceled(true);
        down(p, s, s.members.get(p.m_20148_()));
    }

    /**
     * Leaves the member at 5% of max health, at least 1. Status becomes 1 while revives remain and
     * 2 otherwise. The revive count itself drops only when a revive completes.
     */
    private static void down(ServerPlayer p, Session s, Member m) {
        p.m_21153_(Math.max(1.0F, p.m_21233_() * 0.05F));
        m.status = m.revives > 0 ? 1 : 2;
        m.reviveProgress = 0;
        // The down spot keeps the player's horizontal position but uses the centre's height, so an
        // airborne member is brought to floor level.
        m.downPosition = new Vec3(p.m_20185_(), RaidArena.center(s.slot).f_82480_, p.m_20189_());
        if (m.status == 1) teleport(p, p.m_284548_(), m.downPosition);
        if (m.status == 2) teleport(p, p.m_284548_(), RaidArena.balcony(s.slot));
        tell(p, m.status == 1 ? "DOWNED • A teammate can sneak beside you for 3 seconds to revive."
                : "ELIMINATED • Watch your teammates or open /noearaid.");
    }

    /**
     * Marks the session rewarded, then pays each online member. A member must have positive
     * contribution and at least 200 active ticks. Example: difficulty ordinal 2 with RAID_TP 50
     * gives 3 cores and 150 TP.
     */
    static void reward(MinecraftServer server, Session s) {
        s.rewarded = true;
        for (ServerPlayer p : players(server, s)) {
            Member m = s.members.get(p.m_20148_());
            if (m.contribution <= 0 || m.activeTicks < 200) { tell(p, "No reward: participate in the encounter to earn a clear."); continue; }
            if (!recordWritable(p)) { tell(p, "Raid reward paused: unsupported saved history retained."); continue; }
            CompoundTag r = record(p);
            // A record already holding this native raid's id has been paid for this raid, so a
            // repeated call skips that member.
            if (s.nativeRaid != null && r.m_128403_("LastNativeRaidReward")
                    && s.nativeRaid.getRaidId().equals(r.m_128342_("LastNativeRaidReward"))) continue;
            // The clear count saturates at Integer.MAX_VALUE instead of overflowing.
            r.m_128405_("Clears", (int) Math.min(Integer.MAX_VALUE, (long) r.m_128451_("Clears") + 1));
            if (s.nativeRaid != null) r.m_128362_("LastNativeRaidReward", s.nativeRaid.getRaidId());
            int best = r.m_128451_("BestTicks"); int time = s.encounter.fightTicks();
            // A BestTicks of 0 means no time has been stored yet, so the first clear always sets
            // it.
            if (best == 0 || time < best) r.m_128405_("BestTicks", time);
            r.m_128405_("HighestDifficulty", Math.max(r.m_128451_("HighestDifficulty"), s.encounter.difficulty.ordinal() + 1));
            ItemStack core = new ItemStack(RaidContent.CORE.get(), s.encounter.difficulty.ordinal() + 1);
            if (!p.m_150109_().m_36054_(core)) p.m_36176_(core, false);
            StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> {
                d.getResources().addTrainingPoints(V1Config.value(V1Config.RAID_TP).floatValue()
                        * (s.encounter.difficulty.ordinal() + 1));
                NetworkHandler.sendToPlayer(new ResourceSyncS2C(p), p);
            });
            tell(p, "RAID CLEARED • Legendary Core + " + V1Config.value(V1Config.RAID_TP)
                    * (s.encounter.difficulty.ordinal() + 1) + " TP");
        }
    }

    /**
     * Only online members are synced.
     */
    static void syncAll(MinecraftServer server, Session s, boolean open) {
        for (ServerPlayer p : players(server, s)) sync(p, s, open);
    }

    private static void sync(ServerPlayer p, Session s, boolean open) {
        RaidNetwork.send(p, snapshot(p, s, open));
    }

    public static RaidSnapshot inspect(ServerPlayer p) {
        Session s = session(p);
        return s == null ? RaidSnapshot.clear() : snapshot(p, s, false);
    }

    /**
     * Member positions are sent relative to the slot centre. An offline member shows 0 health and
     * position (0, 0). maxHealth is floored at 1.
     */
    private static RaidSnapshot snapshot(ServerPlayer p, Session s, boolean open) {
        Vec3 c = RaidArena.center(s.slot); RaidEncounter r = s.encounter;
        List<RaidSnapshot.Member> view = new ArrayList<>();
        for (Member m : s.members.values()) {
            ServerPlayer online = p.f_8924_.m_6846_().m_11259_(m.id);
            view.add(new RaidSnapshot.Member(m.id, m.name, m.status, online == null ? 0.0F : online.m_21223_() / online.m_21233_(),
                    m.reviveProgress, online == null ? 0.0D : online.m_20185_() - c.f_82479_,
                    online == null ? 0.0D : online.m_20189_() - c.f_82481_, m.revives));
        }
        return new RaidSnapshot(s.id, s.leader, r.state(), r.difficulty, r.tick(), r.phase(), r.deadline(),
                r.fightTicks(), r.health(), Math.max(1.0D, r.maxHealth()), c.f_82479_, c.f_82480_, c.f_82481_, r.attacks(), view, open,
                r.boss, r.checkRemaining(), r.checkRequired(), r.staggerUntil());
    }

    /**
     * Absent keys are accepted, and the record is rejected only when a key is present with the
     * wrong type or a negative count. Callers check this before writing, so a record in an
     * unexpected format is left untouched.
     */
    public static boolean recordWritable(ServerPlayer p) {
        CompoundTag persisted = p.getPersistentData();
        // Tag type 10 is a compound, 3 an int.
        if (persisted.m_128441_("PlayerPersisted") && !persisted.m_128425_("PlayerPersisted", 10)) return false;
        CompoundTag nested = persisted.m_128469_("PlayerPersisted");
        if (nested.m_128441_("NoeaRaidRecord") && !nested.m_128425_("NoeaRaidRecord", 10)) return false;
        CompoundTag r = nested.m_128469_("NoeaRaidRecord");
        for (String key : List.of("Clears", "BestTicks", "HighestDifficulty")) {
            if (r.m_128441_(key) && (!r.m_128425_(key, 3) || r.m_128451_(key) < 0)) return false;
        }
        // LastNativeRaidReward, when present, must pass the same check reward uses before reading
        // it.
        return !r.m_128441_("LastNativeRaidReward") || r.m_128403_("LastNativeRaidReward");
    }

    /**
     * Creates the PlayerPersisted compound when it is missing. Every raid key in this class lives
     * under it.
     */
    private static CompoundTag persisted(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        if (!data.m_128441_("PlayerPersisted")) data.m_128365_("PlayerPersisted", new CompoundTag());
        return data.m_128469_("PlayerPersisted");
    }

    private static CompoundTag record(ServerPlayer p) {
        CompoundTag nested = persisted(p);
        if (!nested.m_128441_("NoeaRaidRecord")) nested.m_128365_("NoeaRaidRecord", new CompoundTag());
        return nested.m_128469_("NoeaRaidRecord");
    }

    /**
     * Stores the dimension id, position, rotation and health fraction. The max health used here is
     * floored at 1 to avoid dividing by zero.
     */
    private static void saveReturn(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Dimension", p.m_9236_().m_46472_().m_135782_().toString());
        t.m_128347_("X", p.m_20185_()); t.m_128347_("Y", p.m_20186_()); t.m_128347_("Z", p.m_20189_());
        t.m_128350_("Yaw", p.m_146908_()); t.m_128350_("Pitch", p.m_146909_()); t.m_128350_("HealthFraction", p.m_21223_() / Math.max(1.0F, p.m_21233_()));
        persisted(p).m_128365_(RETURN, t); p.f_8924_.m_6846_().m_11302_();
    }

    /**
     * Sends a player home and clears their raid HUD. Without saved return data, only a player who
     * is in the arena is moved, to the overworld spawn raised by 1.
     */
    private static void recover(ServerPlayer p) {
        // The raid HUD is cleared whenever a player is sent home.
        RaidNetwork.send(p, RaidSnapshot.clear());
        CloseRangeCombatService.beforeArenaTransfer(p);
        GrabService.beforeArenaTransfer(p);
        CompoundTag data = persisted(p);
        if (!data.m_128441_(RETURN)) {
            if (p.m_9236_().m_46472_().equals(RaidArena.KEY)) teleport(p, p.f_8924_.m_129783_(), Vec3.m_82539_(p.f_8924_.m_129783_().m_220360_()).m_82520_(0, 1, 0));
            return;
        }
        CompoundTag t = data.m_128469_(RETURN);
        // An unknown dimension or an invalid saved position falls back to the overworld spawn.
        ResourceLocation dimensionId = ResourceLocation.m_135820_(t.m_128461_("Dimension"));
        ServerLevel level = dimensionId == null ? null : p.f_8924_.m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
        // A saved dimension that is the arena itself also counts as invalid, so recover can never
        // send a player back into the arena.
        boolean invalidDimension = level == null || level.m_46472_().equals(RaidArena.KEY);
        if (invalidDimension) level = p.f_8924_.m_129783_();
        Vec3 position = new Vec3(t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z"));
        // Non-finite coordinates, horizontal values beyond 2.9999E7 and heights outside the
        // level's bounds all count as invalid.
        if (invalidDimension || !Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_) || Math.abs(position.f_82479_) > 2.9999E7D
                || Math.abs(position.f_82481_) > 2.9999E7D || position.f_82480_ < level.m_141937_()
                || position.f_82480_ >= level.m_151558_()) {
            position = Vec3.m_82539_(level.m_220360_()).m_82520_(0, 1, 0);
        }
        p.m_8999_(level, position.f_82479_, position.f_82480_, position.f_82481_, t.m_128457_("Yaw"), t.m_128457_("Pitch"));
        p.f_19789_ = 0;
        p.m_20256_(Vec3.f_82478_);
        // The saved health fraction is clamped to 0.01–1 and the resulting health is at least 1.
        p.m_21153_(Math.max(1.0F, p.m_21233_() * Math.max(0.01F, Math.min(1.0F, t.m_128457_("HealthFraction")))));
        // The return data is removed after use, so a second recover with no data leaves a player
        // outside the arena where they are.
        data.m_128473_(RETURN); p.f_8924_.m_6846_().m_11302_();
    }

    /**
     * A second call for the same player returns at once. The leader role passes to the earliest
     * remaining member by insertion order. recover runs last, after the session has been updated
     * or closed.
     */
    private static void leave(ServerPlayer p, Session s) {
        if (s.members.remove(p.m_20148_()) == null) return;
        if (s.nativeRaid != null) s.nativeRaid.removeParticipant(p.m_20148_());
        if (s.members.isEmpty()) close(p.f_8924_, s);
        else {
            if (s.leader.equals(p.m_20148_())) s.leader = s.members.keySet().iterator().next();
            syncAll(p.f_8924_, s, false);
        }
        recover(p);
    }

    /**
     * Tears down in this order: bridge state, echoes and boss entity, then the map entry.
     */
    private static void close(MinecraftServer server, Session s) {
        NativeRaidBridge.close(s, server.m_129880_(RaidArena.KEY)); clearEchoes(s); if (s.boss != null) s.boss.m_146870_();
        sessions(server).remove(s.id);
    }

    /**
     * Launches are cancelled before the entities are discarded.
     */
    private static void clearEchoes(Session s) {
        for (Echo e : s.echoes) { AerialCombatService.cancelLaunch(e.entity); e.entity.m_146870_(); }
        s.echoes.clear();
    }

    /**
     * Echoes are removed unless the encounter is in ESCORT or the echo config is on. A new set of
     * five is spawned once per FIGHT phase above 1, tracked by echoPhase. Each echo then runs a
     * small melee loop: pick a target, approach, wind up, strike and recover.
     */
    private static void tickEchoes(Session s, List<ServerPlayer> players, Vec3 center) {
        if (s.encounter.state() != RaidEncounter.State.ESCORT
                && !V1Config.value(V1Config.RAID_ECHOES)) { clearEchoes(s); return; }
        int now = s.encounter.tick();
        List<ServerPlayer> standing = players.stream()
                .filter(p -> s.members.get(p.m_20148_()).status == 0 && p.m_6084_()).toList();
        if (standing.isEmpty()) return;
        if (s.encounter.state() == RaidEncounter.State.FIGHT && s.encounter.phase() > 1
                && s.echoPhase != s.encounter.phase()) {
            clearEchoes(s); s.echoPhase = s.encounter.phase();
            ServerLevel level = standing.get(0).m_284548_();
            // Echo health comes from RaidEchoPolicy and is tracked in the Echo record. The
            // entity's vanilla health only mirrors it.
            double hp = RaidEchoPolicy.health(1_200.0D * s.encounter.difficulty.health
                    * V1Config.value(V1Config.RAID_HEALTH), V1Config.value(V1Config.RAID_ECHO_STRENGTH));
            for (int i = 0; i < 5; i++) {
                RaidBrolyEntity e = RaidContent.BROLY.get().m_20615_(level);
                if (e == null) continue;
                e.echo(true); e.boss(s.encounter.boss); e.bind(s.id);
                e.m_20049_("noeabosses.story_protected");
                e.m_21051_(Attributes.f_22276_).m_22100_(Math.max(1.0D, s.boss.m_21233_()
                        * V1Config.value(V1Config.RAID_ECHO_STRENGTH)));
                e.m_21153_(e.m_21233_());
                double a = i * Math.PI * 2.0D / 5.0D;
                // Echoes are spaced evenly on a ring of radius 9 around the arena centre.
                e.m_7678_(center.f_82479_ + Math.cos(a) * 9.0D, center.f_82480_ + 0.1D, center.f_82481_ + Math.sin(a) * 9.0D, 0, 0);
                e.m_6593_(Component.m_237113_(s.encounter.boss.shortName + " · Echo"));
                e.m_20340_(true);
                // The record is added first, then removed again along with the entity if the spot
                // is blocked or the level rejects the entity.
                Echo echo = new Echo(e, i, hp, now);
                s.echoes.add(echo);
                // An echo whose spot is not clear, or that the level refuses, is dropped.
                if (!UniverseMovement.clear(level, e, Vec3.f_82478_) || !level.m_7967_(e)) {
                    s.echoes.remove(echo); e.m_146870_();
                }
            }
        }
        // Echoes whose entity has died or been removed are pruned before the loop runs.
        s.echoes.removeIf(e -> !e.entity.m_6084_() || e.entity.m_213877_());
        for (Echo e : s.echoes) {
            RaidBrolyEntity b = e.entity;
            b.m_21153_(Math.max(1.0F, (float) (b.m_21233_() * e.health / e.maximum)));
            // While an echo is action-locked or being launched, any wind-up is cancelled and its
            // next strike waits 12 ticks.
            if (StepVanishService.actionLocked(b) || AerialCombatService.launching(b)) {
                e.impactAt = -1;
                e.readyAt = now + 12;
                b.raidPose(3);
                continue;
            }
            // The echo keeps its current target while that target is standing. Otherwise slot mod
            // standing count spreads echoes over the party. Example: with 5 echoes and 2 standing
            // members, slots 0, 2 and 4 take the first and slots 1 and 3 the second.
            ServerPlayer target = standing.stream().filter(p -> p.m_20148_().equals(e.target)).findFirst().orElse(null);
            if (target == null) {
                target = standing.get(e.slot % standing.size());
                e.target = target.m_20148_();
                // A new target gets a short grace period before the first strike.
                e.impactAt = -1;
                e.readyAt = Math.max(e.readyAt, now + 20);
            }
            b.m_6710_(target);
            Vec3 d = target.m_20191_().m_82399_().m_82546_(b.m_20191_().m_82399_());
            float face = (float) (Math.atan2(d.f_82481_, d.f_82479_) * 180.0D / Math.PI) - 90.0F;
            b.m_146922_(face); b.m_5616_(face); b.m_5618_(face);
            double gap = CombatLungeMotion.surfaceGap(b, target);
            b.m_20256_(Vec3.f_82478_);
            // During a 16-tick wind-up the echo holds pose 1. At impact it hits only if the target
            // is still within a gap of 1.5 and passes the visibility check. It then shows pose 2
            // for 6 ticks and cannot wind up again for 32.
            if (e.impactAt >= 0) {
                b.raidPose(1);
                if (now >= e.impactAt) {
                    if (gap <= 1.5D && b.m_142582_(target)) echoHit(target, s, e);
                    b.raidPose(2);
                    e.fireUntil = now + 6; e.impactAt = -1; e.readyAt = now + 32;
                }
                continue;
            }
            // A wind-up starts only within a gap of 1.1 once readyAt has passed. The sound warns
            // the target.
            if (gap <= 1.1D && now >= e.readyAt && b.m_142582_(target)) {
                e.impactAt = now + 16;
                b.raidPose(1);
                target.m_284548_().m_5594_(null, b.m_20183_(), SoundEvents.f_144243_,
                        SoundSource.HOSTILE, 0.22F, 1.80F);
                continue;
            }
            b.raidPose(now < e.fireUntil ? 2 : 0);
            // The echo approaches at most 0.24 per tick, as limited by UniverseMovement. A step
            // that would leave radius 40 or the 0–24 height band above the centre is not taken,
            // and the echo stays still for that tick.
            if (gap > 0.85D) {
                // Approach the target, but only while the next step stays inside the arena.
                Vec3 desired = target.m_20182_().m_82546_(b.m_20182_());
                Vec3 velocity = UniverseMovement.limited(b.m_9236_(), b, desired.m_82541_().m_82490_(0.24D));
                Vec3 predicted = b.m_20182_().m_82549_(velocity);
                if (Math.hypot(predicted.f_82479_ - center.f_82479_, predicted.f_82481_ - center.f_82481_) < 40.0D
                        && predicted.f_82480_ >= center.f_82480_ && predicted.f_82480_ <= center.f_82480_ + 24.0D) {
                    b.m_20256_(velocity);
                    if (velocity.m_82556_() > 1.0E-4D && now >= e.fireUntil) {
                        b.raidPose(4);
                    }
                }
            }
        }
    }

    /**
     * Echo hits have their own configured cooldown, separate from hit()'s 12 ticks. The damage is
     * max health × the policy fraction, with no floor of 1, attributed to the echo entity.
     */
    private static void echoHit(ServerPlayer p, Session s, Echo source) {
        Member m = s.members.get(p.m_20148_());
        int now = s.encounter.tick();
        if (m == null || m.status != 0 || !p.m_6084_()
                || now - m.lastEchoHit < V1Config.value(V1Config.RAID_ECHO_INTERVAL)) return;
        boolean guarded = StatsProvider.get(StatsCapability.INSTANCE, p).map(d -> d.getStatus().isBlocking()).orElse(p.m_21254_());
        double fraction = RaidEchoPolicy.damageFraction(s.encounter.difficulty.damage,
                V1Config.value(V1Config.RAID_ECHO_STRENGTH), V1Config.value(V1Config.RAID_DAMAGE), guarded);
        if (fraction <= 0.0D) return;
        DamageSource hit = new DamageSource(p.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DAMAGE), source.entity);
        // All echoes share one hit cooldown per member.
        m.lastEchoHit = now; p.f_19802_ = 0;
        p.m_6469_(hit, (float) (p.m_21233_() * fraction));
    }

    /**
     * Every teleport faces the player at yaw 180 and pitch 0 and clears their velocity.
     */
    private static void teleport(ServerPlayer p, ServerLevel l, Vec3 v) {
        p.m_8999_(l, v.f_82479_, v.f_82480_, v.f_82481_, 180.0F, 0.0F); p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0;
    }

    private static void tell(ServerPlayer p, String text) {
        p.m_213846_(Component.m_237113_(text));
    }

    /**
     * A player outside any session whose retained native record is unsupported keeps their return
     * data and stays put. Any other player outside a session is sent home through recover. A
     * session member is resynced to their raid.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            NativeRaidBridge.restoreAll(p.f_8924_);
            Session s = session(p);
            if (s == null) {
                if (NativeRaidBridge.retainedParticipant(p.f_8924_, p.m_20148_())) {
                    tell(p, "Your saved raid is paused because its format is unsupported. Its data and return location are retained.");
                } else recover(p);
            }
            else { tell(p, "Your Noea raid is resuming from its saved native encounter."); sync(p, s, true); }
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Session s = session(p);
        // Members of a running native raid stay enrolled so they can resume after reconnecting.
        if (s != null && (s.nativeRaid == null || s.encounter.terminal())) leave(p, s);
    }

    /**
     * Uses the same rule as logout. Online members of finished or non-native sessions are sent
     * home, and running native raids keep their members.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        for (Session s : List.copyOf(sessions(event.getServer()).values())) {
            if (s.nativeRaid == null || s.encounter.terminal()) for (ServerPlayer p : players(event.getServer(), s)) leave(p, s);
        }
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SERVERS.remove(event.getServer()); NativeRaidBridge.clear(); }
    /**
     * Blocks mob spawns as they happen, in addition to the once-per-second sweep in tick. Raid
     * boss entities may still join.
     */
    @SubscribeEvent public static void arenaSpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().m_46472_().equals(RaidArena.KEY) && event.getEntity() instanceof Mob && !(event.getEntity() instanceof RaidBrolyEntity)) event.setCanceled(true);
    }
    @SubscribeEvent public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer().m_9236_().m_46472_().equals(RaidArena.KEY)) event.setCanceled(true);
    }
    @SubscribeEvent public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level l && l.m_46472_().equals(RaidArena.KEY)) event.setCanceled(true);
    }
    @SubscribeEvent public static void arenaUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_46472_().equals(RaidArena.KEY)) event.setCanceled(true);
    }
    /**
     * Only buckets, block items, flint and steel, and fire charges are blocked in the arena. All
     * other items stay usable.
     */
    @SubscribeEvent public static void arenaItems(PlayerInteractEvent.RightClickItem event) {
        if (!event.getLevel().m_46472_().equals(RaidArena.KEY)) return;
        Item item = event.getItemStack().m_41720_();
        if (item instanceof BucketItem || item instanceof BlockItem || item instanceof FlintAndSteelItem || item instanceof FireChargeItem) event.setCanceled(true);
    }
    @SubscribeEvent public static void explosion(ExplosionEvent.Start event) {
        if (event.getLevel().m_46472_().equals(RaidArena.KEY)) event.setCanceled(true);
    }
    /**
     * /noearaid opens the raid UI, and /noearaid leave leaves the current session or, with none,
     * runs recover.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("noearaid").executes(c -> { open(c.getSource().m_81375_()); return 1; })
                .then(Commands.m_82127_("leave").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_(); Session s = session(p);
                    if (s != null) leave(p, s); else recover(p); return 1;
                })));
    }

    /**
     * State for one raid party in one arena slot.
     */
    static final class Session {
        final UUID id;
        /**
         * The leader is mutable. leave hands the role to the earliest remaining member.
         */
        UUID leader;
        final int slot;
        final RaidEncounter encounter;
        /**
         * Insertion order sets entry spots, the boundary return spot and leader succession.
         */
        final LinkedHashMap<UUID, Member> members = new LinkedHashMap<>();
        RaidBrolyEntity boss;
        boolean rewarded;
        /**
         * age is counted in server ticks, counterUntil is an encounter tick, and echoPhase is the
         * phase whose echoes were last spawned.
         */
        int age, counterUntil, echoPhase;
        Vec3 counterPosition;
        final List<Echo> echoes = new ArrayList<>();
        Raid nativeRaid;
        /**
         * Sessions created here start ready. tick skips any session whose native raid is
         * unfinished while ready is false.
         */
        boolean ready = true;
        UUID restoredBoss;
        ListTag restoredEchoes;
        CompoundTag retained = new CompoundTag();
        Session(ServerPlayer p, RaidDifficulty d, int slot, RaidBoss boss) {
            this(UUID.randomUUID(), p.m_20148_(), new RaidEncounter(d, boss), slot);
        }
        Session(UUID id, UUID leader, RaidEncounter encounter, int slot) {
            this.id = id;
            this.leader = leader;
            this.encounter = encounter;
            this.slot = slot;
        }
    }

    /**
     * Per-echo combat state. impactAt of -1 means no wind-up is in progress.
     */
    final static class Echo {
        final RaidBrolyEntity entity;
        final int slot;
        final double maximum;
        CompoundTag retained = new CompoundTag();
        double health;
        UUID target;
        int impactAt = -1, readyAt, fireUntil;
        Echo(RaidBrolyEntity entity, int slot, double maximum, int now) {
            this.entity = entity;
            this.slot = slot;
            this.maximum = maximum;
            health = maximum;
            // First strikes are staggered by slot: slot 0 may strike 40 ticks after spawning and
            // slot 4 after 72.
            readyAt = now + 40 + slot * 8;
        }
    }

    /**
     * Per-player raid state. It is reset at each start, except for id and name.
     */
    static final class Member {
        final UUID id;
        final String name;
        double baseline = 1.0D, contribution;
        /**
         * The tick fields start at -100 so the first hit, attack and echo hit always pass their
         * cooldowns.
         */
        int lastAttack = -100, lastHit = -100, lastEchoHit = -100, activeTicks, revives, reviveProgress;
        int status; // 0 active, 1 downed reviving, 2 eliminated
        /**
         * Attack ids that have already reached this member in the current attempt.
         */
        final Set<Integer> hits = new HashSet<>();
        Vec3 downPosition;
        CompoundTag retained = new CompoundTag();
        Member(ServerPlayer p) { this(p.m_20148_(), p.m_36316_().getName()); }
        Member(UUID id, String name) { this.id = id; this.name = name; }
    }
}
