/*
 * Declares two Retrofit calls: a GET of "address" with customerID as a query parameter, answered
 * with ServerAddress, and a POST of LoginBody to "login", answered with Login.
 */
package kr.co.obriria.ubioalpetamobile

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LoginService {
    @GET("address")
    fun requestServer(@Query("customerID") customerid : String) : Call<ServerAddress>

    @POST("login")
    fun requestLogin(@Body loginBody: LoginBody) : Call<Login>

}
