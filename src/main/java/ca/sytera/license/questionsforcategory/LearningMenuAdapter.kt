/*
 * Lists the learning menu rows (all questions, sections 1 to 14 and difficult questions) with
 * their question counts. When a row is tapped, it stores that row's question list in
 * QuestionsHelper and, if access allows, opens LearningActivity. The click path sets finalList,
 * questionNumbersPosition and difficult before any navigation, so they are in place when learning
 * starts. Access is checked in order: ChoosedValues.internet, then ChoosedValues.goLearning
 * (waited on through a repeating alert), then BillingHelper.isAvailableToUseNow. Once online,
 * section 2 always passes.
 */
package ca.sytera.license.questionsforcategory

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import ca.sytera.license.ChoosedValues
import ca.sytera.license.LearningActivity
import ca.sytera.license.R
import ca.sytera.license.billing.BillingHelper
import ca.sytera.license.firebase.FirebaseHelper

/**
 * sizeArray holds one count per row, indexed by position. category is passed on to
 * LearningActivity and to the purchase alert.
 */
class LearningMenuAdapter(private val activity: Activity, private val sizeArray: Array<Int>,
                          private val category: String) :
      ArrayAdapter<Int>(activity, 0, sizeArray) {

   override fun getCount(): Int {
      return sizeArray.size
   }

   override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

      val layout = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.learning_menu_item, parent, false)
      layout.setOnClickListener {
         if (QuestionsHelper.s14List.size == 0) return@setOnClickListener
         // Offline the menu stays after the alert, so its lists are left as they are.
         if (ChoosedValues.internet) QuestionsHelper.finalList = getSpecificList(position)
         QuestionsHelper.questionNumbersPosition = position
         // Row 15 is the difficult-questions entry, matching the label set below.
         QuestionsHelper.difficult = position == 15

         if (!ChoosedValues.internet) {
            FirebaseHelper.showAlert(activity, activity.getString(R.string.internet_access_needed))
         } else if (position == 2)
            toLearning()
         else if (!ChoosedValues.goLearning)
            // While goLearning is still false, the tap waits on it through the repeating payment
            // alert.
            paymentCheckingAlert()
         else {
            if (BillingHelper.isAvailableToUseNow()) {
               toLearning()
            } else {
               AlertHelper.onAlertEvent2(activity, activity.getString(R.string.buy_availability), category)
               ChoosedValues.learningAfterBilling = 0
            }
         }
      }
      // The row views are looked up again on every bind because convertView may be a recycled row
      // from another position.
      val description = layout.findViewById<TextView>(R.id.description)
      val size = layout.findViewById<TextView>(R.id.size)
      val free = layout.findViewById<TextView>(R.id.free)

      // Position 3, for example, gives the section string followed by " 3.". Position 15 is
      // difficult questions, and every other position, including 0, is all questions.
      description.text = if (position in 1..14)
                              activity.getString(R.string.section) + " " + position + "."
                         else if (position == 15)
                              activity.getString(R.string.difficult_questions)
                         else
                              activity.getString(R.string.all_questions)
      size.text = "(" + sizeArray[position] + ")"

      // With billing available every count is green. Otherwise only section 2 stays green and
      // shows the free label, and every other row turns red with the label hidden.
      if (BillingHelper.isAvailableToUseNow())
         size.setTextColor(Color.GREEN)
      else if (position == 2) {
         size.setTextColor(Color.GREEN)
         free.visibility = View.VISIBLE
         free.setTextColor(Color.GREEN)
      } else {
         size.setTextColor(Color.RED)
         free.visibility = View.GONE
      }
      return layout
   }

   /**
    * With billing available, position 0 replaces s1List to s14List with new empty lists, and any
    * other position replaces basicList. The list for the position is then returned: 1 to 14 map to
    * the matching sNList, 15 to difficultList and anything else to basicList. For example,
    * position 5 with billing available empties basicList and returns s5List.
    */
   private fun getSpecificList(position: Int): ArrayList<Array<String>> {
      if (BillingHelper.isAvailableToUseNow())
         if (position == 0) {
            QuestionsHelper.s1List = ArrayList()
            QuestionsHelper.s2List = ArrayList()
            QuestionsHelper.s3List = ArrayList()
            QuestionsHelper.s4List = ArrayList()
            QuestionsHelper.s5List = ArrayList()
            QuestionsHelper.s6List = ArrayList()
            QuestionsHelper.s7List = ArrayList()
            QuestionsHelper.s8List = ArrayList()
            QuestionsHelper.s9List = ArrayList()
            QuestionsHelper.s10List = ArrayList()
            QuestionsHelper.s11List = ArrayList()
            QuestionsHelper.s12List = ArrayList()
            QuestionsHelper.s13List = ArrayList()
            QuestionsHelper.s14List = ArrayList()
         } else QuestionsHelper.basicList = ArrayList()
      return when (position) {
         1 -> QuestionsHelper.s1List
         2 -> QuestionsHelper.s2List
         3 -> QuestionsHelper.s3List
         4 -> QuestionsHelper.s4List
         5 -> QuestionsHelper.s5List
         6 -> QuestionsHelper.s6List
         7 -> QuestionsHelper.s7List
         8 -> QuestionsHelper.s8List
         9 -> QuestionsHelper.s9List
         10 -> QuestionsHelper.s10List
         11 -> QuestionsHelper.s11List
         12 -> QuestionsHelper.s12List
         13 -> QuestionsHelper.s13List
         14 -> QuestionsHelper.s14List
         15 -> QuestionsHelper.difficultList
         else -> QuestionsHelper.basicList

      }
   }

   /**
    * The callback re-checks goLearning and, while it is still false, calls this method again, so
    * the alert keeps returning. Once goLearning is true it follows the same billing branch as the
    * click path.
    */
   private fun paymentCheckingAlert() {
      FirebaseHelper.showAlert(activity, activity.getString(R.string.checking_payment)) {
         if (ChoosedValues.goLearning) {
            if (BillingHelper.isAvailableToUseNow()) toLearning()
            else {
               AlertHelper.onAlertEvent2(activity, activity.getString(R.string.buy_availability), category)
               ChoosedValues.learningAfterBilling = 0
            }
         } else
            paymentCheckingAlert()
      }
   }

   private fun toLearning() {
      val intent = Intent(activity, LearningActivity::class.java)
      intent.putExtra("category", category)
      activity.startActivity(intent)
      // Finishing after the start removes this menu from the back stack.
      activity.finish()
   }
}
