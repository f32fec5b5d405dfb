/*
 * A no-op callback that accepts a string and ignores it.
 */
package tw.org.pribeno.nclibrary.fragments.vod

internal val ArcRecordCallback = { _: String -> }
