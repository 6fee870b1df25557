package ca.sytera.license.receivers

import android.os.AsyncTask
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class InternetTask(delegate: AsyncResponse) : AsyncTask<Void?, Void?, Boolean>() {

    var delegate: AsyncResponse? = delegate

    interface AsyncResponse {
        fun processFinish(output: Boolean)
    }

    // Checks connectivity by opening a TCP connection to a public DNS server, or to the host and
    // port that the system properties internet.check.host and internet.check.port name.
    override fun doInBackground(vararg voids: Void?): Boolean {
        return try {
            val sock = Socket()
            val sockaddr = InetSocketAddress(
                System.getProperty("internet.check.host", "8.8.8.8"),
                Integer.getInteger("internet.check.port", 53))
            // Waits at most 1500 ms. A timeout throws SocketTimeoutException, which is an
            // IOException, so the check returns false.
            sock.connect(sockaddr, 1500)
            sock.close()
            true
        }
        catch (e: IOException) {
            false
        }
    }

    override fun onPostExecute(result: Boolean) {
        // Runs on the main thread. Throws if delegate has been set to null.
        delegate!!.processFinish(result)
    }

}
