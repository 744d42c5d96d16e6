/* Stand-in for MaterialChipsInput's com.pchmn.materialchips.model.ChipInterface. */
package com.pchmn.materialchips.model;

public interface ChipInterface {
    String getLabel();
}
