/*
 * Holds a user and password pair as a Realm object that Jackson reads and writes through its
 * getters and setters. Unknown JSON fields are ignored, and fields still at a fresh instance's
 * value are left out when serializing.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.Serializable

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
@RealmClass
open class AuthDataMqtt : RealmModel, Serializable {

    /**
     * Primary key kept out of JSON and defaulting to 1, so instances saved without setId share the
     * same key.
     */
    @JsonIgnore
    @PrimaryKey
    private var id = 1
    private var user = ""
    private var password = ""

    fun getId(): Int {
        return id
    }

    fun setId(id: Int) {
        this.id = id
    }

    fun getUser(): String {
        return user
    }

    fun setUser(user: String) {
        this.user = user
    }

    fun getPassword(): String {
        return password
    }

    fun setPassword(password: String) {
        this.password = password
    }
}
