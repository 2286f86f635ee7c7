/*
 * Holds fixed display rules for a module placement. A limit of 0 or less means no limit, since the
 * has* checks test for values above zero. Each app list is copied at construction, so later
 * changes to the caller's list do not alter it. A null list stays null and means the rule is
 * absent, while an empty list is a rule with no apps.
 */
package com.batch.android.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Display rules of a module: a lifetime and a daily display limit (0 for none), apps that must be
 * installed and apps that must not be (null for no such rule).
 */
public final class ModuleConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int lifetime;

    private final int daily;

    private final ArrayList<String> installedBundles;

    private final ArrayList<String> notInstalledBundles;

    /**
     * No lifetime limit, no daily limit and no app rules.
     */
    public ModuleConfig() {
        this(0, 0, null, null);
    }

    public ModuleConfig(int lifetime, int daily, List<String> installedBundles, List<String> notInstalledBundles) {
        this.lifetime = lifetime;
        this.daily = daily;
        this.installedBundles = installedBundles == null ? null : new ArrayList<>(installedBundles);
        this.notInstalledBundles = notInstalledBundles == null ? null : new ArrayList<>(notInstalledBundles);
    }

    public boolean hasDisplayLimit() {
        return lifetime > 0;
    }

    public int getDisplayLimit() {
        return lifetime;
    }

    public boolean hasDailyDisplayLimit() {
        return daily > 0;
    }

    public int getDailyDisplayLimit() {
        return daily;
    }

    public boolean hasRequiredApps() {
        return installedBundles != null;
    }

    /**
     * Returns null when hasRequiredApps() is false, so check that first.
     */
    public Iterable<String> getRequiredApps() {
        return installedBundles;
    }

    public boolean hasExcludedApps() {
        return notInstalledBundles != null;
    }

    /**
     * Returns null when hasExcludedApps() is false, so check that first.
     */
    public Iterable<String> getExcludedApps() {
        return notInstalledBundles;
    }
}
