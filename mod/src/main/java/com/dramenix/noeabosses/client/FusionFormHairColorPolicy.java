/*
 * Returns a fresh three-component copy of a form's hair colour only when its override flag is
 * explicitly true and the array has at least three values.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.common.config.FormConfig;

public final class FusionFormHairColorPolicy {

	private FusionFormHairColorPolicy() {
	}

	public static float[] authoredRgb(FormConfig.FormData form) {
		if (form == null || !Boolean.TRUE.equals(form.hasHairColorOverride())) {
			return null;
		}
		float[] rgb = form.getRgbHairColor();
		if (rgb == null || rgb.length < 3) {
			return null;
		}
		return new float[]{rgb[0], rgb[1], rgb[2]};
	}
}
