/*
 * Looks up the package by name on every get, so each call reflects the manager's current state; a
 * null manager makes get return null.
 */
package io.toro.integrate.common;

import com.google.common.base.Supplier;

import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;

public class ESBPackageSupplier implements Supplier<ESBPackage> {

    private final PackageManager packageManager;
    private final String name;

    public ESBPackageSupplier(PackageManager packageManager, String name) {
        this.packageManager = packageManager;
        this.name = name;
    }

    @Override
    public ESBPackage get() {
        if (packageManager == null)
            return null;

        return packageManager.getPackage(name);
    }
}
