// Stand-in for the host mod's custom hair: strands on each face of the head, copied, recoloured and saved to NBT
package com.dragonminez.common.hair;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class CustomHair {
    public enum HairFace {
        FRONT, BACK, LEFT, RIGHT, TOP
    }

    public static final int STRANDS_PER_FACE = 16;

    private final Map<HairFace, HairStrand[]> strands = new EnumMap<>(HairFace.class);

    public CustomHair() {
        for (HairFace face : HairFace.values()) {
            HairStrand[] row = new HairStrand[STRANDS_PER_FACE];
            for (int index = 0; index < row.length; index++) row[index] = new HairStrand(false, "");
            this.strands.put(face, row);
        }
    }

    public HairStrand[] getStrands(HairFace face) {
        return this.strands.get(face);
    }

    public int getVisibleStrandCount() {
        int visible = 0;
        for (HairStrand[] row : this.strands.values()) {
            for (HairStrand strand : row) if (strand != null && strand.isVisible()) visible++;
        }
        return visible;
    }

    public boolean isEmpty() {
        return getVisibleStrandCount() == 0;
    }

    public void setGlobalColor(String color) {
        for (HairStrand[] row : this.strands.values()) {
            for (HairStrand strand : row) if (strand != null) strand.setColor(color);
        }
    }

    /** Hides every strand and drops its colour. */
    public void clear() {
        for (HairStrand[] row : this.strands.values()) {
            for (int index = 0; index < row.length; index++) row[index] = new HairStrand(false, "");
        }
    }

    public CustomHair copy() {
        CustomHair copy = new CustomHair();
        for (HairFace face : HairFace.values()) {
            HairStrand[] source = getStrands(face);
            HairStrand[] target = copy.getStrands(face);
            for (int index = 0; index < target.length; index++) target[index] = source[index] == null ? null : source[index].copy();
        }
        return copy;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (HairFace face : HairFace.values()) {
            CompoundTag row = new CompoundTag();
            HairStrand[] faceStrands = getStrands(face);
            for (int index = 0; index < faceStrands.length; index++) {
                if (faceStrands[index] == null) continue;
                CompoundTag strand = new CompoundTag();
                strand.m_128379_("Visible", faceStrands[index].isVisible());
                strand.m_128359_("Color", faceStrands[index].getColor());
                row.m_128365_(String.valueOf(index), strand);
            }
            tag.m_128365_(face.name(), row);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        for (HairFace face : HairFace.values()) {
            CompoundTag row = tag.m_128469_(face.name());
            HairStrand[] faceStrands = getStrands(face);
            for (int index = 0; index < faceStrands.length; index++) {
                String key = String.valueOf(index);
                if (!row.m_128441_(key)) continue;
                CompoundTag strand = row.m_128469_(key);
                faceStrands[index] = new HairStrand(strand.m_128471_("Visible"), strand.m_128461_("Color"));
            }
        }
    }
}
