package tw.org.pribeno.nclibrary.fragments.vod

/**
 * The player's controls, reached from its buttons, the remote's keys and the phone's commands.
 */
interface IVodPlayer {

    fun playOrPause()

    fun stop()

    fun backward()

    fun forward()

    fun volumeUp()

    fun volumeDown()

    fun volumeMute()

    fun fullScreen()

    fun autoPlayPPT()

    fun prevPPT()

    fun nextPPT()

    fun changeMainScreen()
}
