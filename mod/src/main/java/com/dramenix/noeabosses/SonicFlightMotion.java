/*
 * Works out the flight heading and the largest per-tick speed an entity can keep without hitting
 * blocks, the world border or unloaded chunks. steer gives a unit heading. clearance sweeps the
 * entity's box along that heading across three ticks of movement, in half-block steps, and returns
 * the speed of the furthest clear step. It also flags a stop caused by an unloaded chunk, so
 * callers can tell waiting for chunks to load apart from a real obstacle.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Collision-aware speed resolution for flight. */
public final class SonicFlightMotion {
  /**
   * speed is in blocks per tick; loading is true only when the sweep stopped at an unloaded chunk.
   */
  public record Clearance(double speed, boolean loading) {}

  /** Blends toward the current look vector. */
  public static Vec3 steer(Vec3 current, Vec3 look) {
    if (current.m_82556_() < .01) return look.m_82541_();
    // The result is 65% current heading and 35% look. If the two nearly cancel out, it falls back
    // to the look vector alone.
    Vec3 blended =
        current.m_82541_().m_82490_(.65).m_82549_(look.m_82541_().m_82490_(.35));
    return blended.m_82556_() < .001 ? look.m_82541_() : blended.m_82541_();
  }

  /**
   * Tests several small AABBs along the complete three-tick movement. Unloaded
   * chunks are reported as loading, and the world border or solid geometry
   * clips the movement to the furthest sampled position that remains clear.
   */
  public static Clearance clearance(
      LivingEntity entity, Vec3 horizontal, double speed) {
    // The limit of 6 matches the Tier II ceiling in SonicFlightPolicy.speed. Any other speed,
    // including a bad one, returns zero.
    if (!Double.isFinite(speed) || speed <= 0 || speed > 6 || !Double.isFinite(horizontal.m_82556_()))
      return new Clearance(0, false);
    Level level = entity.m_9236_();
    Vec3 direction = horizontal.m_82541_();
    if (direction.m_82556_() < .5) return new Clearance(0, false);
    double distance = speed * 3;
    double clearDistance = 0;
    boolean loading = false;
    // Samples are half a block apart: speed 2 gives a distance of 6 and 12 samples.
    int samples = (int) Math.ceil(distance / .5);
    AABB origin = entity.m_20191_();
    for (int i = 1; i <= samples; i++) {
      double sample = distance * i / samples;
      // Each box spans from the last clear position to the new sample, so a thin obstacle between
      // two samples is not skipped.
      AABB box =
          origin.m_82383_(direction.m_82490_(clearDistance))
              .m_82369_(direction.m_82490_(sample - clearDistance))
              .m_82377_(.03, -1.0E-3, .03);
      if (!level.m_6857_().m_61935_(box)) break;
      // Shifting right by 4 turns block coordinates into chunk coordinates.
      int minX = BlockPos.m_274561_(box.f_82288_, 0, box.f_82290_).m_123341_() >> 4;
      int maxX = BlockPos.m_274561_(box.f_82291_, 0, box.f_82293_).m_123341_() >> 4;
      int minZ = BlockPos.m_274561_(box.f_82288_, 0, box.f_82290_).m_123343_() >> 4;
      int maxZ = BlockPos.m_274561_(box.f_82291_, 0, box.f_82293_).m_123343_() >> 4;
      boolean allLoaded = true;
      for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
        if (!level.m_7726_().m_5563_(x, z)) allLoaded = false;
      if (!allLoaded) {
        loading = true;
        break;
      }
      if (!level.m_45756_(entity, box)) break;
      clearDistance = sample;
    }
    // The clear distance is turned back into a per-tick speed: 4.5 clear blocks out of 6 gives
    // 1.5.
    return new Clearance(Math.min(speed, clearDistance / 3), loading);
  }

  private SonicFlightMotion() {}
}
