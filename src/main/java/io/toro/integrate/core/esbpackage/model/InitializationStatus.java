package io.toro.integrate.core.esbpackage.model;

/**
 * How far a package's initialisation has come; kept at run time only.
 */
public class InitializationStatus {
}
