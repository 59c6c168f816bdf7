/*
 * Gathers shared string keys, two integer request codes and a fixed version string in one object,
 * all as compile-time constants.
 */
package kr.co.obriria.ubioalpetamobile

object Constants {
    const val CALL = "CALL"
    const val GET_APP_VERSION = "GET_APP_VERSION"
    const val LOGOUT = "LOGOUT"
    const val LOGIN_SUCCESS = "LOGIN_SUCCESS"
    const val IS_LOGIN = "IS_LOGIN"
    const val REQUEST_SELECT_FILE = 13
    const val IMAGE_RECEIVED = "IMAGE_RECEIVED"
    const val REQUEST_ACCESS_GALLERY = "REQUEST_ACCESS_GALLERY"
    /**
     * Differs from REQUEST_SELECT_FILE's 13, so the two request codes stay apart.
     */
    const val CAMERA_REQUEST_CODE = 113
    const val REQUEST_ACCESS_CAMERA = "REQUEST_ACCESS_CAMERA"
    const val CLOSE_APP = "CLOSE_APP"
    const val KEY_ACCOUNT_INFO = "KEY_ACCOUNT_INFO"
    const val APP_VERSION = "1.0.1"


}
