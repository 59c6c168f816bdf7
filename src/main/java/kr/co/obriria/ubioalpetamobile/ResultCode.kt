/*
 * Holds a single integer result code in its ResultCode property.
 */
package kr.co.obriria.ubioalpetamobile

class ResultCode(
    val ResultCode: Int
)
