/*
 * Holds a list of Pet objects under myPets as one value.
 */
package com.dradavia.zoopix.android.model

data class MyPets(val myPets: ArrayList<Pet>)
