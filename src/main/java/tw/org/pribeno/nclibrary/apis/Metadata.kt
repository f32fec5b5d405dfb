package tw.org.pribeno.nclibrary.apis

import tw.org.pribeno.nclibrary.model.Response

class Metadata(private val helper: APIHelper){

    /**
     * Api Metadata Section
     */
    companion object {
        private const val API_Metadata_Epg      = "/metadata/epg/%s/sessionid/%s"
        private const val API_Metadata_Recommend= "/metadata/rcmdlist"
        private const val API_Metadata_EpgId    = "/metadata/epgid/%s/sessionid/%s"
        private const val API_Metadata_EpgMd5   = "/metadata/epgmd5/%s/sessionid/%s"
    }

    /**
     * Get EPG List defined by [epgTypeName]. When [locale] is a supported language, it is
     *  appended to the type name as "[epgTypeName]_[locale]".
     * @param [epgTypeName] EPG type name.
     * @param [locale] Desired language; ignored when not supported.
     */
    fun list(epgTypeName: String, locale: String = ""): Response
    {
        // For example, "movie" with a supported locale "en" becomes "movie_en"; an unsupported
        // locale leaves "movie" unchanged.
        val typeName: String = if (helper.isLanguageSupport(locale)) "${epgTypeName}_$locale" else epgTypeName
        // Arguments fill the template in order, type name then session id, inserted into the path
        // without escaping.
        val apiParam = String.format(API_Metadata_Epg, typeName, helper.sessionID)
        return helper.get(apiParam)
    }

    /**
     * Get programs in the recommendation list, derived from [programId].
     * @param [programId] Program Id.
     */
    fun recommendList(programId: String): Response
    {
        // This call is a POST with the session id in the body, unlike the GET calls here, which
        // carry it in the path.
        val jsonMap = HashMap<String, String>()
        jsonMap["pid"] = programId
        jsonMap["sessionid"] = helper.sessionID

        return helper.post(API_Metadata_Recommend, helper.buildJsonString(jsonMap))
    }

    /**
     * Get EPG List from Id.
     * @param [contentId] Content id.
     */
    fun listFromId(contentId: String): Response
    {
        val apiParam = String.format(API_Metadata_EpgId, contentId, helper.sessionID)
        return helper.get(apiParam)
    }

    /**
     * Get epgMd5 with EpgType Enum
     * @param [epgType] EpgType type name.
     */
    fun epgMD5(epgType: EpgType): Response
    {
        // The enum's type string, not its name, fills the first path slot.
        val apiParam = String.format(API_Metadata_EpgMd5, epgType.type, helper.sessionID)
        return helper.get(apiParam)
    }
}
