/*
 * Lists fixed chat messages, each with a numeric id, Portuguese text and an isPassenger flag. Ids
 * 1 to 6 have the flag false, while 7 to 11, 666 and 999 have it true.
 */
package br.gov.sp.prodam.taxi.passenger.enums

enum class MessageEnum(val id: Int, val message: String, val isPassenger: Boolean) {
    I_AM_COMING_GET_YOU(1, "Estou indo te buscar", false),
    WAIT_I_AM_IN_TRAFFIC(2, "Aguarde, estou no trânsito", false),
    I_M_CLOSE_TO_LOCATION(3, "Já estou chegando", false),
    I_HAD_TO_GO_AROUND_THE_BLOCK(4, "Precisei dar a volta no quarteirão", false),
    TAXI_ARRIVED(5, "Táxi chegou", false),
    I_DONT_SEE_YOU_SEND_MORE_DETAILS(6, "Não te localizo. Envie mais detalhes", false),
    I_AM_WAITING(7, "Estou aguardando", true),
    I_AM_ON_MY_WAY(8, "Estou a caminho", true),
    YOU_PASSED_BY_ADDRESS(9, "Você passou o endereço, retorne", true),
    YOU_WAY_IS_WRONG(10, "Seu caminho parece errado", true),
    I_WILL_WAIT_ACROSS_STREET(11, "Aguardo do outro lado da rua", true),
    OK_GOT_IT(666, "Ok, entendi", true),
    WRITE_A_MESSAGE(999, "Escreva sua mensagem", true);

    companion object {
        /**
         * Looks up by id, not ordinal, because 666 and 999 break the run; from(3) returns
         * I_M_CLOSE_TO_LOCATION, and an id with no match makes first throw NoSuchElementException.
         */
        fun from(findValue: Int): MessageEnum = MessageEnum.values().first { it.id == findValue }
    }
}
