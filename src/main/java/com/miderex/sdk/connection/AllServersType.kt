/*
 * Keeps the generic AllServers2 type at runtime so Gson can deserialize it.
 */
package com.miderex.sdk.connection

import com.google.gson.reflect.TypeToken
import com.miderex.sdk.connection.model.AllServers2

class AllServersType : TypeToken<AllServers2>()
