/*
 * Parses one page of a TVA-keyed response. The init block pulls the main object and its paging
 * fields out of the inherited source. The program list is built lazily in two passes: first the
 * on-demand location table is indexed by crid, then each program information entry becomes a
 * Program that receives that whole index. Both tables accept either an array or a single object
 * under the same key.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

data class Epg(val response: Response) : APIModel(response) {

    private val mainObject: JSONObject?
    private val nsTVA: String?
    private val nsXSI: String?
    val totalItem: Int
    val language: String?
    val currentPage: Int
    val totalPage: Int

    private val allProgramJson: JSONObject?

    init {
        // Every later field is read through mainObject, so a missing source or main object gives
        // null strings and zero counts.
        val epgSource = source
        mainObject = epgSource?.optJSONObject("tva:TVAMain")
        nsTVA = mainObject?.optString("xmlns:tva")
        nsXSI = mainObject?.optString("xmlns:xsi")
        // optInt also gives 0 when the key is absent, so 0 can mean either "missing" or a real
        // zero.
        totalItem = mainObject?.optInt("totalitem") ?: 0
        language = mainObject?.optString("xml:lang")
        currentPage = mainObject?.optInt("currentpage") ?: 0
        totalPage = mainObject?.optInt("totalpage") ?: 0
        allProgramJson = mainObject?.optJSONObject("tva:ProgramDescription")
    }

    /**
     * Built once, on first access; toString counts as an access.
     */
    val programList: ArrayList<Program> by lazy {
        val programs = ArrayList<Program>()
        // Maps crid to its on-demand entry; if two entries share a crid, the later one overwrites
        // the earlier.
        val programDemandMap = HashMap<String, JSONObject>()
        val programDemandTable = allProgramJson?.optJSONObject("tva:ProgramLocationTable")
        if (programDemandTable != null) {
            // The entry is either an array or a single object
            val programDemandJsonArrays = programDemandTable.optJSONArray("tva:OnDemandProgram")
            if (programDemandJsonArrays != null) {
                for (i1 in 0 until programDemandJsonArrays.length()) {
                    val demandJsonObj = programDemandJsonArrays.optJSONObject(i1)
                    val keyDemand = demandJsonObj?.optJSONObject("tva:Program")?.optString("crid")
                    // Entries without a Program child or with an empty crid never enter the map,
                    // so no Program can match them.
                    if (!keyDemand.isNullOrEmpty()) {
                        programDemandMap[keyDemand] = demandJsonObj
                    }
                }
            } else {
                val programDemandJson = programDemandTable.optJSONObject("tva:OnDemandProgram")
                val keyDemand = programDemandJson?.optJSONObject("tva:Program")?.optString("crid")
                if (!keyDemand.isNullOrEmpty()) {
                    programDemandMap[keyDemand] = programDemandJson
                }
            }
        }
        val programInfoTable = allProgramJson?.optJSONObject("tva:ProgramInformationTable")
        if (programInfoTable != null) {
            // The same array-or-object check as above, applied to the program information entries.
            val programInfoJsonArrays = programInfoTable.optJSONArray("tva:ProgramInformation")
            if (programInfoJsonArrays != null) {
                for (i in 0 until programInfoJsonArrays.length()) {
                    // Every Program gets the full map, not just its own entry.
                    programs.add(Program(programInfoJsonArrays.optJSONObject(i), programDemandMap))
                }
            } else {
                val programInfoJson = programInfoTable.optJSONObject("tva:ProgramInformation")
                programs.add(Program(programInfoJson, programDemandMap))
            }
        }
        programs
    }

    /**
     * Printing forces programList to build if it has not been built yet.
     */
    override fun toString(): String {
        return "[Epg]: totalItem: $totalItem" +
                "\n language: $language" +
                "\n currentPage: $currentPage" +
                "\n totalPage: $totalPage" +
                "\n programList: $programList"
    }
}
