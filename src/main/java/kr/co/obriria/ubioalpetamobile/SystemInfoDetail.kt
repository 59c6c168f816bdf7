/*
 * Holds read-only version, license, brand, timezone and HTTPS values, fixed at construction.
 */
package kr.co.obriria.ubioalpetamobile

class SystemInfoDetail(
    val Version: String,
    val LicenseLevel: Int,
    val LicenseStatus: Int,
    val BrandType: Int,
    val TimezoneVersion: Int,
    val HTTPSFlag: String)
