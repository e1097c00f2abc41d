// Stand-in for the host mod's instant transmission helper, named by this add-on's mixins
package com.dragonminez.common.util;

public class ITTeleportHelper {
}
