// Stand-in for Minecraft's CameraType: camera views
package net.minecraft.client;

/**
 * This stub has none of the cycle to the next view that Minecraft's CameraType has.
 */
public enum CameraType {
    FIRST_PERSON(true, false), THIRD_PERSON_BACK(false, false), THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;
    private final boolean mirrored;

    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
        this.mirrored = mirrored;
    }

    public boolean m_90612_() {
        return this.firstPerson;
    }

    public boolean m_90613_() {
        return this.mirrored;
    }

    public boolean isFirstPerson() {
        return m_90612_();
    }
}
