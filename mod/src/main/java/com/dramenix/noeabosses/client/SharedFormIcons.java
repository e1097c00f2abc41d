package com.dramenix.noeabosses.client;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Form icons shared between races: a form icon missing for one race (".../forms/race/form.png")
 * is looked for in the shared folder (".../forms/form.png"), first in its own namespace, then in
 * this mod's. When none exists the requested location is kept.
 */
public final class SharedFormIcons {
    private SharedFormIcons() {}

    public static ResourceLocation resolve(ResourceManager resources, String namespace, String path) {
        ResourceLocation requested = ResourceLocation.fromNamespaceAndPath(namespace, path);
        if (resources == null) return requested;
        int file = path.lastIndexOf('/');
        int folder = file <= 0 ? -1 : path.lastIndexOf('/', file - 1);
        String shared = folder < 0 ? path : path.substring(0, folder) + path.substring(file);
        for (ResourceLocation candidate : List.of(requested,
                ResourceLocation.fromNamespaceAndPath(namespace, shared),
                ResourceLocation.fromNamespaceAndPath("noeabosses", path),
                ResourceLocation.fromNamespaceAndPath("noeabosses", shared))) {
            if (resources.m_213713_(candidate).isPresent()) return candidate;
        }
        return requested;
    }
}
