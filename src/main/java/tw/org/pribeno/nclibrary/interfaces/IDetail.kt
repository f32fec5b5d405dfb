package tw.org.pribeno.nclibrary.interfaces

/**
 * The intro page's actions that the phone can start too.
 */
interface IDetail {

    fun showDetail()

    fun showMessages()

    fun start()
}
