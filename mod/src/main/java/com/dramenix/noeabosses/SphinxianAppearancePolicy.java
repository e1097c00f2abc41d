package com.dramenix.noeabosses;

/** Rule for when a Sphinxian uses the fat male body. */
public final class SphinxianAppearancePolicy {
    public static boolean usesFatMaleBody(String race, String gender, int bodyType) {
        return "sphinxian".equalsIgnoreCase(race)
                && "male".equalsIgnoreCase(gender)
                && bodyType == 0;
    }

    private SphinxianAppearancePolicy() {}
}
