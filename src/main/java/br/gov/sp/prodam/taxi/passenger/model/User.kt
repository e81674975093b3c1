/*
 * User account fields stored in Realm and mapped by Jackson, ignoring unknown JSON keys and
 * omitting default values.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also emits the no-argument constructor that Realm and
 * Jackson need; id defaults to 1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@RealmClass
open class User(
    @PrimaryKey
    open var id: Int = 1,
    open var login: String = "",
    open var password: String = "",
    open var displayName: String = "",
    open var email: String ="",
    open var phoneNumber: String = "",
    open var cpf: String = "",
    open var pushToken: String ="",
    open var token: String = ""): RealmObject(), Serializable {
}
