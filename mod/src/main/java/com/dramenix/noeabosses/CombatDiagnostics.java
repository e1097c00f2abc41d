/*
 * Records a per-player combat ledger for practice sessions and exports it as a tab-separated file.
 * record and resource append rows to the player's ring buffer, resource finds its player through
 * OWNERS, which ties a DMZ Resources object to a player UUID. The per-second tick rebinds that
 * mapping and logs context. Commands under combatpractice start, stop and export sessions and
 * toggle a test override, and logout, dimension change and death stop and export automatically.
 * resource may be labelled through a thread-local scope or else through a stack walk.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class CombatDiagnostics {
    /**
     * At most one session per player UUID; start replaces any earlier one.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Reverse lookup used by resource and watches, since a Resources change carries no player
     * reference.
     */
    private static final Map<Resources, UUID> OWNERS = new ConcurrentHashMap<>();
    /**
     * Filled only by the unlock command and emptied by stop or server shutdown.
     */
    private static final Set<UUID> OVERRIDES = new HashSet<>();
    /**
     * Per-thread label that scope sets, so callers can name the source of resource changes.
     */
    private static final ThreadLocal<String> SCOPE = new ThreadLocal<>();

    private static final class Session {
        final ArrayDeque<String> lines = new ArrayDeque<>();
        final ServerPlayer player;
        Session(ServerPlayer p) { player = p; }
        void add(String line) {
            // At 12,000 rows the oldest row is dropped first, so the buffer never grows past that
            // size.
            if (lines.size() >= 12_000) lines.removeFirst();
            lines.addLast(line);
        }
    }

    public static boolean active(ServerPlayer p) { return SESSIONS.containsKey(p.m_20148_()); }
    public static boolean override(ServerPlayer p) { return OVERRIDES.contains(p.m_20148_()); }

    /**
     * Passing null removes the label, so later resource rows go back to stack-walk attribution;
     * callers should clear it after the labelled block.
     */
    static void scope(String name) {
        if (name == null) SCOPE.remove();
        else SCOPE.set(name);
    }

    public static void record(ServerPlayer p, String type, String detail) {
        Session session = SESSIONS.get(p.m_20148_()); if (session == null) return;
        StatsData s = SensePowerResolver.stats(p);
        // Row layout: game time, type, detail with newlines flattened so each entry stays on one
        // line, position, then stamina and energy, which are blank when stats are null.
        session.add(p.m_9236_().m_46467_() + "\t" + type + "\t" + detail.replace('\n', ' ') + "\t" + p.m_20182_() + "\t" +
                (s == null ? "" : s.getResources().getCurrentStamina() + "\t" + s.getResources().getCurrentEnergy()));
    }

    public static boolean watches(Resources r) { return OWNERS.containsKey(r); }

    public static void resource(Resources r, String kind, float before, float after) {
        UUID id = OWNERS.get(r); Session session = id == null ? null : SESSIONS.get(id);
        // Changes that leave the value equal are skipped, as are resources with no owner or no
        // active session.
        if (session == null || before == after) return;
        String source = SCOPE.get();
        // Without an explicit scope, attribute the change to the nearest mod callers on the stack.
        if (source == null) source = StackWalker.getInstance().walk(frames -> frames
                .filter(f -> !f.getClassName().equals(CombatDiagnostics.class.getName()) && !f.getClassName().equals(Resources.class.getName()))
                .filter(f -> f.getClassName().startsWith("com.dragonminez.") || f.getClassName().startsWith("com.dramenix."))
                .limit(4).map(f -> f.getClassName() + "." + f.getMethodName()).reduce((a, b) -> a + " > " + b).orElse("external"));
        // Row layout: time, "resource", kind, before, after, delta and source; for example,
        // stamina going from 100 to 95 logs a delta of -5.0.
        session.add(session.player.m_9236_().m_46467_() + "\tresource\t" + kind + "\t" + before + "\t" + after + "\t" + (after - before) + "\t" + source);
    }

    public static void start(ServerPlayer p) {
        // The stop without export discards any earlier session unsaved and also clears the
        // player's unlock override.
        stop(p, false); SESSIONS.put(p.m_20148_(), new Session(p));
        StatsData s = SensePowerResolver.stats(p);
        if (s != null) OWNERS.put(s.getResources(), p.m_20148_());
        record(p, "start", "mode=" + RealisticModeService.isEnabled(p.f_8924_) + " nativeCost=" + (s == null ? 0D : s.getStaminaPerHit()));
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) {
        // Runs once every 20 ticks of the player's own tick count, in the END phase, and only for
        // players with a session.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p && active(p) && p.f_19797_ % 20 == 0) {
            StatsData s = SensePowerResolver.stats(p); if (s == null) return;
            // Drops this player's entries whose key is not the current Resources object (compared
            // by reference), so a replaced stats object no longer routes rows here.
            OWNERS.entrySet().removeIf(entry -> entry.getValue().equals(p.m_20148_()) && entry.getKey() != s.getResources());
            OWNERS.put(s.getResources(), p.m_20148_());
            record(p, "resource-context", "rtt=" + CombatLatency.millis(p) + " flight=" + AerialCombatService.flying(s) +
                    " mode=" + s.getStatus().getFlightMode() + " blocking=" + s.getStatus().isBlocking() +
                    " form=" + s.getCharacter().getActiveFormGroup() + "/" + s.getCharacter().getActiveForm() +
                    " maxSTA=" + s.getMaxStamina() + " maxKi=" + s.getMaxEnergy() +
                    " nominalRegenSTA=" + s.getStaminaRegenPerSecond() + " nominalRegenKi=" + s.getEnergyRegenPerSecond(false) +
                    " formDrainSTA=" + s.getEffectiveStaminaDrain() + " formDrainKi=" + s.getEffectiveEnergyDrain());
        }
    }

    public static void stop(ServerPlayer p, boolean export) {
        // Export runs before removal because it reads the session being removed.
        if (export) export(p); SESSIONS.remove(p.m_20148_()); OWNERS.values().removeIf(p.m_20148_()::equals); OVERRIDES.remove(p.m_20148_());
    }

    public static int export(ServerPlayer p) {
        // Returns 1 on a written file, and 0 when there is no session or the write fails;
        // exporting alone leaves the session running.
        Session session = SESSIONS.get(p.m_20148_()); if (session == null) return 0;
        try {
            Path root = Path.of("logs", "noea-combat"); Files.createDirectories(root);
            // Files go under logs/noea-combat relative to the working directory, named by player
            // UUID and current game time.
            Path file = root.resolve(p.m_20148_() + "-" + p.m_9236_().m_46467_() + ".tsv");
            Files.write(file, session.lines);
            p.m_213846_(Component.m_237113_("Combat ledger exported: " + file));
            return 1;
        } catch (IOException e) { p.m_213846_(Component.m_237113_("Combat ledger export failed: " + e.getMessage())); return 0; }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        // The bare combatpractice command only prints the controls guide.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("combatpractice").executes(c -> { c.getSource().m_288197_(() -> Component.m_237113_("Attack ×5: kick. 2 lights + right-click/hold: heavy; 3 + right-click: spin. Double Super Dash: chase; Back + double Super Dash: rear. Incoming ender + fresh right-click: Step Vanish. on|off|export|unlock on|off"), false); return 1; });
        root.then(Commands.m_82127_("on").executes(c -> { ServerPlayer p = c.getSource().m_81375_(); start(p); p.m_213846_(Component.m_237113_("Combat recording ON (12,000-row ring). /noea combatpractice off exports it. Guide preference unchanged.")); return 1; }));
        root.then(Commands.m_82127_("off").executes(c -> { stop(c.getSource().m_81375_(), true); return 1; }));
        root.then(Commands.m_82127_("export").executes(c -> export(c.getSource().m_81375_())));
        // unlock is gated by the source's level-2 check in requires; the other subcommands have no
        // such gate.
        LiteralArgumentBuilder<CommandSourceStack> unlock = Commands.m_82127_("unlock").requires(c -> c.m_6761_(2));
        unlock.then(Commands.m_82127_("on").executes(c -> { ServerPlayer p = c.getSource().m_81375_(); OVERRIDES.add(p.m_20148_()); p.m_213846_(Component.m_237113_("Temporary Step Vanish / Super Dash test override ON; cleared on disconnect, death, dimension change or combat off.")); return 1; }));
        unlock.then(Commands.m_82127_("off").executes(c -> { OVERRIDES.remove(c.getSource().m_81375_().m_20148_()); return 1; }));
        root.then(unlock); return root;
    }

    /**
     * Logout, dimension change and death all stop the session and export it first, matching the
     * clearing promised by unlock on.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) stop(p, true); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) stop(p, true); }
    @SubscribeEvent public static void died(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) stop(p, true); }
    /**
     * Server shutdown clears all state without exporting any ledger.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { SESSIONS.clear(); OWNERS.clear(); OVERRIDES.clear(); }
    private CombatDiagnostics() {}
}
