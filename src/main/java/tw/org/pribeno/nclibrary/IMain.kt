/*
 * Lists the main-menu actions that a host screen must implement, including returning home.
 */
package tw.org.pribeno.nclibrary

interface IMain {
    fun normalVideo()
    fun classVideo()
    fun eBook()
    fun bookRecommend()
    fun myFavorite()
    fun history()
    fun remoteControl()
    fun search()
    fun setting()
    fun backHome()
}
