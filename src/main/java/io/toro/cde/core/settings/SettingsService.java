/*
 * Returns Settings from an injected supplier; after initialization the supplier is memoized by
 * default, so the first Settings it computes is reused for every later call. Calling
 * setMemoize(false) before afterPropertiesSet makes every call ask the supplier again.
 */
package io.toro.cde.core.settings;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class SettingsService implements InitializingBean {
    private Supplier<Settings> supplier;
    private boolean memoize = true;

    @Autowired
    public SettingsService(Supplier<Settings> supplier) {
        this.supplier = supplier;
    }

    public void setMemoize(boolean memoize) {
        this.memoize = memoize;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (memoize) {
            supplier = Suppliers.memoize(supplier);
        }
    }

    public Settings getActiveSettings() {
        return supplier.get();
    }
}
