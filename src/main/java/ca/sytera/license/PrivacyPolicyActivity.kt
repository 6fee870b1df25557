/*
 * Shows the privacy policy by loading a fixed web page into a WebView; back simply finishes the
 * activity.
 */
package ca.sytera.license

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacy_policy)
        findViewById<WebView>(R.id.web_view)
                .loadUrl("https://policy-host.example/dpolicy.html")

    }

    override fun onBackPressed() {
        finish()
    }

}
