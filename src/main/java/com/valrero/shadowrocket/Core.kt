/*
 * Shared singleton state: the application reference, a server-data change flag, and connection
 * lifecycle states.
 */
package com.valrero.shadowrocket

object Core {
    const val defaultSubUUID = "56ecaf7357aad567cecc8622ea165128"
    lateinit var app: AngApplication

    var serverDataChange = false

    /**
     * canStop is true only for Connecting and Connected; the other states take the false default.
     */
    enum class State(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped
    }
}
