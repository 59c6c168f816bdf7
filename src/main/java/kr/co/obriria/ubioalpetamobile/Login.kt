/*
 * Groups the result, account, system and login-failure parts of a login reply.
 */
package kr.co.obriria.ubioalpetamobile

data class Login(
     val Result : ResultCode,
     val AccountInfo : AccountInfoDetail,
     val SystemInfo : SystemInfoDetail,
     val LoginFailInfo : LoginFailInfoDetail)
 {}
