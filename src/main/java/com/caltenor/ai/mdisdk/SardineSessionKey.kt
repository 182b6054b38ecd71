package com.caltenor.ai.mdisdk

/**
 * A session key as the session-keys endpoint returns it.
 */
class SardineSessionKey(val sessionKey: String? = null)
