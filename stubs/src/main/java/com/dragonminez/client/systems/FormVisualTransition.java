// Stand-in for the host mod's form colour transition: with no charge or revert in progress, colours are the current ones
package com.dragonminez.client.systems;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.FormTransition;
import com.dragonminez.common.stats.StatsData;
import java.util.function.Function;

public class FormVisualTransition {
    public static FormTransition.Revert revert(StatsData stats) {
        return null;
    }

    public static FormTransition.Charge charge(StatsData stats) {
        return null;
    }

    public static float[] color(StatsData stats, float[] base, Function<FormConfig.FormData, float[]> channel) {
        FormConfig.FormData form = stats.getCharacter().getActiveFormData();
        float[] formColor = form == null ? null : channel.apply(form);
        return formColor != null ? formColor : base;
    }
}
