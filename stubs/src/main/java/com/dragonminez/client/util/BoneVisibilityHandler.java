// Stand-in for the host mod's bone visibility helpers: hide or show bones of a model
package com.dragonminez.client.util;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class BoneVisibilityHandler {
    public static void setHiddenRecursive(GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);
        for (GeoBone child : bone.getChildBones()) setHiddenRecursive(child, hidden);
    }

    public static void setBonesHidden(BakedGeoModel model, boolean hidden, String... names) {
        for (String name : names) model.getBone(name).ifPresent(bone -> bone.setHidden(hidden));
    }
}
