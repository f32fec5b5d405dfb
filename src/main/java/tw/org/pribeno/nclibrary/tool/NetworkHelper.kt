/*
 * Looks up this device's MAC and IPv4 address by scanning the java.net network interfaces, giving
 * priority to those named eth0 and wlan0. The MAC lookup asks the Wi-Fi system service only when a
 * matched interface yielded no hardware address. The IP lookup tries eth0 before wlan0. Neither
 * method throws: failures are printed, and a preset or empty string is returned.
 */
package tw.org.pribeno.nclibrary.tool

import android.content.Context
import android.net.wifi.WifiManager

import java.net.NetworkInterface
import java.util.Collections

class NetworkHelper {
    companion object {
        val TAG = NetworkHelper::class.java.simpleName

        /**
         * Returns upper-case, colon-separated hex pairs. The loop does not stop at a match, so
         * when both eth0 and wlan0 exist, the one enumerated last wins. If neither exists, the
         * preset value is returned unchanged and the Wi-Fi service is never asked.
         */
        fun getMacAddress(context: Context): String {
            var macString: String

            macString = "02:00:00:00:00:00"

            try {
                val interfaceIterator = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (networkInterface in interfaceIterator) {
                    if (networkInterface.name.equals("eth0", ignoreCase = true)) {
                        // A null hardware address becomes an empty array, which leaves the builder
                        // empty and sets the result to an empty string.
                        val macBytes = networkInterface.hardwareAddress ?: ByteArray(0)

                        val macBuilder = StringBuilder()
                        for (b in macBytes) {
                            // %02X prints two upper-case digits even for a negative byte, so -1
                            // gives "FF:".
                            macBuilder.append(String.format("%02X:", b))
                        }

                        val getFromInterface = macBuilder.isNotEmpty()
                        // The guard matters because deleting at index -1 of an empty builder would
                        // throw.
                        if (getFromInterface)
                            macBuilder.deleteCharAt(macBuilder.length - 1)// remove the last ':'

                        macString = macBuilder.toString()

                        DebugLog.d(TAG, "get MAC from NetworkInterface: " + networkInterface.displayName + " -- " + macString)
                    } else if (networkInterface.name.equals("wlan0", ignoreCase = true)) {
                        val macBytes = networkInterface.hardwareAddress ?: ByteArray(0)

                        val macBuilder = StringBuilder()
                        for (b in macBytes) {
                            macBuilder.append(String.format("%02X:", b))
                        }

                        val getFromInterface = macBuilder.isNotEmpty()
                        if (getFromInterface)
                            macBuilder.deleteCharAt(macBuilder.length - 1)// remove the last ':'

                        macString = macBuilder.toString()

                        DebugLog.d(TAG, "get MAC from NetworkInterface: " + networkInterface.displayName + " -- " + macString)
                    }
                }

                // An empty string here means a matched interface had no hardware address; only
                // then is WifiManager consulted, and a null MAC from it is also mapped to empty.
                if (macString.isEmpty()) {
                    val wifiManager = context.applicationContext
                            .getSystemService(Context.WIFI_SERVICE)

                    if (wifiManager != null) {
                        val info = (wifiManager as WifiManager).connectionInfo

                        if (info != null) {
                            macString = info.macAddress ?: ""

                            DebugLog.d(TAG, "get MAC from WifiManager -- $macString")
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            DebugLog.i(TAG, "MAC: " + macString)

            return macString
        }

        /**
         * Returns the first non-loopback IPv4 address of eth0, else of wlan0, else an empty
         * string; an exception is logged and also yields an empty string.
         */
        fun getIp(): String {
            try {
                val interfaceIterator = Collections.list(NetworkInterface.getNetworkInterfaces())
                interfaceIterator.find { it.name.equals("eth0", ignoreCase = true) }
                        ?.apply {
                            // apply is inline, so the return inside it exits getIp itself rather
                            // than just the lambda.
                            for (iNetAddress in this.inetAddresses) {
                                if (!iNetAddress.isLoopbackAddress) {
                                    val str = iNetAddress.hostAddress
                                    val isIPv4 = str.indexOf(':') < 0

                                    if (isIPv4) {
                                        DebugLog.d(TAG, "get IP address with ${this.displayName} -- $str")
                                        return str
                                    }
                                }
                            }
                        }

                interfaceIterator.find { it.name.equals("wlan0", ignoreCase = true) }
                        ?.apply {
                            for (iNetAddress in this.inetAddresses) {
                                if (!iNetAddress.isLoopbackAddress) {
                                    val str = iNetAddress.hostAddress
                                    val isIPv4 = str.indexOf(':') < 0

                                    if (isIPv4) {
                                        DebugLog.d(TAG, "get IP address with ${this.displayName} -- $str")
                                        return str
                                    }
                                }
                            }
                        }

                // Logs every interface's display name, but only an interface named eth0 is checked
                // for an address.
                for (ni in interfaceIterator) {
                    DebugLog.i(TAG, "current network interface: ${ni.displayName}")
                    if (!ni.name.equals("eth0", ignoreCase = true)) continue
                    for (iNetAddress in ni.inetAddresses) {
                        if (!iNetAddress.isLoopbackAddress) {
                            val str = iNetAddress.hostAddress
                            val isIPv4 = str.indexOf(':') < 0

                            if (isIPv4) {
                                DebugLog.d(TAG, "get IP address with ${ni.displayName} -- $str")
                                return str
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                DebugLog.e(TAG, ex.message ?: "unknown message")
                ex.printStackTrace()
            }

            return ""
        }
    }
}
