/*
 * Placeholder list adapter shown while subscription offers load: two product rows, each with the
 * price hidden and a progress spinner visible.
 */
package ca.sytera.license.billing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView
import ca.sytera.license.R

class InitProductsAdapter(context: Context) : ArrayAdapter<Int>(context, 0) {


    override fun getCount(): Int {
        // Matches the two ids in BillingHelper.skuSubsList; the adapter holds no data.
        return 2
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        // Recycled rows are reused, otherwise product_item is inflated.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.product_item, parent, false)
        }

        val priceView: TextView                   = view!!.findViewById(R.id.price)
        val initProgress: ProgressBar             = view.findViewById(R.id.init_progress)
        priceView.visibility = View.GONE
        initProgress.visibility = View.VISIBLE
        return view

    }
}
