/*
 * Turns each UI state flag into a one-key JSON object string such as {"like":true}. Each method
 * passes that string to main.sendData with true and a label naming the flag. When main is null,
 * nothing is sent.
 */
package tw.org.pribeno.nclibrary.connector.socket.presenter

import tw.org.pribeno.nclibrary.Main

class IntroPresenter(val main: Main?) {
    fun like(like: Boolean) {
        this.main?.sendData("{\"like\":$like}", true, "like");
    }

    fun favorite(favorite: Boolean) {
        this.main?.sendData("{\"favorite\":$favorite}", true, "favorite");
    }

    fun pptEnabled(pptEnabled: Boolean) {
        this.main?.sendData("{\"pptEnabled\":$pptEnabled}", true, "pptEnabled");
    }

    fun playing(playing: Boolean) {
        this.main?.sendData("{\"playing\":$playing}", true, "playing");
    }

    fun fullScreen(fullscreen: Boolean) {
        this.main?.sendData("{\"fullscreen\":$fullscreen}", true, "fullScreen");
    }

    fun autoPPt(autoPPt: Boolean) {
        this.main?.sendData("{\"autoPPt\":$autoPPt}", true, "autoPPt");
    }

    fun settingMenuOpened(settingMenuOpened: Boolean) {
        this.main?.sendData("{\"settingMenuOpened\":$settingMenuOpened}", true, "settingMenuOpened");
    }

    fun bookMenuOpened(bookMenuOpened: Boolean) {
        this.main?.sendData("{\"bookMenuOpened\":$bookMenuOpened}", true, "bookMenuOpened");
    }


}
