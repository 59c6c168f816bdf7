/*
 * Holds RemindCount, the only value that a Login reply carries as LoginFailInfo.
 */
package kr.co.obriria.ubioalpetamobile

class LoginFailInfoDetail(
    val RemindCount : Int
) {
}
