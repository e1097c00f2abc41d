/*
 * Wraps another VertexConsumer, blends each vertex color toward (175, 65, 255) by tint, and
 * forwards only the quads that pass a hash-based dissolve test. Vertex attributes are buffered per
 * vertex until four are complete, and then the whole quad is either replayed to the wrapped
 * consumer or dropped.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.mojang.blaze3d.vertex.VertexConsumer;

final class ErasureVertexConsumer implements VertexConsumer {
    private final VertexConsumer out;
    private final float dissolve;
    private final float tint;
    /**
     * One row per quad vertex: columns 0–2 hold position, 3–6 color, 7–8 the m_7421_ pair, 9–10
     * m_7122_, 11–12 m_7120_, and 13–14 the first two normal components.
     */
    private final double[][] v = new double[4][15];
    /**
     * count is the vertex row being filled; quad numbers completed quads and seeds the hash.
     */
    private int count, quad;

    ErasureVertexConsumer(VertexConsumer out, float dissolve, float tint) {
        this.out = out;
        this.dissolve = dissolve;
        this.tint = tint;
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { v[count][0]=x; v[count][1]=y; v[count][2]=z; return this; }
    /**
     * Blend example: with tint 0.5 and red 255, the stored red is 255*0.5 + 175*0.5 = 215; tint 0
     * keeps the input and tint 1 gives the fixed color.
     */
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
        v[count][3] = r * (1 - tint) + 175 * tint;
        v[count][4] = g * (1 - tint) + 65 * tint;
        v[count][5] = b * (1 - tint) + 255 * tint;
        v[count][6] = a;
        return this;
    }
    @Override public VertexConsumer m_7421_(float u, float w) { v[count][7]=u; v[count][8]=w; return this; }
    @Override public VertexConsumer m_7122_(int u, int w) { v[count][9]=u; v[count][10]=w; return this; }
    @Override public VertexConsumer m_7120_(int u, int w) { v[count][11]=u; v[count][12]=w; return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { v[count][13]=x; v[count][14]=y; normalZ[count]=z; return this; }

    /** Normal Z of each buffered vertex, kept as float. */
    private final float[] normalZ = new float[4];
    /** Buffers a full quad, then drops it when its hash falls below the dissolve fraction. */
    @Override
    public void m_5752_() {
        // The attribute setters write into v[count], so count must only advance here; after the
        // fourth vertex it wraps back to 0.
        if (++count < 4) return;
        count = 0;
        // quad increments once per completed quad, so the keep-or-drop choice depends only on the
        // quad's position in this consumer's sequence.
        long hash = DeepSpaceTravel.mix64(++quad * 734123L);
        // The low 16 bits become a fraction in [0, 1]; dissolve 0 keeps every quad, and a larger
        // dissolve drops a larger share.
        if (((hash & 65535L) / 65535.0F) < dissolve) return;
        for (int i = 0; i < 4; i++) {
            double[] q = v[i];
            // Stored doubles are cast back with truncation, so a blended red of 122.5 is sent as
            // 122.
            out.m_5483_(q[0], q[1], q[2]).m_6122_((int)q[3], (int)q[4], (int)q[5], (int)q[6])
               .m_7421_((float)q[7], (float)q[8]).m_7122_((int)q[9], (int)q[10])
               .m_7120_((int)q[11], (int)q[12]).m_5601_((float)q[13], (float)q[14], normalZ[i]).m_5752_();
        }
    }
    /**
     * Overwrites the color columns of all four rows with the raw values, without the tint blend.
     */
    @Override public void m_7404_(int r, int g, int b, int a) { for (double[] q : v){q[3]=r;q[4]=g;q[5]=b;q[6]=a;} }
    @Override public void m_141991_() {}
}
