/*
 * Keeps a server-side sensing session for each player and, every fifth tick, builds a snapshot tag
 * that it sends to that player through SenseNetwork. The snapshot holds nearby power signals, an
 * optional surge alert, the tracked target and, when needed, the remembered masters. Client
 * requests arrive through request, which edits the persistent SenseMemory tag and marks the
 * session dirty so the next snapshot resends the master list. Sessions sit in a static map keyed
 * by player UUID and hold only short-lived scan state, which is reset on dimension change, clone,
 * logout and server stop. Interacting with a master stores a waypoint in the same memory.
 */
package com.dramenix.noeabosses.sense;

import com.dramenix.noeabosses.PlanetMissionData;
import com.dramenix.noeabosses.PlanetMissionSignals;
import com.dramenix.noeabosses.V090DialogueTracker;
import com.dragonminez.common.init.entities.MastersEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SenseService {
    /**
     * Sessions keyed by player UUID, created lazily with computeIfAbsent so any handler can be the
     * first to run for a player.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static final class Session {
        /**
         * Surge detectors for each entity, pruned each scan to the entities still in the filtered
         * list.
         */
        final Map<UUID, SurgeWindow> surges = new HashMap<>();
        /**
         * Last threat tier of each entity, passed back into SensePolicy.threat as the previous
         * tier; an entity seen for the first time starts from 1.
         */
        final Map<UUID, Integer> tiers = new HashMap<>();
        /**
         * Ids that were actually sent as signals on the latest scan; request action 2 uses this so
         * a player can only track a live entity it was shown.
         */
        final Set<UUID> authorized = new HashSet<>();
        /**
         * Last accepted tick for each request action 0–5; starting at -1000 lets the first request
         * of every action pass the 3-tick limit.
         */
        final long[] requestAt = {-1000, -1000, -1000, -1000, -1000, -1000};
        /**
         * Earliest tick at which a new surge alert may be chosen; it is set 60 ticks ahead on a
         * dimension change and 30 ticks ahead after each alert.
         */
        long nextAlert;
        long lastScan;
        /**
         * Empty at first, so the first scan always counts as a dimension change and resets the
         * session.
         */
        String dimension = "";
        /**
         * Display mode, clamped to 0–3; any nonzero value keeps scanning on even when detection is
         * off.
         */
        int display;
        /**
         * When true, the next snapshot includes the masters list; it starts true so the first
         * snapshot carries that list.
         */
        boolean dirty = true;
    }

    /**
     * Applies one client action: 0 sets the display mode, 1 sets detection, 2 tracks an id, 3
     * clears tracking, 4 toggles a pin and 5 turns the display on. The rate-limit stamp is written
     * before the switch, so a request refused by a later early return still uses up that action's
     * 3 ticks but saves nothing.
     */
    public static void request(ServerPlayer player, SenseNetwork.Request request) {
        Session session = SESSIONS.computeIfAbsent(player.m_20148_(), ignored -> new Session());
        long now = player.m_9236_().m_46467_();
        // Each action is rate-limited to once every 3 ticks
        if (request.action() < 0 || request.action() >= session.requestAt.length || now - session.requestAt[request.action()] < 3L) return;
        session.requestAt[request.action()] = now;
        // Every branch edits this one tag in place, and the single save below persists it.
        CompoundTag data = SenseMemory.read(player);
        switch (request.action()) {
            // Clamps the value, so 7 becomes 3 and -2 becomes 0.
            case SenseNetwork.DISPLAY -> session.display = Math.max(0, Math.min(3, request.value()));
            // Clearing the surge windows means that after detection changes, surges are measured
            // against fresh samples only.
            case SenseNetwork.DETECTION -> { data.m_128379_("Detection", request.value() != 0); session.surges.clear(); }
            case SenseNetwork.TRACK -> {
                if (!SenseAccess.eligible(player)) return;
                CompoundTag stored = SenseMemory.find(data, request.id());
                PlanetMissionData store = PlanetMissionData.get(player.m_284548_());
                CompoundTag current = store.signal(request.id());
                // A mission signal counts as an objective only if the player is authorized for its
                // planet.
                boolean authorizedObjective = current != null && store.authorized(current.m_128454_("Planet"), player.m_20148_());
                Entity observed = player.m_284548_().m_8791_(request.id());
                boolean stationary = SenseMasterRegistry.get(player.m_284548_()).signal(player, request.id()) != null;
                // Tracking is allowed for a remembered entry, an authorized objective, a master
                // registry signal, or a live entity that was in the last sent signals and is still
                // detectable; anything else is dropped without saving.
                if (stored == null && !authorizedObjective && !stationary
                        && !(observed instanceof LivingEntity && session.authorized.contains(request.id()) && SenseAccess.detectable(player, (LivingEntity) observed))) return;
                data.m_128362_("Tracked", request.id());
                // The Waypoint flag is true only when a stored entry or a mission supplies the
                // position, so masters and live entities without one get false.
                data.m_128379_("Waypoint", stored != null || authorizedObjective);
                data.m_128379_("Objective", authorizedObjective);
            }
            // All three keys are removed together so the tick never sees Objective or Waypoint
            // left over without Tracked.
            case SenseNetwork.CLEAR -> { data.m_128473_("Tracked"); data.m_128473_("Waypoint"); data.m_128473_("Objective"); }
            case SenseNetwork.PIN -> {
                CompoundTag stored = SenseMemory.find(data, request.id());
                if (stored == null) return;
                stored.m_128379_("Pinned", !stored.m_128471_("Pinned"));
            }
            // Turns the display on without lowering a higher mode that is already set.
            case SenseNetwork.REFRESH -> session.display = Math.max(1, session.display);
            default -> { return; }
        }
        SenseMemory.save(player, data);
        // Marking the session dirty makes the next snapshot resend the masters list with any new
        // pins.
        session.dirty = true;
    }

    /**
     * Runs only for server players at the END phase, and only when game time plus entity id is a
     * multiple of 5, which spreads scans across ticks. For example, at time 100 an id of 7 is
     * skipped (107 % 5 = 2) while an id of 10 scans.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        long now = player.m_9236_().m_46467_();
        // Scan every 5 ticks, staggered per player by entity id
        if ((now + player.m_19879_()) % SensePolicy.SCAN_TICKS != 0) return;
        Session session = SESSIONS.computeIfAbsent(player.m_20148_(), ignored -> new Session());
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        if (!dimension.equals(session.dimension)) {
            session.surges.clear();
            session.authorized.clear();
            session.tiers.clear();
            session.dimension = dimension;
            session.dirty = true;
            // No surge alert can be chosen during the first 60 ticks in a new dimension.
            session.nextAlert = now + 60L;
        }
        CompoundTag saved = SenseMemory.read(player);
        // Drops a tracked objective once its mission signal is gone or the player loses
        // authorization for its planet, and saves the cleared state.
        if (saved.m_128471_("Objective") && saved.m_128403_("Tracked")) {
            PlanetMissionData missions = PlanetMissionData.get(player.m_284548_());
            CompoundTag signal = missions.signal(saved.m_128342_("Tracked"));
            if (signal == null || !missions.authorized(signal.m_128454_("Planet"), player.m_20148_())) {
                saved.m_128473_("Tracked");
                saved.m_128473_("Waypoint");
                saved.m_128473_("Objective");
                SenseMemory.save(player, saved);
            }
        }
        boolean demo = SenseDemoService.active(player);
        // Demo mode replaces the tracked target with the demo target, clears the waypoint and
        // objective flags and, below, forces detection on.
        if (demo) {
            saved = saved.m_6426_();
            saved.m_128362_("Tracked", SenseDemoService.target(player));
            saved.m_128379_("Waypoint", false);
            saved.m_128379_("Objective", false);
        }
        boolean eligible = SenseAccess.eligible(player);
        boolean detection = SenseMemory.detection(saved) || demo;
        CompoundTag root = new CompoundTag();
        root.m_128359_("Dimension", dimension);
        root.m_128379_("Eligible", eligible);
        root.m_128379_("Detection", detection);
        root.m_128379_("Demo", demo);
        if (saved.m_128403_("Tracked")) {
            root.m_128362_("Tracked", saved.m_128342_("Tracked"));
            root.m_128379_("Waypoint", saved.m_128471_("Waypoint"));
            root.m_128379_("Objective", saved.m_128471_("Objective"));
        }
        // The masters list is sent only on snapshots that follow a change, which keeps the rest of
        // the snapshots small.
        if (session.dirty) {
            root.m_128365_("Masters", SenseMemory.masters(saved).m_6426_());
            session.dirty = false;
        }
        ListTag signals = new ListTag();
        // Scanning needs an eligible player plus detection, a nonzero display mode or a tracked
        // target; otherwise the else branch drops all per-entity state.
        if (eligible && (detection || session.display != 0 || saved.m_128403_("Tracked"))) {
            double myPower = SensePowerResolver.released(player);
            List<LivingEntity> filtered = new ArrayList<>();
            UUID sidebarTarget = saved.m_128403_("Tracked") ? saved.m_128342_("Tracked") : SenseNetwork.NONE;
            // For an objective, the tracked id belongs to a mission signal, so it is swapped for
            // the mission's entity UUID to give that live entity priority.
            if (saved.m_128471_("Objective")) {
                CompoundTag missionSignal = PlanetMissionData.get(player.m_284548_()).signal(sidebarTarget);
                if (missionSignal != null && missionSignal.m_128403_("Entity")) sidebarTarget = missionSignal.m_128342_("Entity");
            }
            UUID target = sidebarTarget;
            // Candidates are ordered target first, then players, then everything else by
            // descending released power, and capped at 128.
            SenseSources.loaded(player.m_284548_()).stream()
                    .filter(entity -> SenseAccess.observable(player, entity))
                    .sorted(Comparator.comparingInt((LivingEntity entity) -> entity.m_20148_().equals(target) ? 0 : entity instanceof Player ? 1 : 2)
                            .thenComparing(Comparator.comparingDouble(SensePowerResolver::released).reversed()))
                    .limit(SensePolicy.MAX_CANDIDATES)
                    .forEach(filtered::add);
            // The target is still added if it is detectable but was filtered out or cut by the
            // cap; when the list is full it replaces the last entry.
            Entity forcedEntity = player.m_284548_().m_8791_(target);
            if (forcedEntity instanceof LivingEntity forced && SenseAccess.detectable(player, forced) && !filtered.contains(forced)) {
                if (filtered.size() == SensePolicy.MAX_CANDIDATES) filtered.remove(filtered.size() - 1);
                filtered.add(forced);
            }
            // Power is measured once per entity, so the second sort and the loop below use the
            // same values.
            Map<UUID, Double> measuredPowers = new HashMap<>();
            for (LivingEntity entity : filtered) measuredPowers.put(entity.m_20148_(), SensePowerResolver.released(entity));
            // This second sort keeps the target first but then orders by power alone, so players
            // no longer rank above stronger entities.
            filtered.sort(Comparator.comparingInt((LivingEntity entity) -> entity.m_20148_().equals(target) ? 0 : 1)
                    .thenComparing(Comparator.comparingDouble((LivingEntity entity) -> measuredPowers.get(entity.m_20148_())).reversed()));
            Set<UUID> stillVisible = new HashSet<>();
            session.authorized.clear();
            LivingEntity dangerous = null;
            for (LivingEntity entity : filtered) {
                UUID id = entity.m_20148_();
                stillVisible.add(id);
                double power = measuredPowers.get(id);
                // The previous tier, or 1 for a new entity, goes into SensePolicy.threat, and the
                // result is stored for the next scan.
                int tier = SensePolicy.threat(power, myPower, session.tiers.getOrDefault(id, 1));
                session.tiers.put(id, tier);
                // An alert needs detection on and both f_19797_ values above 100. sample runs
                // before the dangerous and nextAlert checks, so every window keeps collecting
                // samples, but only the first surging entity in sorted order is chosen.
                if (detection && player.f_19797_ > 100 && entity.f_19797_ > 100
                        && session.surges.computeIfAbsent(id, ignored -> new SurgeWindow()).sample(now, power, myPower)
                        && dangerous == null && now >= session.nextAlert) dangerous = entity;
                // Entities with zero power still update their tier and surge state but are never
                // sent; after 24 signals the loop only updates state.
                if (power <= 0.0D || signals.size() >= SensePolicy.MAX_SIGNALS) continue;
                CompoundTag signal = new CompoundTag();
                signal.m_128362_("Id", id);
                // The real name, cut to 64 characters, is sent only within 48 blocks (compared
                // against 48*48 = 2304) and when the m_142582_ check passes; otherwise the name is
                // hidden.
                signal.m_128359_("Name", player.m_20280_(entity) <= 48.0D * 48.0D && player.m_142582_(entity)
                        ? entity.m_5446_().getString().substring(0, Math.min(64, entity.m_5446_().getString().length())) : "Unknown signature");
                signal.m_128405_("Tier", tier);
                signal.m_128347_("Radius", SensePolicy.radius(power, myPower));
                // Exact power is included only when SenseAccess.canReadExact allows it; otherwise
                // only the tier and radius hint at strength.
                if (SenseAccess.canReadExact(player, entity, power)) signal.m_128347_("Power", power);
                // Positions are snapped to a 4-block grid
                signal.m_128347_("X", Math.rint(entity.m_20185_() / 4.0D) * 4.0D);
                signal.m_128347_("Y", Math.rint(entity.m_20186_() / 4.0D) * 4.0D);
                signal.m_128347_("Z", Math.rint(entity.m_20189_() / 4.0D) * 4.0D);
                signals.add(signal);
                // Only ids that were actually sent become trackable, and each sent entity is
                // passed to PlanetMissionSignals.discover.
                session.authorized.add(id);
                PlanetMissionSignals.discover(player, entity);
            }
            // Entities no longer in the filtered list lose their surge window and tier, so they
            // start fresh if they come back.
            session.surges.keySet().retainAll(stillVisible);
            session.tiers.keySet().retainAll(stillVisible);
            // If the alerted entity missed the 24-signal cut, it is added as an anonymous
            // signature with tier and radius but no power, replacing the last signal when the list
            // is full.
            if (dangerous != null) {
                boolean present = false;
                for (Tag raw : signals) present |= ((CompoundTag) raw).m_128342_("Id").equals(dangerous.m_20148_());
                if (!present) {
                    if (signals.size() >= SensePolicy.MAX_SIGNALS) signals.remove(signals.size() - 1);
                    CompoundTag signal = new CompoundTag();
                    signal.m_128362_("Id", dangerous.m_20148_());
                    signal.m_128359_("Name", "Unknown signature");
                    signal.m_128405_("Tier", session.tiers.get(dangerous.m_20148_()));
                    signal.m_128347_("Radius", SensePolicy.radius(measuredPowers.get(dangerous.m_20148_()), myPower));
                    signal.m_128347_("X", Math.rint(dangerous.m_20185_() / 4.0D) * 4.0D);
                    signal.m_128347_("Y", Math.rint(dangerous.m_20186_() / 4.0D) * 4.0D);
                    signal.m_128347_("Z", Math.rint(dangerous.m_20189_() / 4.0D) * 4.0D);
                    signals.add(signal);
                    session.authorized.add(dangerous.m_20148_());
                }
                // The vector between the two entities' m_146892_ positions is sent as the alert
                // direction.
                Vec3 direction = dangerous.m_146892_().m_82546_(player.m_146892_()).m_82541_();
                root.m_128347_("AlertX", direction.f_82479_);
                root.m_128347_("AlertY", direction.f_82480_);
                root.m_128347_("AlertZ", direction.f_82481_);
                root.m_128405_("AlertTier", session.tiers.get(dangerous.m_20148_()));
                session.nextAlert = now + 30L;
                root.m_128362_("AlertId", dangerous.m_20148_());
            }
            // Master registry signals come last: the tracked master goes to index 0 and replaces
            // the last signal if the list is full, while other masters only fill free slots up to
            // 24.
            SenseMasterRegistry masters = SenseMasterRegistry.get(player.m_284548_());
            List<UUID> masterIds = new ArrayList<>(masters.ids());
            masterIds.sort(Comparator.comparingInt(id -> id.equals(target) ? 0 : 1));
            for (UUID id : masterIds) {
                CompoundTag signal = masters.signal(player, id);
                if (signal == null) continue;
                if (id.equals(target)) {
                    if (signals.size() >= SensePolicy.MAX_SIGNALS) signals.remove(signals.size() - 1);
                    signals.add(0, signal);
                } else if (signals.size() < SensePolicy.MAX_SIGNALS) signals.add(signal);
                else break;
            }
        } else {
            // With scanning off, all per-entity state is dropped, so surges and tiers restart from
            // scratch when scanning resumes.
            session.surges.clear();
            session.authorized.clear();
            session.tiers.clear();
        }
        root.m_128365_("Signals", signals);
        session.lastScan = now;
        // Mission waypoints are sent on every scan, even when no signals were gathered.
        root.m_128365_("Objectives", PlanetMissionSignals.waypoints(player));
        SenseNetwork.send(player, root);
    }

    /**
     * Runs at the lowest priority and skips cancelled events, so a master is remembered only for
     * interactions no other handler cancelled. It needs a live master within 6 blocks (squared 36)
     * that passes the m_142582_ check, a player failing m_5833_, and a non-blank id from
     * V090DialogueTracker. It stores the exact position, dimension and game time as a waypoint.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof MastersEntity master)
                || !master.m_6084_()
                || player.m_5833_()
                || player.m_20280_(master) > 6.0D * 6.0D
                || !player.m_142582_(master)) {
            return;
        }
        String id = V090DialogueTracker.masterId(master);
        if (id.isBlank()) return;
        CompoundTag waypoint = new CompoundTag();
        waypoint.m_128362_("Id", master.m_20148_());
        waypoint.m_128359_("Name", master.m_5446_().getString());
        waypoint.m_128359_("Master", id);
        waypoint.m_128359_("Dimension", master.m_9236_().m_46472_().m_135782_().toString());
        waypoint.m_128347_("X", master.m_20185_());
        waypoint.m_128347_("Y", master.m_20186_());
        waypoint.m_128347_("Z", master.m_20189_());
        waypoint.m_128356_("Seen", master.m_9236_().m_46467_());
        CompoundTag data = SenseMemory.read(player);
        SenseMemory.remember(data, waypoint);
        SenseMemory.save(player, data);
        SESSIONS.computeIfAbsent(player.m_20148_(), ignored -> new Session()).dirty = true;
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        SenseMemory.save(event.getEntity(), SenseMemory.read(event.getOriginal()));
        SESSIONS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.remove(event.getEntity().m_20148_()); }

    /**
     * Clears both the session map and the per-level entity cache.
     */
    @SubscribeEvent public static void stopped(ServerStoppingEvent ignored) { SESSIONS.clear(); SenseSources.clear(); }

    private SenseService() {}
}
