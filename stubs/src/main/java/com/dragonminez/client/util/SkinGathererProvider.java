// Stand-in for the host mod's skin layer gatherer: the model family a custom model belongs to
package com.dragonminez.client.util;

import java.util.Locale;

public class SkinGathererProvider {
    public static String modelFamily(String customModel) {
        if (customModel == null || customModel.isEmpty()) return "human";
        String model = customModel.toLowerCase(Locale.ROOT);
        int split = model.indexOf('_');
        return split < 0 ? model : model.substring(0, split);
    }
}
