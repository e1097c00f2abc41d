// Stand-in for the host mod's hair code: faces separated by '|', strands by ',', each a hex colour or '-' when hidden
package com.dragonminez.common.hair;

public class HairCodec {
    public static CustomHair fromCode(String code) {
        if (code == null || code.isBlank()) return null;
        String[] faces = code.trim().split("\\|", -1);
        if (faces.length != CustomHair.HairFace.values().length) return null;
        CustomHair hair = new CustomHair();
        for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
            String[] cells = faces[face.ordinal()].split(",", -1);
            HairStrand[] strands = hair.getStrands(face);
            for (int index = 0; index < Math.min(cells.length, strands.length); index++) {
                String cell = cells[index].trim();
                if (cell.isEmpty() || cell.equals("-")) continue;
                if (!cell.matches("#?[0-9A-Fa-f]{6}")) return null;
                strands[index] = new HairStrand(true, cell.startsWith("#") ? cell : "#" + cell);
            }
        }
        return hair;
    }
}
