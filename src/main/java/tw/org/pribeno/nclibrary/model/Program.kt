/*
 * Wraps one program's JSON record in typed, read-only properties, mostly taken from its
 * "tva:BasicDescription" object, with missing values defaulting to "" or 0. The play URLs come
 * from a separate map of demand JSON keyed by program ID. Synopsis and Attribute are built lazily,
 * on first access. Attribute in turn lazily turns its "Coding" array into a list of Codec
 * name/href pairs.
 */
package tw.org.pribeno.nclibrary.model

import java.io.Serializable
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

data class Program (
        override val jsonObj: JSONObject?,
        val programDemandMap: HashMap<String, JSONObject>
) : Model {
    /**
     * This must stay declared before iphoneUrl and ipadUrl, because initializers run in order and
     * those lookups key the demand map by programId.
     */
    val programId: String = jsonObj?.optString("programId") ?: ""
    /**
     * Null when jsonObj is null or lacks the key, so every field below falls back through the
     * elvis to "" or 0.
     */
    private val metaDataJSON = jsonObj?.optJSONObject("tva:BasicDescription")
    val title: String                   = metaDataJSON?.optString("tva:Title") ?: ""
    val titleEn: String                 = metaDataJSON?.optString("tva:TitleEn") ?: ""
    /**
     * Built on first access; stays null when the description has no synopsis object.
     */
    val synopsis: Synopsis? by lazy{
        val synopsisJSON = metaDataJSON?.optJSONObject("tva:Synopsis")
        if (synopsisJSON != null) {
            Synopsis(content = synopsisJSON.optString("content"),
                    length = synopsisJSON.optString("length"))
        } else { null }
    }
    val pid: String                     = metaDataJSON?.optString("opt_pid") ?: ""
    val type: String                    = metaDataJSON?.optString("opt_ptype") ?: ""
    val posterUrl: String               = metaDataJSON?.optString("opt_poster_url") ?: ""
    val director: String                = metaDataJSON?.optString("opt_director") ?: ""
    val area: String                    = metaDataJSON?.optString("opt_area") ?: ""
    val onDate: String                  = metaDataJSON?.optString("opt_online") ?: ""
    val offDate: String                 = metaDataJSON?.optString("opt_offline") ?: ""
    val year: String                    = metaDataJSON?.optString("opt_year") ?: ""
    /**
     * Empty when the demand map has no entry for this programId, the same as when the entry lacks
     * the URL key.
     */
    val iphoneUrl: String               = programDemandMap[programId]?.optString("tva:iphone_ProgramURL") ?: ""
    /**
     * True only when "rcmd" is exactly "1"; a missing key reads as "0", and a null description
     * compares null to "1", both giving false.
     */
    val isHot: Boolean                  = metaDataJSON?.optString("rcmd", "0") == "1"
    /**
     * optInt yields 0 when the key is absent or not numeric, so 0 also means unknown.
     */
    val duration: Int                   = metaDataJSON?.optInt("tva:Duration") ?: 0
    val price: String                   = metaDataJSON?.optString("opt_price") ?: ""
    val actor: String                   = metaDataJSON?.optString("opt_actor") ?: ""
    val classification: String          = metaDataJSON?.optString("opt_classification") ?: ""
    val ipadUrl: String                 = programDemandMap[programId]?.optString("tva:ipad_ProgramURL") ?: ""
    val source: String                  = metaDataJSON?.optString("opt_source") ?: ""
    val directorIntro: String           = metaDataJSON?.optString("director_descript") ?: ""
    val attribute: Attribute? by lazy {
        val attributeJSON: JSONObject? = jsonObj?.optJSONObject("tva:Attributes")
        if (attributeJSON != null) Attribute(attributeJSON) else null
    }

    /**
     * Reading attribute here forces its lazy construction; synopsis is not printed and stays
     * unbuilt.
     */
    override fun toString(): String {
        return "\n  [Program]\n  -- programId: " + programId + "\n  -- title: " + title + "\n  -- titleEn: " + titleEn +
                "\n  -- pid: " + pid + "\n  -- type: " + type + "\n  -- posterUrl: " + posterUrl + "\n  -- director: " +
                director + "\n  -- area: " + area + "\n  -- onDate: " + onDate + "\n  -- offDate: " + offDate +
                "\n  -- year: " + year + "\n  -- iphoneUrl: " + iphoneUrl + "\n  -- duration: " + duration +
                "\n  -- price: " + price + "\n  -- actor: " + actor + "\n  -- classification: " + classification +
                "\n  -- ipadUrl: " + ipadUrl + "\n  -- source: " + source + "\n  -- directorIntro: " + directorIntro +
                "\n  -- attribute: " + attribute
    }

    /**
     * content is a var only so the init block can rewrite it in place.
     */
    data class Synopsis(
            var content: String,
            val length: String
    ) : Serializable {
        // Strip encoded carriage returns from the synopsis text
        init { content = content.replace("&#13;", "") }
    }
    data class Attribute (
            override val jsonObj: JSONObject?
    ) : Model, Serializable {
        private val videoAttributes: JSONObject? = jsonObj?.optJSONObject("VideoAttributes")
        private val audioAttributes: JSONObject? = jsonObj?.optJSONObject("AudioAttributes")
        /**
         * Null only when jsonObj is null; otherwise a missing key gives 0 through optInt.
         */
        val numOfChannels: Int? = jsonObj?.optInt("NumOfChannels")
        /**
         * Empty list when "Coding" is absent; for example, a two-object array yields two Codec
         * entries in array order.
         */
        val codecSupports by lazy {
            val codecs = arrayListOf<Codec>()
            val codecJSONArray: JSONArray? = jsonObj?.optJSONArray("Coding")
            codecJSONArray?.let { jsonArray ->
                val codingLength = jsonArray.length()
                for (i in 0 until codingLength) {
                    val codecJSON = jsonArray.optJSONObject(i)
                    val name = codecJSON.optString("Name")
                    val href = codecJSON.optString("href")
                    codecs.add(Codec(name, href))
                }
            }
            codecs
        }

        override fun toString(): String {
            return "\n    [Attribute]\n  ---- numOfChannels: " + numOfChannels + "\n  ---- codecSupports: " +
                    codecSupports + "\n"
        }

        data class Codec (val name: String, val href: String) : Serializable }
    }
