/*
 * Model object with a single read-only phone number string field.
 */
package kr.co.obriria.ubioalpetamobile.models

class Data {
    val phoneNumber = ""
}
