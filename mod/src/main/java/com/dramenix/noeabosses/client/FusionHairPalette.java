/*
 * Recolours a fused character's hair strands, either in one colour or split between two
 * contributors, and returns how many visible strands were painted.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FusionAppearancePolicy;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStrand;

import java.util.Locale;

public final class FusionHairPalette {

	public static int applyComposition(CustomHair hair, int composed, int primary, int secondary,
			boolean reverse) {
		// When both contributors are zero and a composed colour exists, every visible strand gets
		// that colour. Otherwise strands are split, and the global colour is then overwritten with
		// the composed one.
		if (primary == 0 && secondary == 0 && composed != 0) {
			return applyUniform(hair, composed);
		}
		int visible = applyTwoContributor(hair, primary, secondary, reverse);
		if (hair != null) {
			hair.setGlobalColor(hex(composed));
		}
		return visible;
	}

	public static int applyUniform(CustomHair hair, int color) {
		if (hair == null) {
			return 0;
		}
		int visible = 0;
		String hex = hex(color);
		for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
			HairStrand[] strands = hair.getStrands(face);
			for (int index = 0; index < strands.length; index++) {
				if (strands[index] != null && strands[index].isVisible()) {
					strands[index].setColor(hex);
					visible++;
				}
			}
		}
		hair.setGlobalColor(hex);
		return visible;
	}

	public static int applyTwoContributor(CustomHair hair, int primary, int secondary, boolean reverse) {
		if (hair == null) {
			return 0;
		}
		int visibleStrand = 0;
		for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
			HairStrand[] strands = hair.getStrands(face);
			for (int index = 0; index < strands.length; index++) {
				if (strands[index] == null || !strands[index].isVisible()) {
					continue;
				}
				// The counter advances only for visible strands, so ownership is assigned over
				// painted strands alone. Owner 1 gets the secondary colour and any other owner the
				// primary.
				int owner = FusionAppearancePolicy.hairOwner(visibleStrand++, 2, reverse);
				int color = owner == 1 ? secondary : primary;
				strands[index].setColor(hex(color));
			}
		}
		hair.setGlobalColor(hex(FusionAppearancePolicy.mixRgb(primary, secondary)));
		return visibleStrand;
	}

	private static String hex(int color) {
		// Masks off the top byte, so 0xFF112233 becomes "112233".
		return String.format(Locale.ROOT, "%06X", color & 0xFFFFFF);
	}

	private FusionHairPalette() {
	}
}
