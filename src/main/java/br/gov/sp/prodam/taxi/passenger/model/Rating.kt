/*
 * Passenger rating stored in Realm and mapped by Jackson, which ignores unknown JSON fields and
 * omits default values.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

import io.realm.RealmModel
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@RealmClass
open class Rating : RealmModel, Serializable {
    open var comment: String = ""

    /**
     * Realm-only key: JSON never carries it, so it stays 1 unless set in code.
     */
    @PrimaryKey
    @Index
    @JsonIgnore
    open var id: Int = 1

    open var ratingSelected: String = ""
}
