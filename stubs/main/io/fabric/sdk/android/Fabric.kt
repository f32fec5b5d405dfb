// Stand-in for the Fabric SDK (crash reporting is a service that is not rebuilt here): it keeps
// the kits it is given and reports nothing.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val kits: List<Any>) {

    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Any): Fabric = Fabric(kits.toList())
    }
}
