/*
 * Contract for models built from one JSON object, which may be null.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

/**
 * Model 類別都必須實作這貨才可以
 */
interface Model {
    val jsonObj: JSONObject?
}
