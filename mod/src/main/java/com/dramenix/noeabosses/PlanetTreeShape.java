/*
 * Builds a small tree from a seed as a list of voxel offsets above an anchor, with trunk voxels
 * marked. A Random seeded once picks the type and the trunk height. Type 1 stacks shrinking leaf
 * discs up the trunk; the other types place a top crown plus branches that end in crowns. Voxels
 * are keyed by position in a LinkedHashMap, so output follows insertion order and leaves never
 * overwrite logs.
 */
package com.dramenix.noeabosses;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Deterministic anchored tree models. */
public final class PlanetTreeShape {
    public static final int RADIUS = 5;
    public record Voxel(int x, int y, int z, boolean trunk) { }
    public record Shape(int style, List<Voxel> voxels) { }

    public static Shape create(long seed) { return create(seed, false); }
    public static Shape cherry(long seed) { return create(seed, true); }

    private static Shape create(long seed, boolean cherry) {
        // Cherry trees skip the type roll, and every later r call depends on this order, so
        // inserting or reordering calls changes every tree grown from the same seed.
        Random r = new Random(seed); int type = cherry ? 3 : r.nextInt(3);
        int trunkH = cherry ? 6+r.nextInt(4) : 7+r.nextInt(5); Map<String, Voxel> voxels = new LinkedHashMap<>();
        for (int y=1;y<=trunkH;y++) put(voxels, 0, y, 0, true);
        if (type == 1) for (int y=3;y<=trunkH+1;y++) {
            // The radius shrinks from 3 toward 1 up the trunk, layers with y % 3 == 1 lose one
            // more, and the layer above the trunk is a single tip voxel.
            int rad = y==trunkH+1?0:Math.max(1,3-(y-3)*3/Math.max(1,trunkH-3)); if (y%3==1&&rad>1) rad--;
            // The +1 rounds each disc a little wider than a true circle.
            for(int x=-rad;x<=rad;x++)for(int z=-rad;z<=rad;z++) if(x*x+z*z<=rad*rad+1) put(voxels,x,y,z,false);
        } else {
            crown(voxels,0,trunkH+1,0,cherry?3:2,2,seed); int branches=cherry?4:3; double a0=r.nextDouble()*Math.PI*2;
            for(int b=0;b<branches;b++){ double a=a0+b*Math.PI*2/branches+(r.nextDouble()-.5)*.5; int d=cherry?3:2+r.nextInt(2);
                int x=(int)Math.round(Math.cos(a)*d), z=(int)Math.round(Math.sin(a)*d), y=trunkH-1+r.nextInt(3);
                branch(voxels,0,trunkH-3,0,x,y,z); crown(voxels,x,y+1,z,cherry?3:2,2,seed+b*71L);
                if(cherry&&r.nextBoolean()) crown(voxels,x,y-1,z,2,1,seed+b*109L); }
        }
        return new Shape(type, List.copyOf(voxels.values()));
    }

    private static void branch(Map<String,Voxel> v,int x,int y,int z,int tx,int ty,int tz){
        // Steps one axis at a time, x then z then y, so the logs form a connected staircase.
        put(v,x,y,z,true); while(x!=tx||y!=ty||z!=tz){ if(x!=tx){x+=Integer.signum(tx-x);put(v,x,y,z,true);} if(z!=tz){z+=Integer.signum(tz-z);put(v,x,y,z,true);} if(y!=ty){y+=Integer.signum(ty-y);put(v,x,y,z,true);} }
    }
    private static void crown(Map<String,Voxel> v,int cx,int cy,int cz,int hr,int hy,long seed){
        // Voxels with f between 1 and 1.2 are dropped when their hash mod 4 is 0, which roughens
        // the edge; the crown's seed keeps this pattern fixed.
        for(int x=-hr;x<=hr;x++)for(int y=-hy;y<=hy;y++)for(int z=-hr;z<=hr;z++){double f=(double)x*x/(hr*hr)+(double)z*z/(hr*hr)+(double)y*y/(hy*hy); if(f>1.2)continue; if(f>1&&Math.floorMod(V095CustomPlanetPolicy.mix64(seed+x*31+y*79+z*191),4)==0)continue; put(v,cx+x,cy+y,cz+z,false);}
    }
    /**
     * Skips y below 1 so nothing is placed at or under the anchor; a log replaces any voxel
     * already there, but a leaf never does.
     */
    private static void put(Map<String,Voxel> v,int x,int y,int z,boolean log){ if(y<1)return; String k=x+":"+y+":"+z; if(log||!v.containsKey(k))v.put(k,new Voxel(x,y,z,log)); }
    private PlanetTreeShape() { }
}
