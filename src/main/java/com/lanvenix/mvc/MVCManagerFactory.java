package com.lanvenix.mvc;

/**
 * The MVCManagerFactory class provides a convenience method for retrieving a singleton
 * MVC object.
 *
 */
public class MVCManagerFactory {

    // Static constants
    private static final MVC INSTANCE = new MVC();

    // Static methods

    public static MVC getInstance() {
        // Every call returns the same MVC, built once when this class loads.
        return INSTANCE;
    }
}
