/*
 * Abstract base for content modules. It holds a required id, a type, and ModuleConfig rules in a
 * map keyed by placement name. Being Serializable, a module carries its rules map and their
 * configs along when serialized.
 */
package com.batch.android.module;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A content module: its id, its type and the display rules it has in each placement.
 */
public abstract class Module implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    private final ModuleType type;

    private final HashMap<String, ModuleConfig> placementRules = new HashMap<>();

    public Module(String id, ModuleType type) {
        // The id must not be null; type has no such check.
        if (id == null) {
            throw new NullPointerException("id==null");
        }
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public ModuleType getType() {
        return type;
    }

    /**
     * @return the id its display record is kept under
     */
    public String getMomentId() {
        return id;
    }

    /**
     * @return the rules for the placement, or null when it has none
     */
    public ModuleConfig getConfig(String placement) {
        return placementRules.get(placement);
    }

    /**
     * Replaces any rules already set for the same placement; passing null makes getConfig return
     * null, as if none were set.
     */
    public void setPlacementRules(String placement, ModuleConfig rules) {
        placementRules.put(placement, rules);
    }

    public String describe() {
        return type + " " + id;
    }
}
