// Stand-in for the host mod's form preview: which form group and form a preview shows, and whether it is a stack form
package com.dragonminez.client.gui.radial;

public record FormPreview(String group, String form, boolean stack) {
}
