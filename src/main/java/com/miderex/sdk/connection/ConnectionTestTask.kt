/*
 * Tracks one connection test, identified by key, through its states and keeps the last result
 * triple. Callers mark it testing, then record either a result or a failure. getValidServer
 * returns the kept triple only after a success and only while the server list in SettingsStore is
 * still valid.
 */
package com.miderex.sdk.connection

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

import app.location2.SettingsStore

/**
 * @param state: test state, see [STATE_INIT],[STATE_TESTING],[STATE_TEST_OK],[STATE_TEST_FAILED]
 */
class ConnectionTestTask(val key: String, var state: Int = STATE_INIT) {

    /**
     * Not cleared by setFailed; getValidServer hides it outside STATE_TEST_OK.
     */
    private var temp: Triple<Proxy, CityWithOneServerVo, ServersList.Server>? = null

    companion object {
        const val STATE_INIT = -1
        const val STATE_TESTING = 1
        const val STATE_TEST_OK = 2
        const val STATE_TEST_FAILED = 3
    }

    fun setTesting() {
        state = STATE_TESTING
    }

    fun isTesting(): Boolean {
        return state == STATE_TESTING
    }

    fun getValidServer(): Triple<Proxy, CityWithOneServerVo, ServersList.Server>? {

        // Any state other than STATE_TEST_OK gives null, including STATE_INIT and STATE_TESTING.
        if (state != STATE_TEST_OK) return null

        // the last result is only returned while the server list is valid
        val result = if (AllServers2.isValid(SettingsStore.getAllServers()))
            temp
        else
            null

        return result
    }

    fun setResult(
        result: Triple<Proxy, CityWithOneServerVo, ServersList.Server>?
    ) {
        // Even a null result sets STATE_TEST_OK, so the OK state can still yield a null server.
        state = STATE_TEST_OK
        temp = result
    }

    fun setFailed() {
        state = STATE_TEST_FAILED
    }

    fun isFailed(): Boolean {
        return state == STATE_TEST_FAILED
    }

}
