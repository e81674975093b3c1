/*
 * Fixed list of payment kinds, each with an integer index and a Portuguese label.
 */
package br.gov.sp.prodam.taxi.passenger.model

/**
 * The available payment methods.
 */
enum class PaymentMethodEnum(val index:Int, val description:String, ) {
    WITHOUT_PAYMENT(0, "Não possui pagamento default"),
    PAYMENT_CASH      (1, "Dinheiro"),
    PAYMENT_CREDIT_CARD   (2, "Cartão de crédito"),
    PAYMENT_DEBIT_CARD (3, "Cartão de débito");

    companion object {
        /**
         * Searches the entries in order by index. For example, from(2) returns
         * PAYMENT_CREDIT_CARD, and an unmatched value such as 4 makes first throw
         * NoSuchElementException.
         */
        fun from(findValue: Int): PaymentMethodEnum = PaymentMethodEnum.values().first { it.index == findValue }
    }
}
