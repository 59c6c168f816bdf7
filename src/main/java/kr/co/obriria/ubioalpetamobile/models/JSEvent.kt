/*
 * Event model with a name, untyped account info and optional Data, all defaulted.
 */
package kr.co.obriria.ubioalpetamobile.models

class JSEvent(
    val event: String = "",
    val accountInfo: Any? = null,
    val data: Data? = null
)
