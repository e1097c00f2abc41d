/*
 * Checks raid state read from NBT and throws IllegalArgumentException on the first missing,
 * mistyped or out-of-range field. It also writes positions as X/Y/Z compounds that
 * vector(CompoundTag) reads back.
 */
package com.dramenix.noeabosses.raid;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

public final class RaidStateCodec {
    // NBT type ids: 1 = byte, 6 = double, 9 = list, 10 = compound
    public static void types(CompoundTag tag, int type, String... keys) { for (String key:keys) { if(!tag.m_128425_(key,type)) throw new IllegalArgumentException("Invalid raid field "+key); if(type==6 && !Double.isFinite(tag.m_128459_(key))) throw new IllegalArgumentException("Nonfinite "+key); if(type==1 && tag.m_128445_(key)!=0 && tag.m_128445_(key)!=1) throw new IllegalArgumentException("Invalid boolean "+key); } }
    /**
     * The key must hold a list tag. An empty list passes whatever its element type, while a
     * non-empty one must hold compounds and have at most maximum entries.
     */
    public static ListTag compounds(CompoundTag tag, String key, int maximum) { types(tag,9,key); ListTag list=(ListTag) tag.m_128423_(key); if(list.size()>maximum || (!list.isEmpty() && list.m_7264_()!=10)) throw new IllegalArgumentException("Invalid raid list "+key); return list; }
    public static CompoundTag vector(Vec3 pos) { CompoundTag t=new CompoundTag(); t.m_128347_("X",pos.f_82479_); t.m_128347_("Y",pos.f_82480_); t.m_128347_("Z",pos.f_82481_); return t; }
    /**
     * All three coordinates must be finite doubles, so NaN or infinite positions fail here instead
     * of reaching Vec3.
     */
    public static Vec3 vector(CompoundTag tag) { types(tag,6,"X","Y","Z"); return new Vec3(tag.m_128459_("X"),tag.m_128459_("Y"),tag.m_128459_("Z")); }
    private RaidStateCodec() {}
}
