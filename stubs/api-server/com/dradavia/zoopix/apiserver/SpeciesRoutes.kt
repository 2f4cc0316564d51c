/*
 * Stand-in for the Zoopix backend: the SpeciesEndpoint area (species and their breeds, from
 * data/seed.json).
 */
package com.dradavia.zoopix.apiserver

fun speciesRoutes(router: Router, store: Store) {
    router.route("GET", "species") { call ->
        store.user(call)
        Reply.data(store.seed.species.map { mapOf("_id" to it.id, "name" to it.name) })
    }

    router.route("GET", "species/{speciesId}/breeds") { call ->
        store.user(call)
        val species = store.seed.species.firstOrNull { it.id == call.pathInt("speciesId") }
            ?: throw ApiException(404, "species_not_found", "This species was not found.")
        Reply.data(species.breeds.mapIndexed { index, name ->
            mapOf("_id" to store.seed.breedId(species, index), "speciesId" to species.id, "name" to name)
        })
    }
}
