// Stand-in for Minecraft's nibble array of light values: 4096 values of 0..15 in 2048 bytes.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final byte[] data;

    public DataLayer() {
        this(new byte[2048]);
    }

    public DataLayer(byte[] data) {
        if (data.length != 2048) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        this.data = data;
    }

    public DataLayer m_62569_() {
        return new DataLayer(data.clone());
    }
}
