/*
 * Holds a result code and two pairs of server address and port.
 */
package kr.co.obriria.ubioalpetamobile

data class ServerAddress(
    val ResultCode: Int,
    val ServerAddress: String,
    val ServerPort: Int,
    val ServerAddress2: String,
    val ServerPort2: Int
)
