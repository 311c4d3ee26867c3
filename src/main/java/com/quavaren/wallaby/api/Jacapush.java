package com.quavaren.wallaby.api;

/**
 * Marks that the application pushes through Jacapush; it carries no configuration.
 */
public class Jacapush extends Api {

    public Jacapush() {
        super(ApiType.JACAPUSH);
    }
}
