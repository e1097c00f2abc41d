// Stand-in for Minecraft's chunk position: x and z, packed into a long and back.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {

    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public ChunkPos(long packed) {
        this(m_45592_(packed), m_45602_(packed));
    }

    public static long m_45589_(int x, int z) {
        return (long) x & 4294967295L | ((long) z & 4294967295L) << 32;
    }

    public static int m_45592_(long packed) {
        return (int) (packed & 4294967295L);
    }

    public static int m_45602_(long packed) {
        return (int) (packed >>> 32 & 4294967295L);
    }

    public static long m_151388_(BlockPos pos) {
        return m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    public int m_45604_() {
        return f_45578_ << 4;
    }

    public int m_45605_() {
        return f_45579_ << 4;
    }

    public int m_45608_() {
        return (f_45578_ << 4) + 15;
    }

    public int m_45609_() {
        return (f_45579_ << 4) + 15;
    }

    public int m_151390_() {
        return (f_45578_ << 4) + 8;
    }

    public int m_151393_() {
        return (f_45579_ << 4) + 8;
    }

    public BlockPos m_151394_(int y) {
        return new BlockPos(m_151390_(), y, m_151393_());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.f_45578_ == f_45578_ && pos.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        // Hashes the packed long rather than using Minecraft's own mixing of x and z, so
        // hash-based order differs.
        return Long.hashCode(m_45588_());
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
