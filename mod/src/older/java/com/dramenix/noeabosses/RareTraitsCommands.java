/*
 * Builds the "traits" command branch, gated by m_6761_(2), that reads and changes the rare-trait
 * switches kept in RareTraitsSavedData. Each of the four features gets a status query plus
 * world-wide on and off; all but blue_requirements also get a per-player set, and mythic alone
 * gets release to free the single owner slot. toggle flips the world switch and resyncs online
 * players. set checks every target before changing any profile, then updates the profile, world
 * data and sync for each player in turn. applyMutant brings MutantManager's state in line with a
 * requested flag.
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
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("traits")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    context.getSource().m_288197_(() -> Component.m_237113_("Traits: heart, mutant, mythic, blue_requirements. Use on/off for the world, or set <players> true/false for a trait. Heart medicine also cures heart disease."), false);
                    return 1;
                });
        // One loop builds every feature node, with lambdas capturing feature; a name added here
        // also needs a case in set's switch, or set throws IllegalArgumentException for it.
        for (String feature : List.of("heart", "mutant", "mythic", "blue_requirements")) {
            LiteralArgumentBuilder<CommandSourceStack> node = Commands.m_82127_(feature)
            .executes(context -> {
                boolean enabled = RareTraitsSavedData.get(context.getSource().m_81377_()).enabled(feature);
                context.getSource().m_288197_(() -> Component.m_237113_(feature + ": " + (enabled ? "on" : "off")), false);
                return 1;
            })
            .then(Commands.m_82127_("on").executes(context -> toggle(context.getSource(), feature, true)))
            .then(Commands.m_82127_("off").executes(context -> toggle(context.getSource(), feature, false)));
            // blue_requirements has no per-player form, because set's switch has no case for it.
            if (!feature.equals("blue_requirements")) {
                node.then(Commands.m_82127_("set").then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool()).executes(context -> set(context.getSource(), feature, EntityArgument.m_91477_(context, "players"), BoolArgumentType.getBool(context, "enabled"))))));
            }
            if (feature.equals("mythic")) {
                node.then(Commands.m_82127_("release").executes(context -> {
                    RareTraitsSavedData world = RareTraitsSavedData.get(context.getSource().m_81377_());
                    UUID owner = world.mythicOwner();
                    // Release acts on whoever holds the slot, online or not: it clears the owner
                    // and sets RemoveGift on that UUID's stored profile, which releaseMythic's own
                    // m_77762_ call precedes, hence the second call.
                    if (owner != null) {
                        world.releaseMythic(owner);
                        world.profile(owner).m_128379_("RemoveGift", true);
                        world.m_77762_();
                    }
                    context.getSource().m_288197_(() -> Component.m_237113_("The mythical Saiyan slot is now free, including any offline holder. No birth rolls are repeated."), true);
                    return 1;
                }));
            }
            root.then(node);
        }
        return root;
    }
    /**
     * Changes only the world switch and leaves stored profile flags untouched. For mutant, online
     * players whose profile has Mutant get MutantManager status granted or revoked to follow the
     * switch. Reading a profile creates an empty one for players who had none. Players with null
     * stats are skipped, and every other online player is resynced.
     */
    private static int toggle(CommandSourceStack source, String feature, boolean enabled) {
        RareTraitsSavedData world = RareTraitsSavedData.get(source.m_81377_());
        world.enabled(feature, enabled);
        for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
            StatsData stats = BodySwapService.stats(p); if (stats == null) continue;
            if (feature.equals("mutant") && world.profile(p.m_20148_()).m_128471_("Mutant")) applyMutant(p, enabled);
            SaiyanAwakeningService.sync(p, stats);
        }
        source.m_288197_(() -> Component.m_237113_(feature + " is " + (enabled ? "enabled" : "disabled") + " for this world. Saved unlocks and birth rolls are preserved."), true);
        return 1;
    }
    /**
     * Returns 0 after sending an error when a check fails, with nothing changed, otherwise the
     * number of players. Example: mythic true for two players fails because the size is not 1; for
     * one player it passes only when the slot is empty or already theirs.
     */
    public static int set(CommandSourceStack source, String feature, Collection<ServerPlayer> players, boolean enabled) {
        RareTraitsSavedData world = RareTraitsSavedData.get(source.m_81377_());
        if (feature.equals("mythic") && enabled && (players.size() != 1 || world.mythicOwner() != null && !world.ownsMythic(players.iterator().next().m_20148_()))) {
            source.m_81352_(Component.m_237113_("Only one mythical Saiyan may exist in this save. Remove/release the current holder first.")); return 0;
        }
        // All targets are checked before the second loop changes anything, so one unfit player
        // aborts the whole command. Turning a trait off, and heart in either direction, only needs
        // a created character; turning mutant or mythic on also needs
        // SaiyanAwakeningService.saiyan to accept the stats.
        for (ServerPlayer p : players) {
            StatsData stats = BodySwapService.stats(p);
            if (stats == null || !stats.getStatus().isHasCreatedCharacter() || (enabled && !feature.equals("heart") && !SaiyanAwakeningService.saiyan(stats))) {
                source.m_81352_(Component.m_237113_("Trait assignment requires a created Saiyan character: " + p.m_36316_().getName())); return 0;
            }
        }
        for (ServerPlayer p : players) {
            StatsData stats = BodySwapService.stats(p);
            CompoundTag tag = SaiyanAwakeningService.profile(p, stats);
            switch (feature) {
                case "heart" -> tag.m_128379_("Heart", enabled);
                // The profile flag is stored either way, but MutantManager status is granted only
                // while the world mutant switch is on; with the switch off, applyMutant(false)
                // revokes it.
                case "mutant" -> { tag.m_128379_("Mutant", enabled); applyMutant(p, enabled && world.enabled("mutant")); }
                case "mythic" -> {
                    // claimMythic's result is not checked because the earlier check already
                    // ensured one player and a free or owned slot. Turning mythic off releases the
                    // slot only if this player holds it, but sets RemoveGift in every case.
                    if (enabled) { world.claimMythic(p.m_20148_()); tag.m_128379_("MythicRevealed", false); tag.m_128379_("FirstSsj", false); tag.m_128473_("RemoveGift"); }
                    else { world.releaseMythic(p.m_20148_()); tag.m_128379_("RemoveGift", true); }
                }
                default -> throw new IllegalArgumentException(feature);
            }
            // Runs once per player, after that player's profile change and before both syncs.
            world.m_77762_(); SaiyanAwakeningService.sync(p, stats); BodySwapService.sync(p);
        }
        source.m_288197_(() -> Component.m_237113_(feature + " set to " + enabled + " for " + players.size() + " player(s)."), true);
        return players.size();
    }
    /**
     * Calls grant or revoke only when MutantManager's current state differs from the request, so
     * repeating a call changes nothing; null stats returns at once.
     */
    static void applyMutant(ServerPlayer player, boolean enabled) {
        StatsData stats = BodySwapService.stats(player); if (stats == null) return;
        if (enabled) { if (!MutantManager.isMutant(stats)) MutantManager.grant(player, stats); }
        else if (MutantManager.isMutant(stats)) MutantManager.revoke(player, stats);
    }
    private RareTraitsCommands() {}
}
