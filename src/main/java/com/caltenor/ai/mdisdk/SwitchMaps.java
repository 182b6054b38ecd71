/*
 * Maps each enum constant's ordinal to a fixed case number, which keeps switch case numbers stable
 * if constants are reordered. Options.Region uses 1 to 5 and SardineEnvironment 1 to 2. For
 * example, REGION[Options.Region.EU.ordinal()] is 2, and any constant not listed maps to 0. Each
 * NoSuchFieldError catch lets a table build even when a listed constant is absent at runtime.
 */
package com.caltenor.ai.mdisdk;

// ordinal lookup tables for switches over Options.Region and SardineEnvironment
public abstract class SwitchMaps {
    public static final int[] REGION;
    public static final int[] ENVIRONMENT;

    static {
        int[] regionMap = new int[Options.Region.values().length];
        try {
            regionMap[Options.Region.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            regionMap[Options.Region.EU.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            regionMap[Options.Region.CA.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            regionMap[Options.Region.AU.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            regionMap[Options.Region.IN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        REGION = regionMap;
        int[] environmentMap = new int[SardineEnvironment.values().length];
        try {
            environmentMap[SardineEnvironment.PRODUCTION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            environmentMap[SardineEnvironment.SANDBOX.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        ENVIRONMENT = environmentMap;
    }
}
