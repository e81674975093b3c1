/*
 * Stores connection settings as one Realm object mapped by Jackson through its accessors: a read
 * topic, a write topic, a connection URL and a nested AuthDataMqtt. Like AuthDataMqtt, it skips
 * unknown JSON fields and omits default-valued ones when serializing.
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
open class ChatDataMqtt : RealmModel, Serializable {

    /**
     * Excluded from JSON and 1 by default, so parsed instances all share primary key 1.
     */
    @JsonIgnore
    @PrimaryKey
    private var id = 1
    private var readTopic = ""
    private var writeTopic = ""
    private var connURL = ""
    /**
     * Begins as an empty AuthDataMqtt rather than null, giving the non-null getter a value before
     * any JSON or setter fills it.
     */
    private var authData = AuthDataMqtt()

    fun getId(): Int {
        return id
    }

    fun setId(id: Int) {
        this.id = id
    }

    fun getReadTopic(): String {
        return readTopic
    }

    fun setReadTopic(readTopic: String) {
        this.readTopic = readTopic
    }

    fun getWriteTopic(): String {
        return writeTopic
    }

    fun setWriteTopic(writeTopic: String) {
        this.writeTopic = writeTopic
    }

    fun getConnURL(): String {
        return connURL
    }

    fun setConnURL(connURL: String) {
        this.connURL = connURL
    }

    fun getAuthData(): AuthDataMqtt {
        return authData
    }

    fun setAuthData(authData: AuthDataMqtt) {
        this.authData = authData
    }
}
