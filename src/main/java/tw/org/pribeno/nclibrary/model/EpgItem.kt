/*
 * Immutable holder for a pid, poster URL and title.
 */
package tw.org.pribeno.nclibrary.model

data class EpgItem(val pid: String, val posterUrl: String, val title: String)
