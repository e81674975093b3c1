/*
 * Builds a message payload stamped with its creation time, whose text comes from the caller or
 * from MessageEnum depending on the code.
 */
package br.gov.sp.prodam.taxi.passenger.model

import br.gov.sp.prodam.taxi.passenger.enums.MessageEnum

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
class SendDataMqtt : Serializable {

    @JsonIgnore
    private var id: Int = 1

    var dateSent: Long? = 0
    var messageCode: Int? = 0
    var messageText: String? = ""

    constructor() : super()


    /**
     * Only WRITE_A_MESSAGE keeps the caller's text; any other code, even one passed with custom
     * text, gets the enum's fixed message instead.
     */
    constructor(messageCode: Int, messageText: String = "") {
        this.dateSent = java.lang.System.currentTimeMillis()
        val messageEnum: MessageEnum = MessageEnum.from(messageCode)
        this.messageCode = messageEnum.id
        if(messageCode == MessageEnum.WRITE_A_MESSAGE.id){
            this.messageText = messageText
        }else{
            this.messageText = messageEnum.message
        }
    }
}
