/*
 * An immutable timeline for one raid attack: shown from born, active from fire until end, and
 * still shown 16 ticks after. at(tick) gives the zone for a moment in that timeline, moving it
 * only for SWORD, ORBS and WAVE, while Kind holds each attack's title and instruction text.
 */
package com.dramenix.noeabosses.raid;

public record RaidAttack(int id, Kind kind, int born, int fire, int end, RaidGeometry.Zone zone, double damageScale) {
    public enum Kind {
        ERUPTION("Eraser Rain", "LEAVE THE MARKED COLUMNS"),
        BEAM("Gigantic Crossfire", "MOVE BETWEEN THE BEAM LANES"),
        WAVE("Seismic Fury", "JUMP OR FLY ABOVE THE RING"),
        SKY("Sky Breaker", "DESCEND BELOW THE RED CEILING"),
        OMEGA("Omega Blaster", "REACH THE OUTER EDGE"),
        COLLAPSE("Legendary Collapse", "MOVE INTO THE CENTRE"),
        METEOR("Galactic Meteor", "DAMAGE BROLY TO BREAK THE CHARGE - NO SAFE ZONE"),
        RUSH("Berserk Rush", "LEAVE THE DASH LANES OR FLY ABOVE THEM"),
        RIFT("Dimensional Exile", "GET INSIDE THE GOLD PORTAL"),
        SWORD("Phantom Sword", "FOLLOW BEHIND THE SWEEP OR FLY ABOVE IT"),
        ORBS("Hakai Constellation", "AVOID THE ORBITING SPHERES OR FLY ABOVE THEM"),
        REQUIEM("Celestial Requiem", "STACK INSIDE THE BLUE CIRCLE TO SHARE DAMAGE");
        public final String title, instruction;
        Kind(String title, String instruction) { this.title = title; this.instruction = instruction; }
    }

    public RaidAttack {
        // Requires fire at least one tick after born, end after fire with at most 240 ticks
        // between, and a finite damageScale in (0, 4]; end > fire also keeps at() from dividing by
        // zero.
        if (id < 0 || kind == null || zone == null || born < 0 || fire - born < 1 || end <= fire
                || end - fire > 240 || !Double.isFinite(damageScale) || damageScale <= 0 || damageScale > 4)
            throw new IllegalArgumentException("Invalid attack");
    }

    public boolean active(int tick) { return tick >= fire && tick < end; }
    public boolean visible(int tick) { return tick >= born && tick < end + 16; }

    public RaidGeometry.Zone at(double tick) {
        // Clamped, so before fire a moving zone holds its start and after end its final position.
        double progress = Math.max(0, Math.min(1, (tick - fire) / (end - fire)));
        // The sword lane turns a quarter circle over the active span.
        if (kind == Kind.SWORD) return new RaidGeometry.Zone(RaidGeometry.Shape.LANE, zone.x(),
                zone.z(), zone.inner(), zone.outer(), zone.angle() + progress * Math.PI / 2,
                zone.minY(), zone.maxY());
        if (kind == Kind.ORBS) {
            // Orbs sweep three quarters of a circle about (0, 0), keeping the distance of the
            // stored x and z from it; stored (3, 4) stays at radius 5.
            double angle = zone.angle() + progress * Math.PI * 1.5;
            double radius = Math.hypot(zone.x(), zone.z());
            return new RaidGeometry.Zone(RaidGeometry.Shape.DISC, Math.cos(angle) * radius,
                    Math.sin(angle) * radius, 0, zone.outer(), 0, zone.minY(), zone.maxY());
        }
        if (kind != Kind.WAVE) return zone;
        // A ring 2.2 wide grows from radius 4 to 40; halfway through it spans 19.8 to 22.
        double radius = 4 + 36 * progress;
        return new RaidGeometry.Zone(RaidGeometry.Shape.RING, zone.x(), zone.z(),
                Math.max(0, radius - 2.2), radius, 0, zone.minY(), zone.maxY());
    }
}
