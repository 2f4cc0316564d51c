/*
 * Stand-in for the Zoopix backend: the fixed data it serves (species with their breeds, business
 * types), read from data/seed.json, which ships with the stand-in.
 */
package com.dradavia.zoopix.apiserver

import com.google.gson.annotations.SerializedName
import java.io.File

class SpeciesSeed(@SerializedName("_id") val id: Int, val name: String, val breeds: List<String>)

class BusinessTypeSeed(val type: String, val canPostToZoopermart: Boolean, val canPostToNeedsLove: Boolean)

class SeedData(val species: List<SpeciesSeed>, val businessTypes: List<BusinessTypeSeed>) {
    /** A breed's id: its species' id times 1000 plus its place in the list. */
    fun breedId(species: SpeciesSeed, index: Int) = species.id * 1000 + index + 1

    fun speciesNamed(name: String?): SpeciesSeed? = species.firstOrNull { it.name.equals(name, ignoreCase = true) }

    companion object {
        /** From the class path (the test build copies data/ there), else from stubs/api-server/data. */
        fun load(): SeedData {
            val text = SeedData::class.java.getResource("/api-server/seed.json")?.readText()
                ?: File("stubs/api-server/data/seed.json").readText()
            return gson.fromJson(text, SeedData::class.java)
        }
    }
}
