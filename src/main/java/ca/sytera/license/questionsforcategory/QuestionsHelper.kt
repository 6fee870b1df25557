/*
 * Picks out the category "C" questions, either from the database or from the CSV sheet parsed into
 * ChoosedValues, and splits a question list into up to fourteen section lists plus a list of
 * difficult questions. It also checks each sheet row's media file against Firebase Storage, and
 * loads the CSV into ChoosedValues and the database. populateBaseFromSheet fills
 * ChoosedValues.sheet, which the sheet path of findQuestionsForCategory and checkMultimedia read
 * with !!, so it has to run first. getLists replaces the shared section fields on every call, so
 * its returned counts describe the lists in those fields at that moment.
 */
package ca.sytera.license.questionsforcategory

import android.content.Context
import android.util.Log
import ca.sytera.license.ChoosedValues
import ca.sytera.license.database.DatabaseHandler
import com.google.firebase.Firebase
import com.google.firebase.storage.storage
import com.opencsv.CSVReader
import java.io.File
import java.io.FileReader

object QuestionsHelper {

    fun findQuestionsForCategory(
        category: String,
        databaseHandler: DatabaseHandler,
        context: Context
    ): ArrayList<Array<String>> {
        // The database is used only when the sheet has been saved and its row count equals the
        // expected DatabaseHandler.rows; otherwise the questions come from the in-memory sheet.
        if (ChoosedValues.x1Saved && DatabaseHandler.getRows(databaseHandler) == DatabaseHandler.rows) {
            @Suppress("UNCHECKED_CAST")
            return databaseHandler.getQuestionsForCategory("C", context) as ArrayList<Array<String>>
        }
        val list: ArrayList<Array<String>> = ArrayList()
        for (q in ChoosedValues.sheet!!) {
            // Rows shorter than the full column count are logged and skipped, so the indexes 17
            // and 5 below stay in range.
            if (q.size < DatabaseHandler.columns) {
                Log.e("size", "too small")
                continue
            }
            // Column 17 holds comma-separated categories, matched without regard to case, so "A,c"
            // counts as category C.
            val categories = q[17].split(",")
            for (el in categories) {
                if (el.equals("C", true)) {
                    list.add(q)
                    // The net effect is that a row is kept only when column 5 is not blank, and
                    // the break adds each row at most once even if "C" is listed twice.
                    if (q[5].isBlank()) list.remove(q)
                    break
                }
            }


        }
        return list
    }

    var basicList: ArrayList<Array<String>> = ArrayList()
    var basicListSize: Int = 0
    var difficult: Boolean = false
    var questionNumbers: Array<Int> = arrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    var questionNumbersPosition: Int = 0

    /**
     * getLists gives these fields fresh lists, so a caller still holding an old list keeps the old
     * contents.
     */
    var s1List: ArrayList<Array<String>> = ArrayList()
    var s2List: ArrayList<Array<String>> = ArrayList()
    var s3List: ArrayList<Array<String>> = ArrayList()
    var s4List: ArrayList<Array<String>> = ArrayList()
    var s5List: ArrayList<Array<String>> = ArrayList()
    var s6List: ArrayList<Array<String>> = ArrayList()
    var s7List: ArrayList<Array<String>> = ArrayList()
    var s8List: ArrayList<Array<String>> = ArrayList()
    var s9List: ArrayList<Array<String>> = ArrayList()
    var s10List: ArrayList<Array<String>> = ArrayList()
    var s11List: ArrayList<Array<String>> = ArrayList()
    var s12List: ArrayList<Array<String>> = ArrayList()
    var s13List: ArrayList<Array<String>> = ArrayList()
    var s14List: ArrayList<Array<String>> = ArrayList()
    var difficultList: ArrayList<Array<String>> = ArrayList()
    var finalList: ArrayList<Array<String>> = ArrayList()

