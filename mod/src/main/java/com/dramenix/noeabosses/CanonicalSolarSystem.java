/*
 * Defines a fixed set of named bodies and a ring of asteroids, each built once during static
 * initialization from a name-derived id, listed coordinates and tier. They are exposed as
 * unmodifiable lists and an id lookup. Lookups by id drive the canonical, protected-world and
 * naming checks, while isInsideProtectedRegion tests a point against a fixed circle around the
 * centre.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CanonicalSolarSystem {
	public static final double CENTER_X = -175.0D;
	public static final double CENTER_Z = 700.0D;
	public static final double PROCEDURAL_CLEARANCE = 3450.0D;
	public static final long SUN_ID = stableId("Sun");
	public static final long MARS_ID = stableId("Mars (Mether)");
	public static final long NAMEK_ID = stableId("Planet Namek");
	public static final long BEERUS_ID = stableId("Beerus's Planet");
	private static final List<Body> BODIES = List.of(
			body(4990360384047042373L, "Earth - Final Story World", 0, 112, 700, 6, 0, 0),
			body(5570758461820454209L, "Earth's Moon", 238, 132, 700, 2, 0, 1),
			body(SUN_ID, "The Sun", 2_700, 158, -950, 12, 0, 4),
			body("Mercury (Metaliana)", 400, 106, 655, 3, 4, 0),
			body("Venus (Vutis)", 500, 126, 1_250, 4, 5, 0),
			body(MARS_ID, "Mars (Mether)", -750, 118, 1_200, 4, 3, 0),
			body("Phobos", -655, 156, 1_290, 1, 2, 1), body("Deimos", -855, 96, 1_105, 1, 4, 1),
			body("Jupiter (Jovius)", -1_350, 158, -50, 8, 1, 2),
			body("Jovius I", -1_135, 96, -140, 3, 0, 1),
			body("Jovius II", -1_200, 190, 80, 3, 4, 1),
			body("Jovius III", -1_390, 232, 175, 4, 5, 1),
			body("Jovius IV", -1_530, 104, -265, 4, 2, 1),
			body("Jovius V", -1_620, 176, 25, 5, 3, 1),
			body("Jovius VI", -1_275, 82, 230, 5, 0, 1),
			body("Jovius VII", -1_675, 220, -190, 6, 1, 1),
			body("Saturn (Sronia)", -350, 148, 2_450, 8, 4, 3),
			body("Aran Ryutan", -110, 88, 2_730, 5, 3, 0),
			body("Alternaimas", -710, 208, 2_705, 5, 0, 0),
			body("Anceladus", -520, 92, 2_250, 4, 2, 1),
			body("Uranus (Ulandos)", -1_650, 145, 1_850, 8, 2, 3),
			body("Harut", -1_485, 210, 2_040, 5, 1, 1),
			body("Neptune (Nodonerrth)", -2_450, 142, 2_100, 9, 0, 2),
			body("Tira Triton", -2_660, 94, 1_945, 6, 5, 1),
			body(NAMEK_ID, "Planet Namek", 3_000, 136, 900, 7, 0, 0),
			body(BEERUS_ID, "Beerus's Planet", 1_800, 150, -1_900, 10, 3, 0));
	/**
	 * This must stay declared after BODIES, because static fields initialize in order and an
	 * earlier position would index a null list.
	 */
	private static final Map<Long, Body> BY_ID = indexBodies();
	private static final List<Asteroid> ASTEROID_BELT = createAsteroidBelt();

	public static List<Body> bodies() {
		return BODIES;
	}

	public static List<Asteroid> asteroidBelt() {
		return ASTEROID_BELT;
	}

	public static Body body(long id) {
		return BY_ID.get(id);
	}

	public static boolean isCanonical(long id) {
		return BY_ID.containsKey(id);
	}

	public static boolean isProtectedWorld(long id) {
		return id == 4990360384047042373L || id == NAMEK_ID;
	}

	public static String nameFor(long id) {
		Body body = body(id);
		return body == null ? null : body.name();
	}

	/**
	 * Compares squared distances to skip a square root, with a strict bound, so a point exactly
	 * 3450 units east of the centre, at x 3275 and z 700, counts as outside.
	 */
	public static boolean isInsideProtectedRegion(double x, double z) {
		double dx = x - CENTER_X;
		double dz = z - CENTER_Z;
		return dx * dx + dz * dz < PROCEDURAL_CLEARANCE * PROCEDURAL_CLEARANCE;
	}

	public static long stableId(String name) {
		return V095CustomPlanetPolicy.stableId(name);
	}

	private static Body body(String name, double x, double y, double z, int tier, int palette, int kind) {
		return body(stableId(name), name, x, y, z, tier, palette, kind);
	}

	private static Body body(long id, String name, double x, double y, double z, int tier, int palette, int kind) {
		// Stored coordinates are whatever SystemPlacement.position returns for the name and listed
		// values, not the literals themselves.
		double[] position = SystemPlacement.position(name, x, y, z);
		return new Body(id, name, position[0], position[1], position[2], tier, palette, kind,
				CelestialDestructionBalance.requiredPower(kind, tier),
				V095CustomPlanetPolicy.mix64(id ^ 0x55aa73d17e9b4c2fL));
	}

	private static Map<Long, Body> indexBodies() {
		Map<Long, Body> map = new LinkedHashMap<>();
		// A repeated id would leave only the later body in the lookup, while BODIES would still
		// list both.
		for (Body body : BODIES)
			map.put(body.id(), body);
		// Map.copyOf gives an unmodifiable map and does not keep the insertion order of the linked
		// map.
		return Map.copyOf(map);
	}

	private static List<Asteroid> createAsteroidBelt() {
		List<Asteroid> asteroids = new ArrayList<>();
		for (int index = 0; index < 28; index++) {
			long seed = V095CustomPlanetPolicy.mix64(0x41535445524F4944L + index * 0x9e3779b97f4a7c15L);
			// Bits 17 to 24 of the seed give 0 to 255, so each of the 28 evenly spaced angles is
			// pushed forward by up to about 0.5 radians.
			double angle = Math.PI * 2.0D * index / 28.0D + ((seed >>> 17) & 0xffL) / 512.0D;
			// The radius runs from 720 up to 720 plus 255 times 0.55, which is 860.25, around the
			// centre at x -485 and z 700.
			double radius = 720.0D + ((seed >>> 29) & 0xffL) * 0.55D;
			// Height is 105 plus 0 to 114, and size is 2 to 5, both from floorMod, so negative
			// seeds still give non-negative offsets.
			asteroids.add(new Asteroid(stableId("Sol Asteroid " + index),
					-485.0D + Math.cos(angle) * radius,
					105.0D + Math.floorMod(seed, 115L),
					700.0D + Math.sin(angle) * radius,
					seed,
					2.0F + Math.floorMod(seed >>> 11, 4L)));
		}
		return List.copyOf(asteroids);
	}

	public record Body(long id, String name, double x, double y, double z, int tier, int palette, int kind,
			double power, long seed) {
	}

	public record Asteroid(long id, double x, double y, double z, long seed, float radius) {
	}

	private CanonicalSolarSystem() {
	}
}
