// Stand-in for GeckoLib's bone registry of the active model: bones by name
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();

    public void setActiveModel(Collection<? extends CoreGeoBone> topLevelBones) {
        this.bones.clear();
        for (CoreGeoBone bone : topLevelBones) {
            registerGeoBone(bone);
        }
    }

    public void registerGeoBone(CoreGeoBone bone) {
        bone.saveInitialSnapshot();
        this.bones.put(bone.getName(), bone);
        for (CoreGeoBone child : bone.getChildBones()) {
            registerGeoBone(child);
        }
    }

    public CoreGeoBone getBone(String boneName) {
        return this.bones.get(boneName);
    }
}
