/*
 * Gives a utility-menu slot its icon texture; implementations here may return null.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.resources.ResourceLocation;

public interface V090MenuIconProvider {
    ResourceLocation noeabosses$menuIcon(StatsData stats);
}
