/*
 * Picks a surface material, water colour, biome name and orbital map colour for a planet or moon
 * from its integer type p and a terrain sample. discover can promote an ordinary planet of kind 0
 * or 3 to the rare GLASS or TOXIC type, using a seeded roll, distance and temperature. material
 * checks moon types first, then the LUNAR theme, glass, exotic planets and toxic, and finally the
 * terrain theme. orbitColor samples PlanetTerrainShape, takes either a water colour or a material
 * colour, then scales each RGB channel by a light factor.
 */
package com.dramenix.noeabosses;

public final class PlanetSurfaceStyle {
    /**
     * Type codes for the two rare planets; normalize keeps them only where rare(p) holds for kind
     * 0 or 3, and otherwise folds them into 0..5.
     */
    public static final int GLASS = 6, TOXIC = 7, TOXIC_WATER_COLOR = 9092918;

    /**
     * Each constant pairs a block id with a packed 0xRRGGBB colour, which orbitColor splits into
     * channels.
     */
    public enum Material {
        GRASS("grass_block", 7907660), SAND("sand", 14405535), RED_SAND("red_sand", 12216360),
        SNOW("snow_block", 15529204), ICE("packed_ice", 9351388), MYCELIUM("mycelium", 8550017),
        BASALT("basalt", 5263444), BLACKSTONE("blackstone", 3156530), END_STONE("end_stone", 14342561),
        TERRACOTTA("terracotta", 9985603), RED_SANDSTONE("red_sandstone", 11295009), LIGHT_GRAY("light_gray_concrete", 8224115),
        GRAY("gray_concrete", 3619390), CALCITE("calcite", 14672092), PINK("pink_concrete", 13985167),
        MAGENTA("magenta_concrete", 11088031), SLIME_BLOCK("slime_block", 8698445), HONEY_BLOCK("honey_block", 13210925),
        HONEYCOMB("honeycomb_block", 14591294), IRON("iron_block", 12501184), MAGMA("magma_block", 12078614),
        AMETHYST("amethyst_block", 9861564), OBSIDIAN("obsidian", 2630450), SOUL_SOIL("soul_soil", 5324855),
        MOSS("moss_block", 5992757), PURPUR("purpur_block", 10844324), YELLOW_CLAY("yellow_terracotta", 12164177),
        RED_CLAY("red_terracotta", 10441024), BLUE_ICE("blue_ice", 7644883), GLASS_CYAN("cyan_stained_glass", 1481636),
        GLASS_BLUE("blue_stained_glass", 4218059), GLASS_PURPLE("purple_stained_glass", 9787588), GLASS_MAGENTA("magenta_stained_glass", 12997821),
        GLASS_PINK("pink_stained_glass", 15307695), GLASS_AMBER("orange_stained_glass", 15376452);
        public final String block; public final int rgb; Material(String b, int c) { block=b; rgb=c; }
    }
    /**
     * Indexed by Sample.biome(), whose values run 0..7; GRASS is listed twice so that biomes 0 and
     * 1 both map to it.
     */
    private static final Material[] TOP = {Material.GRASS, Material.GRASS, Material.SAND, Material.RED_SAND, Material.SNOW, Material.ICE, Material.MYCELIUM, Material.BASALT};
    private static final Material[] GLASS_COLORS = {Material.GLASS_CYAN, Material.GLASS_BLUE, Material.GLASS_PURPLE, Material.GLASS_MAGENTA, Material.GLASS_PINK, Material.GLASS_AMBER};
    public static boolean rare(int p) { return p == GLASS || p == TOXIC || ExoticWorlds.planet(p); }
    /**
     * && binds tighter than ||, so p is kept for kind 0 or 3 when rare, or for kind 1 when it is
     * an exotic moon; anything else is folded into 0..5, e.g. normalize(2, 7) gives 1.
     */
    public static int normalize(int kind, int p) { return (kind == 0 || kind == 3) && rare(p) || kind == 1 && ExoticWorlds.moon(p) ? p : Math.floorMod(p, 6); }
    /**
     * PlanetTerrainShape.theme takes this value mod 6 as a Theme index, so GLASS terrain is
     * GLACIAL and TOXIC terrain is VERDANT.
     */
    public static int terrainPalette(int p) { return p == GLASS ? 2 : p == TOXIC ? 0 : ExoticWorlds.terrain(p); }
    public static int discover(long seed, int kind, int ordinary, double distance, double temperature, boolean enabled, int chance, double minimum) {
        if (!enabled || (kind != 0 && kind != 3) || distance < minimum) return ordinary;
        long r = V095CustomPlanetPolicy.mix64(seed ^ 0x52415245574F524CL);
        // chance is a percentage: floorMod yields 0..99, so a chance of 100 or more always passes
        // and 0 or less never does.
        if (Math.floorMod(r, 100) >= chance) return ordinary;
        // Below -35 gives GLASS and strictly between 0 and 42 gives TOXIC; e.g. 20 gives TOXIC,
        // while -35, -10, 0 and 42 all stay ordinary.
        return temperature < -35 ? GLASS : temperature > 0 && temperature < 42 ? TOXIC : ordinary;
    }
    public static Material material(PlanetTerrainShape.Sample s, int p, long seed, int x, int z) {
        // Case 34 puts MAGMA only where |detail| < 0.035, which gives thin seams along the zero
        // line of the detail noise.
        if (ExoticWorlds.moon(p)) return switch (p) {
            case 32 -> s.detail()<-.15?Material.BLUE_ICE:Material.ICE;
            case 33 -> s.biome()==1?Material.BASALT:s.biome()==2?Material.CALCITE:Material.YELLOW_CLAY;
            case 34 -> Math.abs(s.detail())<0.035?Material.MAGMA:s.biome()==1?Material.BASALT:Material.OBSIDIAN;
            case 35 -> s.biome()==2?Material.AMETHYST:s.biome()==1?Material.BLUE_ICE:Material.CALCITE;
            default -> s.biome()==1?Material.BASALT:s.biome()==2?Material.TERRACOTTA:Material.RED_CLAY; };
        // Moon samples always carry the LUNAR theme, so moon types not matched above end here,
        // with biome 0, 1 or 2 picking the shade.
        if (s.theme() == PlanetTerrainShape.Theme.LUNAR) return s.biome()==0 ? Material.LIGHT_GRAY : s.biome()==1 ? Material.GRAY : Material.CALCITE;
        if (p == GLASS) {
            long cell = glassCell(seed, x, z);
            // glassCell clears the sign bit in the hash, so floorMod stays non-negative and the
            // whole of a cell shares one colour; cells flagged as border are drawn as BLACKSTONE.
            return (cell & Long.MIN_VALUE) != 0 ? Material.BLACKSTONE : GLASS_COLORS[Math.floorMod(cell, GLASS_COLORS.length)];
        }
        if (ExoticWorlds.planet(p)) return switch (p) {
            case 8 -> Material.SLIME_BLOCK;
            case 9 -> s.detail()>.05?Material.HONEYCOMB:Material.HONEY_BLOCK;
            case 10 -> Material.GRASS;
            case 11 -> s.detail()>.08?Material.IRON:s.detail()<-.3?Material.MAGMA:Material.BLACKSTONE;
            case 12 -> s.detail()>.2?Material.MOSS:Material.MYCELIUM;
            // The 83 cut sits just under the base height of 84 that PlanetTerrainShape.sample adds
            // relief to.
            case 13 -> s.height()<83?Material.SAND:Material.GRASS;
            case 14 -> s.detail()>.05?Material.AMETHYST:s.detail()< -.4?Material.CALCITE:Material.BASALT;
            case 15 -> s.detail()<-.1?Material.MAGMA:Material.BASALT;
            case 16 -> s.detail()>.3?Material.PURPUR:Material.END_STONE;
            default -> Material.MOSS; };
        if (p == TOXIC) return s.detail() > 0.18 ? Material.MAGENTA : Material.PINK;
        // VERDANT, GLACIAL and DUNE fall to the default case and use TOP by biome.
        return switch (s.theme()) {
            case CRIMSON -> s.detail()>.28 ? Material.TERRACOTTA : s.detail()<-.3 ? Material.RED_SANDSTONE : Material.RED_SAND;
            case VOLCANIC -> s.detail()>.2 ? Material.BASALT : Material.BLACKSTONE;
            case ASTRAL -> s.detail()>.4 ? Material.END_STONE : TOP[s.biome()];
            default -> TOP[s.biome()]; };
    }
    /** Voronoi cell hash for the glass mosaic; the sign bit marks points near a cell border. */
    private static long glassCell(long seed, int x, int z) {
        // Cells are 64 blocks wide; floorDiv keeps negative coordinates in the correct cell, e.g.
        // x = -1 gives cx = -1 rather than 0.
        int cx=Math.floorDiv(x,64), cz=Math.floorDiv(z,64); double best=Double.MAX_VALUE,second=best; long atom=0;
        // Scanning the 3x3 neighbourhood finds the nearest and second-nearest feature points; cell
        // indices enter the hash mod 16, so the mosaic repeats every 1024 blocks, the planet
        // width.
        for(int dx=-1;dx<=1;dx++)for(int dz=-1;dz<=1;dz++){ int ax=cx+dx,az=cz+dz; long h=V095CustomPlanetPolicy.mix64(seed^Math.floorMod(ax,16)*341873128712L^Math.floorMod(az,16)*132897987541L);
            // Each feature point lies 12..51 blocks into its cell, with its offsets taken from h
            // and from h shifted right by 20 bits.
            double d=Math.hypot(x-(ax*64+12+Math.floorMod(h,40)),z-(az*64+12+Math.floorMod(h>>>20,40))); if(d<best){second=best;best=d;atom=h&Long.MAX_VALUE;} else second=Math.min(second,d);} 
        // A point whose two nearest distances differ by under 1.6 is marked as border.
        return second-best<1.6 ? atom | Long.MIN_VALUE : atom;
    }
    /**
     * TOXIC and types 8, 13 and 12 have their own water colours; every other type shares the last
     * one.
     */
    public static int water(int p) { return p == TOXIC ? TOXIC_WATER_COLOR : p == 8 ? 7707448 : p == 13 ? 3258298 : p == 12 ? 6509731 : 4159204; }
    /**
     * A non-empty ExoticWorlds name wins, then the GLASS and TOXIC names, then fallback.
     */
    public static String biome(int p, String fallback) { return !ExoticWorlds.biome(p).isEmpty() ? ExoticWorlds.biome(p) : p == GLASS ? "prismatic" : p == TOXIC ? "toxic" : fallback; }
    public static int orbitColor(long id, long seed, int p, boolean moon, int x, int z) {
        // Only VERDANT and ASTRAL themes below height 78 count as ocean, so low ground in other
        // themes still shows land.
        PlanetTerrainShape.Sample s=PlanetTerrainShape.sample(id,seed,x,z,moon,p); boolean ocean=PlanetTerrainShape.ocean(s.theme())&&s.height()<78;
        int base=ocean?water(p):material(s,p,seed,x,z).rgb;
        // On land at height 80 and above, planets 10, 17 and 12 override the material colour;
        // moons skip these overrides.
        if(!ocean&&!moon){if(p==10&&s.height()>=80)base=s.detail()>.15?13935037:15445957; if(p==17&&s.height()>=80)base=4545845; if(p==12&&s.height()>=80&&s.detail()>.1)base=11093842;}
        // Ocean brightens toward the shore: height 55 gives 0.53 and 77 gives about 0.865; land
        // uses 0.86 plus 0.14 times detail.
        double light=ocean?0.53+0.35*Math.max(0,(s.height()-55)/23.0):0.86+0.14*s.detail();
        // Moons are shaded by the height difference across 4 blocks, clamped to 0.52..1.12; e.g.
        // west 2 higher than east with detail 0 gives 0.88 + 0.15 = 1.03.
        if(moon){int east=PlanetTerrainShape.sample(id,seed,x+2,z,true,p).height();int west=PlanetTerrainShape.sample(id,seed,x-2,z,true,p).height(); light=Math.max(0.52,Math.min(1.12,0.88+(west-east)*0.075+s.detail()*0.12));}
        // Each channel is capped at 255, so a light factor above 1 cannot spill into the
        // neighbouring byte; the top byte stays 0.
        int out=0; for(int c=16;c>=0;c-=8) out|=(int)Math.min(255,((base>>c)&255)*light)<<c; return out;
    }
    private PlanetSurfaceStyle() {}
}
