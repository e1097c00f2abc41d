// Stand-in for the host mod's helmet look: the hair colour a form shows under the player's helmet
package com.dragonminez.client.render;

import com.dragonminez.common.config.FormConfig;
import java.util.function.Function;
import net.minecraft.client.player.AbstractClientPlayer;

public class HelmetFormLook {
    public static Function<FormConfig.FormData, float[]> hair(AbstractClientPlayer player) {
        return form -> form == null ? null : form.getRgbHairColor();
    }
}
