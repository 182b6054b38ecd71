package com.caltenor.ai.mdisdk

import com.google.gson.reflect.TypeToken

/**
 * The stored payload backlog's type, a list of JSON payload strings, as ConfigStore writes it.
 */
class PayloadBacklogWriteType : TypeToken<ArrayList<String>>()
