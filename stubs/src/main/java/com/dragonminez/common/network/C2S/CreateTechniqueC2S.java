// Stand-in for the host mod's CreateTechniqueC2S request, named by this add-on's mixins
package com.dragonminez.common.network.C2S;

public class CreateTechniqueC2S {
}
