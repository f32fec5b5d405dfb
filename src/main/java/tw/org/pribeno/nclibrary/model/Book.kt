/*
 * Maps one book JSON object to flat string fields, plus a list of English titles. All fields are
 * read once at construction except the synopsis, which is cleaned lazily. A null or partial object
 * still yields a usable instance with empty values.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

/**
 * As a data class, equals, hashCode and copy use only jsonObj; every other value is derived from
 * it.
 */
data class Book(override val jsonObj:JSONObject?): Model {

    /**
     * Prints only the id, title and path fields, each on its own indented line.
     */
    override fun toString():String {

        return "\n" +
                "  [Book]\n" +
                "  -- programId: $programId\n" +
                "  -- title: $title\n" +
                "  -- path: $tsPath"
    }

    /**
     * optString returns an empty string for a missing key, and the elvis covers a null jsonObj, so
     * each field falls back to an empty string.
     */
    val programId: String = jsonObj?.optString("programid") ?: ""
    val ipadProgramUrl: String = jsonObj?.optString("ipad_programurl") ?: ""
    val iphoneProgramUrl: String = jsonObj?.optString("iphone_programurl") ?: ""
    val tsPath: String = jsonObj?.optString("opt_ts_path") ?: ""
    val deleteReq: String = jsonObj?.optString("delete_req") ?: ""
    val contentTable: String = jsonObj?.optString("table_of_content") ?: ""
    val readInLibQuota: String = jsonObj?.optString("read_in_lib_quota") ?: ""
    val readOutLibQuota: String = jsonObj?.optString("read_out_lib_quota") ?: ""
    val title: String = jsonObj?.optString("title") ?: ""
    val offDate: String = jsonObj?.optString("offline") ?: ""
    val onDate: String = jsonObj?.optString("online") ?: ""
    /**
     * Computed on first access and then cached; it removes every carriage-return entity, so
     * "a&#13;b" becomes "ab".
     */
    val synopsis: String by lazy {
        jsonObj?.optString("synopsis")?.replace("&#13;", "") ?: ""
    }
    val userId: String = jsonObj?.optString("user_id") ?: ""
    /**
     * Copies each array element as a string, in order; an absent array or a null jsonObj leaves
     * the list empty, so ["A","B"] gives [A, B].
     */
    val titleEn: List<String> = ArrayList<String>().apply {
        jsonObj?.optJSONArray("title_en")?.let { jsonArray ->
            (0 until jsonArray.length()).forEach { i ->
                add(jsonArray.optString(i))
            }
        }
    }
    val publishPlace: String = jsonObj?.optString("publish_place") ?: ""
    val directorDescription: String = jsonObj?.optString("director_descript") ?: ""
    val duration: String = jsonObj?.optString("duration") ?: ""
    val language: String = jsonObj?.optString("language") ?: ""
    val pidClassification: String = jsonObj?.optString("pid_classification") ?: ""
    val tmpPosterTitleEn: String = jsonObj?.optString("tmp_poster_title_en") ?: ""
    val tmpVideoTitleEn: String = jsonObj?.optString("tmp_video_title_en") ?: ""
    val translator: String = jsonObj?.optString("opt_translator") ?: ""
    val posterUrl: String = jsonObj?.optString("opt_poster_url") ?: ""
    val type: String = jsonObj?.optString("opt_ptype") ?: ""
    val price: String = jsonObj?.optString("opt_price") ?: ""
    val posterStatus: String = jsonObj?.optString("opt_poster_status") ?: ""
    val videoStatus: String = jsonObj?.optString("opt_video_status") ?: ""
    val director: String = jsonObj?.optString("opt_director") ?: ""
    val pid: String = jsonObj?.optString("opt_pid") ?: ""
    val actor: String = jsonObj?.optString("opt_actor") ?: ""
    val group: String = jsonObj?.optString("opt_group") ?: ""
    val classification: String = jsonObj?.optString("opt_classification") ?: ""
    val order: String = jsonObj?.optString("opt_order") ?: ""
    val year: String = jsonObj?.optString("opt_year") ?: ""
    val createDateTime: String = jsonObj?.optString("opt_create_timestamp") ?: ""
    val updateDateTime: String = jsonObj?.optString("opt_update_timestamp") ?: ""
    /**
     * A plain string read from opt_source, not the JSONObject held by APIModel.
     */
    val source: String = jsonObj?.optString("opt_source") ?: ""
}
