/*
 * Declares the reader actions a host implements, from menus and audio toggles to paging, search
 * and URL seeking.
 */
package tw.org.pribeno.nclibrary.fragments.ebook

interface IEBookReader {

    fun showSettingMenu()

    fun hideSettingMenu()

    fun showBookMenu()

    fun hideBookMenu()

    fun toggleAudio()

    fun toggleTTS()

    fun pageDown()

    fun showGallery()

    fun goTop()

    fun showSearch()

    fun seekPage(url: String)
}
