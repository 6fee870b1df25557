/*
 * List adapter for loaded subscription offers: each row shows a price with a period label and
 * passes its SkuDetails to the click callback.
 */
package ca.sytera.license.billing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ca.sytera.license.R
import com.android.billingclient.api.SkuDetails

class ProductsAdapter(context: Context, private val list:List<SkuDetails>,  private val onProductClicked:((skuDetails:SkuDetails)-> Unit )) : ArrayAdapter<SkuDetails>(context, 0, list) {


    override fun getCount(): Int {
        return list.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.product_item, parent, false)
        }

        // Set on every bind because recycled views would otherwise keep a stale position.
        view!!.setOnClickListener {
            onProductClicked(list[position])
        }

        val priceView: TextView                   = view.findViewById(R.id.price)


        // Only the sku equal to skuSubsList[1], "casubsmonth", gets the month_s label after the
        // price; every other sku gets week_s.
        priceView.text = "${list[position].price} / ${if (list[position].sku==BillingHelper.skuSubsList[1]) priceView.context.getString(
                R.string.month_s) else priceView.context.getString(
                R.string.week_s)}"

        return view
    }
}
