/*
 * Pairs a model identifier with a fragment id so the two can serve together as one map key. Two
 * instances are equal when their model identifiers are equal and their fragment ids are equal; two
 * null fragment ids count as a match. The hash code is built from the same two parts.
 */
package com.wm.app.prt;

import com.wm.app.prt.model.ModelIdentifier;

import java.util.Objects;

/**
 * Names one fragment of one model version: the model identifier and the fragment id.
 */
public class FragmentIdentifier {

    private final ModelIdentifier modelIdentifier;
    private final String fragmentId;

    public FragmentIdentifier(ModelIdentifier modelIdentifier, String fragmentId) {
        this.modelIdentifier = modelIdentifier;
        this.fragmentId = fragmentId;
    }

    public ModelIdentifier getModelIdentifier() {
        return modelIdentifier;
    }

    public String getFragmentId() {
        return fragmentId;
    }

    public boolean equals(Object o) {
        if (!(o instanceof FragmentIdentifier)) {
            return false;
        }
        FragmentIdentifier other = (FragmentIdentifier) o;
        return modelIdentifier.equals(other.modelIdentifier) && Objects.equals(fragmentId, other.fragmentId);
    }

    public int hashCode() {
        // For example, a model hash of 5 and a fragment hash of 2 give 5 * 31 + 2 = 157; a null
        // fragment id adds 0, which matches the null handling in equals.
        return modelIdentifier.hashCode() * 31 + (fragmentId == null ? 0 : fragmentId.hashCode());
    }

    public String toString() {
        return modelIdentifier + "/" + fragmentId;
    }
}
