package com.example.a4884fahrerapp.feature.trip

import com.example.a4884fahrerapp.data.network.AddressPayload

private fun AddressPayload.toJson(): String {
    val sb = StringBuilder()
    sb.append("{")

    fun s(k: String, v: String?) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again.
        if (!v.isNullOrBlank()) sb.append("\"$k\":\"${v.replace("\\", "\\\\").replace("\"", "\\\"")}\",")
    }

    fun n(k: String, v: Number?) {
        if (v != null) sb.append("\"$k\":$v,")
    }

    s("name", name)
    s("telefon", telefon)
    n("strasse_id", strasse_id)
    s("strasse", strasse)
    s("hausnummer", hausnummer)
    s("zusatz", zusatz)
    s("plz", plz)
    s("ort", ort)
    n("lat", lat)
    n("lon", lon)
    n("kunden_id", kunden_id)
    s("kostenstelle", kostenstelle)

    // With every field null or blank nothing was appended, and the result is "{}".
    if (sb.last() == ',') sb.deleteCharAt(sb.lastIndex)
    sb.append("}")
    return sb.toString()
}
