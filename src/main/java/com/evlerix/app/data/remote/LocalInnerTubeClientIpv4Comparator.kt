package com.evlerix.app.data.remote

import java.net.Inet4Address
import java.net.InetAddress

// IPv4 addresses sort before all others
private val ipv4PreferringComparator = Comparator<InetAddress> { a, b ->
compareValues(a !is Inet4Address, b !is Inet4Address)
}
