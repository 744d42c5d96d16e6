/* Stand-in for MaterialChipsInput's com.pchmn.materialchips.model.Chip. */
package com.pchmn.materialchips.model;

public class Chip implements ChipInterface {

    private final String mLabel;

    /** The info is a second line under the label; this stand-in shows labels only. */
    public Chip(String label, String info) {
        mLabel = label;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    /** The label: what the suggestion list shows and filters on. */
    @Override
    public String toString() {
        return mLabel;
    }
}
