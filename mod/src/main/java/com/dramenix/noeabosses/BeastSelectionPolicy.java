/*
 * Static checks that decide whether the beast form may be chosen: the group and form names must
 * match case-insensitively, and the skill level must be at least 1.
 */
package com.dramenix.noeabosses;

public final class BeastSelectionPolicy {
    public static final String RACE = "saiyan";
    public static final String GROUP = "beastforms";
    public static final String FORM = "beast";

    private BeastSelectionPolicy() {
    }

    public static boolean isLearned(int skillLevel) {
        return skillLevel >= 1;
    }

    public static boolean matches(String requiredGroup, String selectedForm) {
        return GROUP.equalsIgnoreCase(requiredGroup) && FORM.equalsIgnoreCase(selectedForm);
    }

    /**
     * For example, group "BeastForms" with form "beast" at level 0 fails, because level 0 counts
     * as unlearned.
     */
    public static boolean canSelect(String requiredGroup, String selectedForm, int beastSkillLevel) {
        return matches(requiredGroup, selectedForm) && isLearned(beastSkillLevel);
    }
}
