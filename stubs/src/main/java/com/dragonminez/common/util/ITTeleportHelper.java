// Stand-in for the host mod's instant transmission helper: a class this add-on's mixins name, holding nothing
package com.dragonminez.common.util;

public class ITTeleportHelper {
}
