/*
 * Plain read-only holder for the account fields that a Login reply carries as its AccountInfo.
 */
package kr.co.obriria.ubioalpetamobile

class AccountInfoDetail(
    val UserID : Int,
    val UniqueID : String,
    val Uuid : String,
    val Name : String,
    val LoginPW : String,
    val Privilege: Int,
    val FirstLoginFlag : Int,
    val ServerID : Int,
    val LoginAllowed: Int,
    val LoginFailCount : Int,
    val WebLogin : Int,
    val VisitLogin : Int

){}
