/*
 * Names the text commands exchanged over the socket connection: each Command holds one string, and
 * toString returns it unchanged so an instance can be sent or interpolated as is. The companion
 * object holds the predefined instances, grouped as navigation keys, volume, digits, screen
 * switches, item actions, menu toggles and media or page controls.
 */
package tw.org.pribeno.nclibrary.connector.socket

/**
 * Not a data class, so equality is by reference; two Command objects built from the same text are
 * not equal.
 */
class Command(val command: String) {
    override fun toString(): String {
        return command
    }

    companion object {
        val left = Command("left")
        val up = Command("up")
        val right = Command("right")
        val down = Command("down")
        val enter = Command("enter")
        val back = Command("back")
        val menu = Command("menu")
        /**
         * The volume commands carry symbols rather than words, so their text is vol+ and vol-.
         */
        val volUp = Command("vol+")
        val volDown = Command("vol-")

        /**
         * Digit keys map to the single-character strings 0 through 9.
         */
        val k_0 = Command("0")
        val k_1 = Command("1")
        val k_2 = Command("2")
        val k_3 = Command("3")
        val k_4 = Command("4")
        val k_5 = Command("5")
        val k_6 = Command("6")
        val k_7 = Command("7")
        val k_8 = Command("8")
        val k_9 = Command("9")

        val scanFinish = Command("scanfinish")
        val page = Command("page")

        /**
         * In this group the wire strings are the lower-case property names without separators,
         * except showMyFavorite, whose text is showfavorite.
         */
        val backHome = Command("backhome")
        val showClassVod = Command("showclassvod")
        val showNormalVod = Command("shownormalvod")
        val showEBook = Command("showebook")
        val showVLibrary = Command("showvlibrary")
        val showMyFavorite = Command("showfavorite")
        val showHistory = Command("showhistory")
        val showSearch = Command("showsearch")
        val showRemoteControl = Command("showremotecontrol")
        val showSetting = Command("showsetting")

        val search = Command("search")
        val infoDetail = Command("infodetail")
        val infoMessage = Command("infomessage")
        val infoStart = Command("infostart")
        val infoLike = Command("infolike")
        val infoBookmark = Command("infobookmark")
        val infoComment = Command("infocomment")
        val bookReserve = Command("bookreserve")

        val toggleBookMenu = Command("togglebookmenu")
        val toggleSettingMenu = Command("togglesettingmenu")

        val goTop = Command("gotop")
        val pageDown = Command("pagedown")
        val openGallery = Command("opengallery")
        val openSearch = Command("opensearch")
        val toggleTTS = Command("toggletts")
        val toggleAudio = Command("toggleaudio")
        val play = Command("play")
        val stop = Command("stop")
        val backward = Command("backward")
        val forward = Command("forward")
        val mute = Command("mute")
        val fullScreen = Command("fullscreen")
        val autoPPT = Command("autoppt")
        val prevPPT = Command("prevppt")
        val nextPPT = Command("nextppt")
        val changeFocus = Command("changefocus")
    }
}
