package com.wm.app.prt.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names one version of a process model: the model id and the model version. Used as a hash key;
 * equality and the hash code follow both parts, either of which may be null.
 */
public class ModelIdentifier implements Serializable {

    /**
     * Kept fixed; a changed value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String modelId;
    private String modelVersion;

    public ModelIdentifier(String modelId, String modelVersion) {
        this.modelId = modelId;
        this.modelVersion = modelVersion;
    }

    public String getModelId() {
        return modelId;
    }

    /**
     * Changing either part of an instance already used as a hash key loses it in that map.
     */
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    /**
     * True when no model is named, that is when the id is missing.
     */
    public boolean isNull() {
        return modelId == null;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ModelIdentifier)) {
            return false;
        }
        ModelIdentifier other = (ModelIdentifier) o;
        return Objects.equals(modelId, other.modelId) && Objects.equals(modelVersion, other.modelVersion);
    }

    public int hashCode() {
        // Example: ("a", "1") gives 97 * 31 + 49 = 3056. A null part counts as 0.
        return (modelId == null ? 0 : modelId.hashCode()) * 31
            + (modelVersion == null ? 0 : modelVersion.hashCode());
    }

    /** For example "OrderModel(2)". */
    public String toString() {
        // A null version shows as "OrderModel(null)".
        return modelId + "(" + modelVersion + ")";
    }
}
