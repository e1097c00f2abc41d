// Stand-in for the host mod's aura effect state, named by this add-on's mixins
package com.dragonminez.client.render.effects;

public class AuraFxState {
}
