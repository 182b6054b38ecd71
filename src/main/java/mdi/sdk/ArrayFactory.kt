package mdi.sdk

/**
 * Placeholder that SqlTypeAdapters creates next to its factories; it has no members.
 */
class ArrayFactory
