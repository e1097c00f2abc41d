/*
 * Builds Kind 3 state packets that describe a combat moment and hands them to
 * UniverseCombatNetwork; failure uses state, while impact and reposition use trackedState. Every
 * packet carries the effect code, dimension, world time, and both entity ids and UUIDs, so a
 * receiver can match source and victim by either. impact adds branch, stage and a hit position,
 * and reposition adds the path points.
 */
package com.dramenix.noeabosses;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class CombatPresentation {
    private static CompoundTag packet(ServerPlayer player, LivingEntity target, int effect) {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("Kind", 3);
        nbt.m_128405_("Effect", effect);
        nbt.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        nbt.m_128356_("Now", player.m_9236_().m_46467_());
        nbt.m_128405_("Source", player.m_19879_());
        nbt.m_128405_("Victim", target.m_19879_());
        nbt.m_128362_("SourceUUID", player.m_20148_());
        nbt.m_128362_("VictimUUID", target.m_20148_());
        return nbt;
    }

    public static void failure(ServerPlayer player) {
        // A failure names the player as both source and victim, with effect 4.
        UniverseCombatNetwork.state(player, packet(player, player, 4));
    }

    public static void impact(ServerPlayer player, LivingEntity target, int branch, int stage) {
        CompoundTag nbt = packet(player, target, 0);
        nbt.m_128405_("Branch", branch);
        nbt.m_128405_("Stage", stage);
        // The impact position is the centre of the target's bounding box.
        Vec3 at = target.m_20191_().m_82399_();
        nbt.m_128347_("X", at.f_82479_);
        nbt.m_128347_("Y", at.f_82480_);
        nbt.m_128347_("Z", at.f_82481_);
        UniverseCombatNetwork.trackedState(player, nbt);
    }

    public static void reposition(ServerPlayer player, LivingEntity target, Vec3 from, List<Vec3> route, int effect) {
        CompoundTag nbt = packet(player, target, effect);
        ListTag points = new ListTag();
        // The start point is prepended, so a route of three waypoints yields four points.
        for (Vec3 point : Stream.concat(Stream.of(from), route.stream()).toList()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128347_("X", point.f_82479_);
            // Each point is lifted by half of the player's m_20206_ value; the player's value is
            // used for every point, including the start.
            tag.m_128347_("Y", point.f_82480_ + player.m_20206_() * 0.5);
            tag.m_128347_("Z", point.f_82481_);
            points.add(tag);
        }
        nbt.m_128365_("Points", points);
        UniverseCombatNetwork.trackedState(player, nbt);
    }

    private CombatPresentation() {
    }
}
