/*
 * Turns a menu response into MenuItem objects: the first top-level object's "button" array becomes
 * itemsJSONArray, and each entry becomes one MenuItem.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONArray
import org.json.JSONObject

data class MenuItems(private val response: Response) : APIModel(response) {

    /*
    最外層只會有一個元素。
     */
    private val itemsJSON by lazy {
        var itemJSON = JSONObject()
        source?.let {
            val iterator = it.keys()
            if (iterator.hasNext()) {
                // The !! throws if the first key's value is not an object; with no keys the empty
                // object stays, so items is empty.
                itemJSON = it.optJSONObject(iterator.next())!!
            }
        }
        itemJSON
    }

    val itemsJSONArray: JSONArray? by lazy {
        itemsJSON.optJSONArray("button")
    }

    val items: List<MenuItem> by lazy {
        val items = arrayListOf<MenuItem>()
        itemsJSONArray?.let {
            for (i in 0 until it.length()) {
                val obj = it.optJSONObject(i)
                items.add(MenuItem(obj))
            }
        }
        items
    }
}
