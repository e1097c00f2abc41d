// Stand-in for the host mod's fusion form groups: a fusion group id names its base group after a "fusion_" prefix
package com.dragonminez.common.util;

public class FusionForms {
    private static final String PREFIX = "fusion_";

    public static String baseGroup(String group) {
        return group != null && group.startsWith(PREFIX) ? group.substring(PREFIX.length()) : group;
    }
}
