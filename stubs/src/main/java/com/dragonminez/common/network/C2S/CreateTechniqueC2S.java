// Stand-in for the host mod's CreateTechniqueC2S request: a class this add-on's mixins name, holding nothing
package com.dragonminez.common.network.C2S;

public class CreateTechniqueC2S {
}
