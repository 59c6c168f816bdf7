/*
 * Holds stateless helpers for activities: a message dialog with a single confirm button, checks of
 * whether mobile data and Wi‑Fi are switched on, and hiding the soft keyboard. Each call reads
 * system services from the context or activity passed in and keeps no state between calls.
 */
package kr.co.obriria.ubioalpetamobile.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kr.co.obriria.ubioalpetamobile.R

object Utils {
    fun showPopup(mContext : Context, msg : String) {
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(msg)
        // A null listener means the confirm button only dismisses the dialog.
        builder.setPositiveButton(mContext.getString(R.string.confirm), null)
        // The message TextView is looked up after show(), because the dialog's views are built
        // only when it is shown.
        val dialog = builder.show().apply {
            // 다이얼로그 영역 밖을 클릭했을 때 닫히지 않게 하기
            setCanceledOnTouchOutside(false)

            // 메시지 정렬 설정
            val messageView = findViewById<TextView>(android.R.id.message)
            messageView.gravity = Gravity.CENTER
        }


        dialog.show()
    }

    fun isMobileDataEnabled(activity : AppCompatActivity): Boolean{
        var mobileDataEnabled = false
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        try {
            // Calls getMobileDataEnabled on the manager's runtime class by reflection; a null
            // manager, a missing method or a failing call all end in the catch, so the result
            // stays false.
            val connectivityManagerClass = Class.forName(cm!!.javaClass.name)
            val method = connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled")
            method.isAccessible = true // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = method.invoke(cm) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return mobileDataEnabled
    }
    fun isWifiEnabled(applicationContext: Context) : Boolean{
        // A missing Wi‑Fi service counts as disabled.
        val wifi = applicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if(wifi != null){
            return wifi.isWifiEnabled
        }
        else{
            return false
        }
    }

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus
        // Without a focused view there is no window token to hand to the input method manager, so
        // nothing happens.
        if (view != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
