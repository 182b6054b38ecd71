package mdi.sdk

/**
 * Host name to the Base64 SHA-256 pins of its accepted public keys. Hosts without an entry
 * connect unchecked.
 */
class PinnedHostMap : HashMap<String, ArrayList<String>>()
