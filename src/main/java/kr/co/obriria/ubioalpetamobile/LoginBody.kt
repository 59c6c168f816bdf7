/*
 * Carries the user ID, password and user type sent as the login request body.
 */
package kr.co.obriria.ubioalpetamobile

data class LoginBody(
    val userId : String,
    val password : String,
    val userType : Int
) {
}
