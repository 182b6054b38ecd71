package mdi.sdk

import com.caltenor.mdiJson.MdiJson
import com.caltenor.mdiJson.MoshiAdapters
import com.caltenor.mdiJson.reflect.TypeToken

/**
 * Creates an adapter for the types it handles and returns null for every other type.
 */
interface TypeAdapterFactory {
    fun create(mdiJson: MdiJson, typeToken: TypeToken): MoshiAdapters?
}