    /**
     * Sorts the questions into the s1 to s14 fields by the section number in column 18, in
     * ascending numeric order, and fills difficultList with the questions whose number is in
     * ChoosedValues.difficultQuestions. It returns a leading 0 followed by the size of each list.
     */
    fun getLists(basicList: ArrayList<Array<String>>): Array<Int> {
        val sectionNumbers: ArrayList<String> = ArrayList()
        s1List = ArrayList()
        s2List = ArrayList()
        s3List = ArrayList()
        s4List = ArrayList()
        s5List = ArrayList()
        s6List = ArrayList()
        s7List = ArrayList()
        s8List = ArrayList()
        s9List = ArrayList()
        s10List = ArrayList()
        s11List = ArrayList()
        s12List = ArrayList()
        s13List = ArrayList()
        s14List = ArrayList()
        difficultList = ArrayList()
        fun addToLists(question: Array<String>) {
            // This check is looser than the one in findQuestionsForCategory; rows that fail it are
            // logged and not counted.
            if (question.size < DatabaseHandler.columns - 4) {
                Log.e("size", "too small" + question)
                return
            }
            // column 18 holds the section number
            val section = question[18]
            // Collects the distinct section strings in the order they are first seen.
            when (sectionNumbers.size) {
                0 -> sectionNumbers.add(section)
                else -> {
                    var alreadyAdded = false
                    for (el in sectionNumbers) {
                        if (el == section) {
                            alreadyAdded = true
                            break
                        }
                    }
                    if (!alreadyAdded) sectionNumbers.add(section)
                }

            }

            // Null entries are skipped, and a question is added once for each matching entry, so a
            // number listed twice adds the row twice; column 0 must parse as an Int.
            for (difficultQuestion in ChoosedValues.difficultQuestions) {
                val questionNumber = question[0].toInt()
                if (difficultQuestion != null && questionNumber == difficultQuestion) difficultList.add(
                    question
                )
            }
        }
        for (question in basicList) addToLists(question)
        // The sort is numeric, so "10", "2", "9" become 2, 9, 10, where a string sort would put
        // "10" first.
        if (sectionNumbers.size > 1) sectionNumbers.sortBy { it.toInt() }
        val finalLists = ArrayList<ArrayList<Array<String>>>()
        for (j in 0 until sectionNumbers.size) {
            val tempList = ArrayList<Array<String>>()
            // A second pass over basicList keeps the original order of questions within each
            // section.
            for (i in basicList) if (sectionNumbers[j] == i[18]) tempList.add(i)
            finalLists.add(tempList)
        }
        for (i in 0 until finalLists.size) {

            // Sections after the fourteenth in sorted order are dropped.
            when (i) {
                0 -> s1List.addAll(finalLists[i])
                1 -> s2List.addAll(finalLists[i])
                2 -> s3List.addAll(finalLists[i])
                3 -> s4List.addAll(finalLists[i])
                4 -> s5List.addAll(finalLists[i])
                5 -> s6List.addAll(finalLists[i])
                6 -> s7List.addAll(finalLists[i])
                7 -> s8List.addAll(finalLists[i])
                8 -> s9List.addAll(finalLists[i])
                9 -> s10List.addAll(finalLists[i])
                10 -> s11List.addAll(finalLists[i])
                11 -> s12List.addAll(finalLists[i])
                12 -> s13List.addAll(finalLists[i])
                13 -> s14List.addAll(finalLists[i])
            }
        }
        // the difficult questions count is appended only when there are any
        return if (difficultList.size > 0) arrayOf(
            0, s1List.size, s2List.size, s3List.size, s4List.size, s5List.size, s6List.size,
            s7List.size, s8List.size, s9List.size, s10List.size, s11List.size,
            s12List.size, s13List.size, s14List.size, difficultList.size
        )
        else arrayOf(
            0, s1List.size, s2List.size, s3List.size, s4List.size, s5List.size, s6List.size,
            s7List.size, s8List.size, s9List.size, s10List.size, s11List.size,
            s12List.size, s13List.size, s14List.size
        )
    }


    // checks that the media file of each sheet row, starting at row i, exists in storage
    fun checkMultimedia(i: Int) {
        // The recursion ends when the index reaches the sheet size and adds one stack frame per
        // row; the storage checks run asynchronously, so their logs can arrive later and in any
        // order.
        if (i == ChoosedValues.sheet!!.size) {
            Log.w("sheet size: ", ChoosedValues.sheet!!.size.toString())
            return
        }
        val row = ChoosedValues.sheet!![i]
        // Column 14 holds the media file name; an empty value means the row has no media.
        var multimediaItem = row[14]
        val storage = Firebase.storage
        val storageRef = storage.reference.child("multimedia5")

        if (multimediaItem != "") {
            if (multimediaItem.length == 1) {
                Log.e("multimedia length", row[0] + " " + multimediaItem)

            } else {
                // The last three characters are taken as the extension: "sign12.jpg" is looked up
                // as it stands, while anything else is treated as video, so "clip.wmv" becomes
                // "clip.mp4".
                val extension = multimediaItem.substring(multimediaItem.length - 3)
                if (extension.equals("jpg", true)) {
                    val mediaRef = storageRef.child(multimediaItem)
                    // The downloadUrl task fails when no object exists at that path, so each
                    // failure log names a missing file.
                    mediaRef.downloadUrl.addOnSuccessListener {
                        Log.w("ok jpg", multimediaItem + " " + i)

                    }.addOnFailureListener {
                        Log.e("multimedia jpg", multimediaItem)

                    }

                } else {
                    multimediaItem = multimediaItem.replace("wmv", "mp4")
                    val mediaRef = storageRef.child(multimediaItem)
                    mediaRef.downloadUrl.addOnSuccessListener {
                        Log.w("ok mp4", multimediaItem + " " + i)

                    }.addOnFailureListener {
                        Log.e("multimedia mp4", multimediaItem)

                    }


                }

            }

        }
        checkMultimedia(i + 1)
    }

    fun populateBaseFromSheet(context: Context, localFile: File? = null) {

        // When no cached file exists, the path falls back to caquestionsx1.csv in the external
        // cache directory; a localFile argument still takes precedence when the file is read.
        if (ChoosedValues.localFile == null || !ChoosedValues.localFile.exists()) {
            val directory =
                File(context.externalCacheDir, "driving_license")
            ChoosedValues.localFile = File(directory, "caquestionsx1.csv")
        }
        val reader = CSVReader(FileReader(localFile ?: ChoosedValues.localFile))
        // use closes the reader even if readAll throws.
        val myEntries = reader.use { it.readAll() }

        ChoosedValues.sheet = myEntries
        // sheetReady is set only when the sheet has at least the expected number of rows; it is
        // never reset here.
        if (ChoosedValues.sheet!!.size >= DatabaseHandler.rows) {
            ChoosedValues.sheetReady = true
        }

        val db = DatabaseHandler.getInstance(context)
        db.populateDatabase()
        // x1Saved, which findQuestionsForCategory checks, is set only when both the row and column
        // counts of the populated database match the expected values.
        if(
            DatabaseHandler.getRows(db) == DatabaseHandler.rows
            && DatabaseHandler.getInstance( context ).getColumns() == DatabaseHandler.columns
        ) {
            ChoosedValues.x1Saved = true
            ChoosedValues.fetchingStarted = false
        }
    }
}
