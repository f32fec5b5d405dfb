/*
 * Holds the type keys for program-guide content groups: home menu, advertisements, video on
 * demand, live programs, e-books, book recommendations and slides. Keys ending in an underscore
 * are prefixes rather than complete keys.
 */
package tw.org.pribeno.nclibrary.apis

enum class EpgType constructor(val type: String) {
    HomeMenu("homemenu"),

    Advertisement("advertisement_all"),
    AdvertisementTAD("advertisement_tad"),
    AdvertisementWAD("advertisement_wad"),

    VodMovieTypes("button_movie"),
    /**
     * Ends in an underscore, so on its own it is an incomplete key.
     */
    VodMovieWithType("movie_"),
    VodMovieAll("vod_all"),
    VodMovieHot("vod_hot"),
    VodMovieLatest("vod_latest"),
    VodMovieRecommend("vod_rcmd"),

    LiveProgram("liveprogram"),
    /**
     * Empty, unlike catch_ and all_ below, which carry the same addIdentity note; adding an
     * identity here leaves the identity as the whole key.
     */
    LiveWithIdentity(""),	// addIdentity
    LiveInCatchUp("catchupTV"),
    LiveInCatchUpWithIdentity("catch_"),	// addIdentity
    LiveAllWithIdentity("all_"), // addIdentity
    LiveAll("live"),
    LiveRecommend("live_rcmd"),

    EBookAll("ebook_all"),
    EBookRecommend("ebook_rcmd"),
    EBookLatest("ebook_latest"),

    BookRecommend("bookrecommend_all"),
    BookRecommendRecommend("bookrecommend_rcmd"),

    PPt("ppt"),
    PPtTimer("ppt_mapping")
}
