// Stand-in for the host mod's aura effect state: a class this add-on's mixins name, holding nothing
package com.dragonminez.client.render.effects;

public class AuraFxState {
}
