/*
 * Tests of how question rows are picked and grouped, and of progress saved in preferences. The
 * category test compares the result of two lookups against the bundled data. The grouping and
 * answer tests feed hand-built rows to QuestionsHelper and CheckingAnswersHelper. The last test
 * writes ChoosedValues to prefs, resets the app and checks what the mode screen reads back.
 */
package ca.sytera.license

import ca.sytera.license.database.DatabaseHandler
import ca.sytera.license.questionsforcategory.CheckingAnswersHelper
import ca.sytera.license.questionsforcategory.QuestionsHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {

    /**
     * Builds a 31-column sheet row with every cell empty except column 0 (number), 5 (text), 17
     * (category list) and 18 (section); for example, row(2, "2") has "2" at 0, "Question 2" at 5,
     * "C" at 17 and "2" at 18.
     */
    private fun row(number: Int, section: String, categories: String = "C", text: String = "Question $number") =
        Array(31) { "" }.also { it[0] = "$number"; it[5] = text; it[17] = categories; it[18] = section }

    @Test
    fun categoryCGetsTheRowsListingItWithAText() {
        launch()
        val db = DatabaseHandler.getInstance(app)
        // The two lookups differ only in x1Saved being cleared before the second. Both must give
        // rows 1 to 127 in order, including one listing "B,C".
        val fromTable = QuestionsHelper.findQuestionsForCategory("C", db, app)
        ChoosedValues.x1Saved = false
        val fromSheet = QuestionsHelper.findQuestionsForCategory("C", db, app)
        for (rows in listOf(fromTable, fromSheet)) {
            val numbers = rows.map { it[0].toInt() }
            assertEquals((1..127).toList(), numbers)
            assertTrue(rows.any { it[17] == "B,C" })
        }
        // a class that no row lists reloads the table once and gets no rows
        assertTrue(db.getQuestionsForCategory("D", app).isEmpty())
        // rows 128-130 are for M and M,A only; 131 lists C but has no question text
        assertEquals(listOf("M", "M", "M,A", "C"), ChoosedValues.sheet!!.drop(127).map { it[17] })
    }

    @Test
    fun sectionsAreSortedByNumberAndDifficultQuestionsCountOnce() {
        val rows = arrayListOf(row(1, "10"), row(2, "2"), row(3, "9"), row(4, "2"))
        // Sections "10", "2", "9", "2" sort numerically to 2, 9, 10. They fill slots 1 to 3 with
        // sizes 2, 1, 1, so s2List holds row 3 (section 9) and s3List holds row 1 (section 10).
        val sizes = QuestionsHelper.getLists(rows)
        assertArrayEquals(arrayOf(0, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), sizes)
        assertEquals(listOf("3"), QuestionsHelper.s2List.map { it[0] })
        assertEquals(listOf("1"), QuestionsHelper.s3List.map { it[0] })

        // With difficult questions set, a sixteenth entry is added: 3 and 4 match rows, 99 matches
        // none, so it counts 2.
        ChoosedValues.difficultQuestions = arrayListOf(3, 4, 99)
        val withDifficult = QuestionsHelper.getLists(rows)
        assertEquals(16, withDifficult.size)
        assertEquals(2, withDifficult[15])
        assertEquals(listOf("3", "4"), QuestionsHelper.difficultList.map { it[0] })
    }

    @Test
    fun answerCodesMapToListPositions() {
        val codes = listOf("T", "N", "A", "B", "C", "", "c")
        // The answer code sits in column 13: T and A map to 0, N and B to 1, C to 2. An empty code
        // or a lowercase c gives -1.
        val positions = codes.map { CheckingAnswersHelper.getTrueAnswer(row(1, "1").also { r -> r[13] = it }) }
        assertEquals(listOf(0, 1, 0, 1, 2, -1, -1), positions)
    }

    @Test
    fun progressSurvivesARestartOfTheApp() {
        ChoosedValues.difficultQuestions = arrayListOf(4, 12)
        QuestionsHelper.questionNumbers = Array(16) { it }
        ChoosedValues.firstLearning = false
        ChoosedValues.examCount = 2
        ChoosedValues.firstExamMilis = 1234L
        // The values are written, the app is reset and the mode screen reopens, so each assert
        // below reads what was restored from prefs; firstExam, which is not set here, is expected
        // back as true.
        ChoosedValues().writePrefs(prefs())

        resetApp()
        launch()
        open(ModeActivity::class.java, "pl")
        assertEquals(listOf(4, 12), ChoosedValues.difficultQuestions)
        assertEquals((0 until 16).toList(), QuestionsHelper.questionNumbers.toList())
        assertFalse(ChoosedValues.firstLearning)
        assertTrue(ChoosedValues.firstExam)
        assertEquals(2, ChoosedValues.examCount)
        assertEquals(1234L, ChoosedValues.firstExamMilis)

        // an older, shorter list of last questions gets one more slot
        prefs().edit().putString("lastQuestions", "[1,2,3,4,5,6,7]").commit()
        // A saved list of 7 last questions is read back as 8 entries, with a 0 appended.
        open(ModeActivity::class.java, "pl")
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 0), QuestionsHelper.questionNumbers.toList())
    }
}
