// Stand-in for the host mod's hair strand: visibility and colour
package com.dragonminez.common.hair;

public class HairStrand {
    private boolean visible;
    private String color;

    public HairStrand(boolean visible, String color) {
        this.visible = visible;
        this.color = color;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public HairStrand copy() {
        return new HairStrand(this.visible, this.color);
    }
}
