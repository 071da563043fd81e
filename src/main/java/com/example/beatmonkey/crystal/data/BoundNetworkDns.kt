/*
 * Adapts an Android Network to OkHttp's Dns interface for hostname lookups.
 */
package com.example.beatmonkey.crystal.data

import android.net.Network
import java.net.InetAddress
import okhttp3.Dns

/**
 * Resolves hostnames through the bound network so DNS queries happen on the correct interface.
 */
internal class BoundNetworkDns(private val boundNetwork: Network) : Dns {
    /**
     * Returns every address that the network resolves for the hostname.
     */
    override fun lookup(hostname: String): List<InetAddress> = boundNetwork.getAllByName(hostname).toList()
}
