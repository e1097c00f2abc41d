/*
 * Builds a "traits" command tree for heart, mutant, mythic and blue_requirements, where each
 * feature node can report its world switch and turn it on or off, every feature except
 * blue_requirements can be set per player, and mythic can also be released. World switches and the
 * single mythic holder live in RareTraitsSavedData, while per-player flags live in the profile tag
 * from SaiyanAwakeningService.profile. Both toggle and set finish by pushing state back to players
 * through SaiyanAwakeningService.sync. applyMutant brings MutantManager's state in line with the
 * wanted flag, and in both paths a player is granted mutant status only when the profile Mutant
 * flag and the world mutant switch are both on.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.util.MutantManager;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RareTraitsCommands {
    /**
     * Returns the builder without attaching it, so it does nothing until it is added under a
     * parent command.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("traits")
                .requires(s -> s.m_6761_(2))
                .executes(c -> {
                    c.getSource().m_288197_(() -> Component.m_237113_("Traits: heart, mutant, mythic, blue_requirements. Use on/off for the world, or set <players> true/false for a trait. Heart medicine also cures heart disease."), false);
                    return 1;
                });
        // Each lambda captures this iteration's feature string, so every node reports and changes
        // only its own feature.
        for (String feature : List.of("heart", "mutant", "mythic", "blue_requirements")) {
            LiteralArgumentBuilder<CommandSourceStack> node = Commands.m_82127_(feature)
                    .executes(c -> {
                        // Reads only the world-wide switch, never any player's profile flag.
                        boolean enabled = RareTraitsSavedData.get(c.getSource().m_81377_()).enabled(feature);
                        c.getSource().m_288197_(() -> Component.m_237113_(feature + ": " + (enabled ? "on" : "off")), false);
                        return 1;
                    })
                    .then(Commands.m_82127_("on").executes(c -> toggle(c.getSource(), feature, true)))
                    .then(Commands.m_82127_("off").executes(c -> toggle(c.getSource(), feature, false)));
            // blue_requirements gets no set branch because set has no case for it and would throw
            // IllegalArgumentException from its default arm.
            if (!feature.equals("blue_requirements")) node.then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                            .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                    .executes(c -> set(c.getSource(), feature,
                                            EntityArgument.m_91477_(c, "players"),
                                            BoolArgumentType.getBool(c, "enabled"))))));
            // Releases by UUID from saved data, so a holder who is offline is freed too; if no one
            // holds the slot, nothing changes but the message is still sent.
            if (feature.equals("mythic")) node.then(Commands.m_82127_("release").executes(c -> {
                RareTraitsSavedData world = RareTraitsSavedData.get(c.getSource().m_81377_());
                UUID owner = world.mythicOwner();
                if (owner != null) {
                    world.releaseMythic(owner);
                    // Marks RemoveGift on the stored profile, the same flag that set with false
                    // writes for a released holder.
                    world.profile(owner).m_128379_("RemoveGift", true);
                    world.m_77762_();
                }
                c.getSource().m_288197_(() -> Component.m_237113_("The mythical Saiyan slot is now free, including any offline holder. No birth rolls are repeated."), true);
                return 1;
            }));
            root.then(node);
        }
        return root;
    }
    /**
     * Changes only the world switch and leaves every profile flag alone, then refreshes each
     * online player who has stats; offline players are not touched here.
     */
    private static int toggle(CommandSourceStack source, String feature, boolean enabled) {
        RareTraitsSavedData world = RareTraitsSavedData.get(source.m_81377_());
        world.enabled(feature, enabled);
        for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
            StatsData stats = BodySwapService.stats(p);
            if (stats == null) continue;
            // Only players whose profile already carries Mutant are granted or revoked, so turning
            // mutant on never grants it to anyone without the flag.
            if (feature.equals("mutant") && world.profile(p.m_20148_()).m_128471_("Mutant"))
                applyMutant(p, enabled);
            SaiyanAwakeningService.sync(p, stats);
        }
        source.m_288197_(() -> Component.m_237113_(feature + " is " + (enabled ? "enabled" : "disabled") + " for this world. Saved unlocks and birth rolls are preserved."), true);
        return 1;
    }
    /**
     * Checks every target first and applies changes only afterwards, so one invalid player aborts
     * the command before any profile is edited; on success it returns the number of players.
     */
    public static int set(CommandSourceStack source, String feature, Collection<ServerPlayer> players, boolean enabled) {
        RareTraitsSavedData w = RareTraitsSavedData.get(source.m_81377_());
        if (feature.equals("mythic") && enabled) {
            // Because && binds tighter than ||, a mythic grant needs exactly one target, and that
            // target must either find the slot free or already hold it: with A as holder, setting
            // B is rejected while setting A again passes.
            if (players.size() != 1 || w.mythicOwner() != null && !w.ownsMythic(players.iterator().next().m_20148_())) {
                source.m_81352_(Component.m_237113_("Only one mythical Saiyan may exist in this save. Remove/release the current holder first."));
                return 0;
            }
        }
        for (ServerPlayer p : players) {
            StatsData st = BodySwapService.stats(p);
            if (st == null || !st.getStatus().isHasCreatedCharacter()) {
                source.m_81352_(Component.m_237113_("Trait assignment requires a created character: " + p.m_36316_().getName()));
                return 0;
            }
            // Only granting mythic needs a Saiyan; removing it works on any created character.
            if (enabled && feature.equals("mythic") && !SaiyanAwakeningService.saiyan(st)) {
                source.m_81352_(Component.m_237113_("The mythical Saiyan trait requires a Saiyan character: " + p.m_36316_().getName()));
                return 0;
            }
        }
        for (ServerPlayer p : players) {
            StatsData st = BodySwapService.stats(p);
            CompoundTag tag = SaiyanAwakeningService.profile(p, st);
            switch (feature) {
                case "heart" -> tag.m_128379_("Heart", enabled);
                // The Mutant flag is always stored as given, but the actual grant waits for the
                // world switch: setting true while mutant is off stores the flag, and a later
                // toggle on grants it.
                case "mutant" -> { tag.m_128379_("Mutant", enabled); applyMutant(p, enabled && w.enabled("mutant")); }
                // A new holder starts with MythicRevealed and FirstSsj cleared and any pending
                // RemoveGift removed; a release instead claims nothing and sets RemoveGift.
                case "mythic" -> { if (enabled) { w.claimMythic(p.m_20148_()); tag.m_128379_("MythicRevealed", false); tag.m_128379_("FirstSsj", false); tag.m_128473_("RemoveGift"); }
                    else { w.releaseMythic(p.m_20148_()); tag.m_128379_("RemoveGift", true); } }
                // Only reachable when set is called directly with another name; it throws on the
                // first player, before any tag is written.
                default -> throw new IllegalArgumentException(feature);
            }
            // Runs m_77762_ and both syncs once for each player, straight after that player's tag
            // edit.
            w.m_77762_(); SaiyanAwakeningService.sync(p, st); BodySwapService.sync(p);
        }
        source.m_288197_(() -> Component.m_237113_(feature + " set to " + enabled + " for " + players.size() + " player(s)."), true);
        return players.size();
    }

    /**
     * Works the same however often it is called: it grants only when the player is not yet mutant,
     * revokes only when they are, and does nothing if the player has no stats.
     */
    static void applyMutant(ServerPlayer player, boolean enabled) {
        StatsData stats = BodySwapService.stats(player);
        if (stats == null) return;
        if (enabled) {
            if (!MutantManager.isMutant(stats)) MutantManager.grant(player, stats);
        } else if (MutantManager.isMutant(stats)) MutantManager.revoke(player, stats);
    }
    private RareTraitsCommands() {}
}
