/*
 * Each exposed call reaches VpnRepository.instance through this getter. The second null check
 * inside the lock stops two racing threads from both creating an instance.
 */
package com.miderex.sdk.exposed

import com.miderex.sdk.VpnRepository

// Lazily creates the shared repository with double-checked locking.
internal val repository: VpnRepository
    get() {
        if (VpnRepository.instance == null) {
            synchronized(VpnRepository::class.java) {
                if (VpnRepository.instance == null) {
                    VpnRepository.instance = VpnRepository()
                }
            }
        }
        return VpnRepository.instance!!
    }
