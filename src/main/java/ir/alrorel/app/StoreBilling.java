package ir.alrorel.app;

import com.getcapacitor.Plugin;

/** The billing plugin of the store a build is sold through. This build is sold through no store. */
public final class StoreBilling {

    public static final Class<? extends Plugin> plugin = null;

    private StoreBilling() {
    }
}
