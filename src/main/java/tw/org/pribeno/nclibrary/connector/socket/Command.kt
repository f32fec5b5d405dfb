package tw.org.pribeno.nclibrary.connector.socket

class Command(val command: String) {
    override fun toString(): String {
        return command
    }

    companion object {
        val Left = Command("left")
        val Up = Command("up")
        val Right = Command("right")
        val Down = Command("down")
        val Enter = Command("enter")
        val Back = Command("back")
        val Menu = Command("menu")
        val VolUp = Command("vol+")
        val VolDown = Command("vol-")

        val K_0 = Command("0")
        val K_1 = Command("1")
        val K_2 = Command("2")
        val K_3 = Command("3")
        val K_4 = Command("4")
        val K_5 = Command("5")
        val K_6 = Command("6")
        val K_7 = Command("7")
        val K_8 = Command("8")
        val K_9 = Command("9")

        val ScanFinish = Command("scanfinish")
        val Page = Command("page")

        val BackHome = Command("backhome")
        val ShowClassVod = Command("showclassvod")
        val ShowNormalVod = Command("shownormalvod")
        val ShowEBook = Command("showebook")
        val ShowVLibrary = Command("showvlibrary")
        val ShowMyFavorite = Command("showfavorite")
        val ShowHistory = Command("showhistory")
        val ShowSearch = Command("showsearch")
        val ShowRemoteControl = Command("showremotecontrol")
        val ShowSetting = Command("showsetting")

        val Search = Command("search")
        val InfoDetail = Command("infodetail")
        val InfoMessage = Command("infomessage")
        val InfoStart = Command("infostart")
        val InfoLike = Command("infolike")
        val InfoBookmark = Command("infobookmark")
        val InfoComment = Command("infocomment")
        val BookReserve = Command("bookreserve")

        val ToggleBookMenu = Command("togglebookmenu")
        val ToggleSettingMenu = Command("togglesettingmenu")

        val GoTop = Command("gotop")
        val PageDown = Command("pagedown")
        val OpenGallery = Command("opengallery")
        val OpenSearch = Command("opensearch")
        val ToggleTTS = Command("toggletts")
        val ToggleAudio = Command("toggleaudio")
        val Play = Command("play")
        val Stop = Command("stop")
        val Backward = Command("backward")
        val Forward = Command("forward")
        val Mute = Command("mute")
        val FullScreen = Command("fullscreen")
        val AutoPPT = Command("autoppt")
        val PrevPPT = Command("prevppt")
        val NextPPT = Command("nextppt")
        val ChangeFocus = Command("changefocus")
    }
}
