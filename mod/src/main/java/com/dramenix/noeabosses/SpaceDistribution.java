package com.dramenix.noeabosses;

/**
 * Deterministic placement of bodies in 256-block sectors.
 *
 * <p>Each sector hashes to at most one candidate, offset 48 to 207 blocks into the sector. A candidate
 * is kept only if no lower-ranked neighbouring candidate lies within the clearance distance.</p>
 */
public final class SpaceDistribution {
	public static final int SECTOR = 256;
	public static final double CLEARANCE = 700.0D;

	public static long id(long seed, int sectorX, int sectorZ) {
		return V095CustomPlanetPolicy.mix64(seed ^ sectorX * 341873128712L
				^ sectorZ * 132897987541L);
	}
	public static double x(int sectorX, long id) { return sectorX * (double) SECTOR + 48.0D + Math.floorMod(id, 160L); }
	public static double z(int sectorZ, long id) { return sectorZ * (double) SECTOR + 48.0D + Math.floorMod(id >>> 17, 160L); }

	public static boolean present(long seed, int sectorX, int sectorZ) {
		return present(seed, sectorX, sectorZ, V1Config.value(V1Config.PLANET_FAMILY_CLEARANCE));
	}

	/** Same as the configured check, but with an explicit clearance distance. */
	public static boolean present(long seed, int sectorX, int sectorZ, double clearanceBlocks) {
		long id = V095CustomPlanetPolicy.mix64(id(seed, sectorX, sectorZ));
		if (Math.floorMod(id >>> 3, 100) >= 48) return false;

		double x = x(sectorX, id);
		double z = z(sectorZ, id);
		int radius = (int) Math.ceil((clearanceBlocks + 160.0D) / SECTOR);
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				if (dx == 0 && dz == 0) continue;
				long other = V095CustomPlanetPolicy.mix64(id(seed, sectorX + dx, sectorZ + dz));
				if (Math.floorMod(other >>> 3, 100) < 48
						&& Long.compareUnsigned(other, id) < 0) {
					double deltaX = x - x(sectorX + dx, other);
					double deltaZ = z - z(sectorZ + dz, other);
					if (deltaX * deltaX + deltaZ * deltaZ < clearanceBlocks * clearanceBlocks) return false;
				}
			}
		}
		return true;
	}

	public static boolean blackHoleCandidate(long id) {
		return Math.floorMod(id >>> 47, 173L) == 0
				&& Math.floorMod(V095CustomPlanetPolicy.mix64(id ^ 0x48415a415244L), 8) == 0;
	}

	public static boolean blackHole(long seed, int sectorX, int sectorZ) {
		long id = V095CustomPlanetPolicy.mix64(id(seed, sectorX, sectorZ));
		if (!blackHoleCandidate(id)) return false;
		double x = x(sectorX, id);
		double z = z(sectorZ, id);

		// Black holes keep at least 3,400 blocks between each other.
		for (int dx = -14; dx <= 14; dx++) {
			for (int dz = -14; dz <= 14; dz++) {
				if (dx == 0 && dz == 0) continue;
				long other = V095CustomPlanetPolicy.mix64(id(seed, sectorX + dx, sectorZ + dz));
				if (blackHoleCandidate(other) && Long.compareUnsigned(other, id) < 0) {
					double deltaX = x - x(sectorX + dx, other);
					double deltaZ = z - z(sectorZ + dz, other);
					if (deltaX * deltaX + deltaZ * deltaZ < 3_400.0D * 3_400.0D) return false;
				}
			}
		}
		return true;
	}

	private SpaceDistribution() {}
}
