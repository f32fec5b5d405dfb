/*
 * Maps record actions to the type strings that the arc record request sends.
 */
package tw.org.pribeno.nclibrary.apis

enum class ArcRecordType constructor(val type: String) {
    Start("play"),
    Stop("stop")
}
