/*
 * Lets an implementing object hand out its NativeTechniquePreservation through one accessor.
 */
package com.dramenix.noeabosses;

public interface TechniquePersistenceAdmission {
    NativeTechniquePreservation noea$techniquePreservation();
}
