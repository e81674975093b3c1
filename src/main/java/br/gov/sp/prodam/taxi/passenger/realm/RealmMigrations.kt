/*
 * Upgrades the stored Realm schema one version at a time. Each block matches a single version and
 * then bumps the local counter so the next block also runs, letting an old file reach the current
 * layout in one pass. Version 1 gains an address field on Geolocation, version 2 a PaymentMethod
 * class linked from Passenger, and version 3 a geolocation history, a placeId, MQTT auth and chat
 * classes and a chat link on Race.
 */
package br.gov.sp.prodam.taxi.passenger.realm

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import java.util.Date

open class RealmMigrations : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {

        val schema = realm.schema
        var oldV = oldVersion
        // Example: a version-1 file runs this block, becomes 2, then runs the next two blocks; a
        // version-3 file runs only the last block.
        if(oldV == 1L) {

            val geolocation = schema.get("Geolocation")
            geolocation?.addField("typedAddress", String::class.java)

            oldV++
        }


        if(oldV == 2L) {

            schema.create("PaymentMethod")
                    .addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("pindex", Int::class.java)
                    .addField("name", String::class.java)

            val passenger = schema.get("Passenger")
            // PaymentMethod has to be created just above, because the link needs its schema as the
            // target.
            passenger?.addRealmObjectField("associatedPaymentMethod", schema.get("PaymentMethod"))

            oldV++

        }

        if(oldV == 3L) {

            schema.create("GeolocationHistory")
                    .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("createdAt", Date::class.java)
                    .addRealmObjectField("geolocation", schema.get("Geolocation"))

            val geolocation = schema.get("Geolocation")
            geolocation?.addField("placeId", String::class.java)

            // AuthDataMqtt is created before ChatDataMqtt since ChatDataMqtt links to it.
            schema.create("AuthDataMqtt")
                    .addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("user", String::class.java)
                    .addField("password", String::class.java)

            schema.create("ChatDataMqtt")
                    .addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("readTopic", String::class.java)
                    .addField("writeTopic", String::class.java)
                    .addField("connURL", String::class.java)
                    .addRealmObjectField("authData", schema.get("AuthDataMqtt"))

            val races = schema.get("Race")
            races?.addRealmObjectField("chatData", schema.get("ChatDataMqtt"))

        }

    }
}
