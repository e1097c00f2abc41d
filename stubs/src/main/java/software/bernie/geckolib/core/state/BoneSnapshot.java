// Stand-in for GeckoLib's BoneSnapshot: saved pose of a bone
package software.bernie.geckolib.core.state;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Offsets are set only by the constructor, since this stub has no updateOffset as GeckoLib's
 * BoneSnapshot does, and it keeps none of GeckoLib's per-channel animation progress flags or start
 * times.
 */
public class BoneSnapshot {
    private final CoreGeoBone bone;
    private float scaleValueX;
    private float scaleValueY;
    private float scaleValueZ;
    private float offsetPosX;
    private float offsetPosY;
    private float offsetPosZ;
    private float rotValueX;
    private float rotValueY;
    private float rotValueZ;

    public BoneSnapshot(CoreGeoBone bone) {
        this.bone = bone;
        this.rotValueX = bone.getRotX();
        this.rotValueY = bone.getRotY();
        this.rotValueZ = bone.getRotZ();
        this.offsetPosX = bone.getPosX();
        this.offsetPosY = bone.getPosY();
        this.offsetPosZ = bone.getPosZ();
        this.scaleValueX = bone.getScaleX();
        this.scaleValueY = bone.getScaleY();
        this.scaleValueZ = bone.getScaleZ();
    }

    public CoreGeoBone getBone() {
        return this.bone;
    }

    public float getScaleX() {
        return this.scaleValueX;
    }

    public float getScaleY() {
        return this.scaleValueY;
    }

    public float getScaleZ() {
        return this.scaleValueZ;
    }

    public float getOffsetX() {
        return this.offsetPosX;
    }

    public float getOffsetY() {
        return this.offsetPosY;
    }

    public float getOffsetZ() {
        return this.offsetPosZ;
    }

    public float getRotX() {
        return this.rotValueX;
    }

    public float getRotY() {
        return this.rotValueY;
    }

    public float getRotZ() {
        return this.rotValueZ;
    }

    public void updateScale(float scaleX, float scaleY, float scaleZ) {
        this.scaleValueX = scaleX;
        this.scaleValueY = scaleY;
        this.scaleValueZ = scaleZ;
    }

    public void updateRotation(float rotX, float rotY, float rotZ) {
        this.rotValueX = rotX;
        this.rotValueY = rotY;
        this.rotValueZ = rotZ;
    }
}
