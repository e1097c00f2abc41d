// Stand-in for the host mod's aura effect state: whether a player's forms throw lightning and in which colour
package com.dragonminez.client.render.effects;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

public class AuraFxState {
    /** Lightning shows while the active form or the stacked form has it. */
    public static boolean formLightning(StatsData stats) {
        FormConfig.FormData form = stats.getCharacter().getActiveFormData();
        FormConfig.FormData stack = stats.getCharacter().getActiveStackFormData();
        return form != null && Boolean.TRUE.equals(form.getHasLightnings())
                || stack != null && Boolean.TRUE.equals(stack.getHasLightnings());
    }

    /** The active form's lightning colour, white when it names none. */
    public static String lightningColor(StatsData stats) {
        FormConfig.FormData form = stats.getCharacter().getActiveFormData();
        String color = form == null ? null : form.getLightningColor();
        return color == null ? "#FFFFFF" : color;
    }
}
