/*
 * Stores spreadsheet rows in one SQLite table of 31 text columns and returns the rows that belong
 * to a category. getInstance hands out one shared handler, whose db is opened readable at
 * construction. getQuestionsForCategory narrows rows with a LIKE on column r and keeps only rows
 * whose comma list in r has an exact case-insensitive match and whose column f is not blank. A
 * missing table or an empty match leads to populateAndGetQuestions, which refills the table and
 * queries once more with populated set, so the refill happens at most once per call.
 * populateDatabase replaces the whole table, but only when the sheet holds exactly rows entries.
 */
package ca.sytera.license.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import ca.sytera.license.ChoosedValues
import ca.sytera.license.questionsforcategory.QuestionsHelper

/**
 * The constructor is private, so instances come only from getInstance.
 */
class DatabaseHandler private constructor(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    val db: SQLiteDatabase = this.readableDatabase

    companion object {
        /**
         * Created on the first getInstance call and reused afterwards, keeping that first call's
         * context.
         */
        private var instance: DatabaseHandler? = null
        val DB_NAME = "dl_base"
        val DB_VERSION = 1
        val TABLE_NAME = "sheet"
        // Column names follow the spreadsheet's column letters
        val a = "a"
        val b = "b"
        val c = "c"
        val d = "d"
        val e = "e"
        val f = "f"
        val g = "g"
        val h = "h"
        val i = "i"
        val j = "j"
        val k = "k"
        val l = "l"
        val m = "m"
        val n = "n"
        val o = "o"
        val p = "p"
        val q = "q"
        val r = "r"
        val s = "s"
        val t = "t"
        val u = "u"
        val v = "v"
        val w = "w"
        val x = "x"
        val y = "y"
        val z = "z"
        val aa = "aa"
        val ab = "ab"
        val ac = "ac"
        val ad = "ad"
        val ae = "ae"

        /**
         * There is no key or constraint, so every addRow call inserts a new row, duplicates
         * included.
         */
        val CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                    " (" + a + " TEXT, " +
                    b + " TEXT, " + c + " TEXT, " +
                    d + " TEXT, " + e + " TEXT, " +
                    f + " TEXT, " + g + " TEXT, " +
                    h + " TEXT, " + i + " TEXT, " +
                    j + " TEXT, " + k + " TEXT, " +
                    l + " TEXT, " + m + " TEXT, " +
                    n + " TEXT, " + o + " TEXT, " +
                    p + " TEXT, " + q + " TEXT, " +
                    r + " TEXT, " + s + " TEXT, " +
                    t + " TEXT, " + u + " TEXT, " +
                    v + " TEXT, " + w + " TEXT, " +
                    x + " TEXT, " + y + " TEXT, " +
                    z + " TEXT, " + aa + " TEXT, " +
                    ab + " TEXT, " + ac + " TEXT, " +
                    ad + " TEXT, " + ae + " TEXT" + ")"
        /**
         * populateDatabase loads nothing unless the sheet has exactly this many rows.
         */
        val rows = 131
        /**
         * Matches the 31 names a through ae and the array width used by addRow and
         * getQuestionsForCategory.
         */
        val columns = 31
        fun getInstance(context: Context): DatabaseHandler {
            if (instance == null) {
                instance = DatabaseHandler(context)
            }
            return instance!!
        }

        /**
         * Creates the table first if it is missing, so a fresh database yields 0 rather than a
         * query error.
         */
        fun getRows(databaseHandler: DatabaseHandler): Int {
            if (!databaseHandler.isTableExists()) {
                databaseHandler.onCreate(databaseHandler.writableDatabase)
            }
            return databaseHandler.countRows()
        }
    }

    /**
     * getRows also calls this directly; IF NOT EXISTS makes a repeat call leave an existing table
     * as it is.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        TODO("not implemented")
    }

    /**
     * Maps row index 0..30 to columns a..ae in order; a row shorter than 31 throws, and null
     * entries are stored as NULL.
     */
    fun addRow(row: Array<String?>, db: SQLiteDatabase) {
        val values = ContentValues()

        values.put(a, row[0])
        values.put(b, row[1])
        values.put(c, row[2])
        values.put(d, row[3])
        values.put(e, row[4])
        values.put(f, row[5])
        values.put(g, row[6])
        values.put(h, row[7])
        values.put(i, row[8])
        values.put(j, row[9])
        values.put(k, row[10])
        values.put(l, row[11])
        values.put(m, row[12])
        values.put(n, row[13])
        values.put(o, row[14])
        values.put(p, row[15])
        values.put(q, row[16])
        values.put(r, row[17])
        values.put(s, row[18])
        values.put(t, row[19])
        values.put(u, row[20])
        values.put(v, row[21])
        values.put(w, row[22])
        values.put(x, row[23])
        values.put(y, row[24])
        values.put(z, row[25])
        values.put(aa, row[26])
        values.put(ab, row[27])
        values.put(ac, row[28])
        values.put(ad, row[29])
        values.put(ae, row[30])

        db.insert(TABLE_NAME, null, values)
    }



    fun populateDatabase() {
        if (ChoosedValues.sheet.size != rows) return
        val db = this.writableDatabase
            // Dropping before recreating keeps a second load from doubling the rows.
            db?.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            db?.execSQL(CREATE_TABLE)

        // Each sheet entry becomes one row, inserted in sheet order.
        for(i in ChoosedValues.sheet)
            addRow(i, db = db!!)
    }

    fun getQuestionsForCategory(category: String, context: Context, populated: Boolean = false) : ArrayList<Array<String?>> {
        val result = ArrayList<Array<String?>>()

        // The LIKE pattern is only a coarse substring filter: category "G" also matches r =
        // "G1,G2", which the exact check below then rejects.
        val selectionArgs = arrayOf("%$category%")
        val columns = arrayOf(a, b, c, d, e, f, g,
            h, i, j, k, l, m, n, o,
            p, q, r, s, t, u, v, w,
            x, y, z, aa, ab, ac, ad, ae)
        var currentCursor: Cursor? = null
        if (isTableExists()) {
            currentCursor = db.query(
                TABLE_NAME,
                columns, "$r LIKE ?", selectionArgs,
                null, null, null
            )
            // With no match, fills the table from the sheet and queries once again.
            if(currentCursor == null || currentCursor.count <= 0) {
                currentCursor?.close()
                // populated is true only on the rerun from populateAndGetQuestions, and then an
                // empty result is returned instead of refilling again.
                return if (populated) result else populateAndGetQuestions(category, context)
            } else {
                if (currentCursor.moveToFirst()) {
                    do {
                        // Cells are read by position, which lines up with the order of the columns
                        // array passed to the query.
                        var tempArr = arrayOfNulls<String>(DatabaseHandler.columns)
                        for (index in 0..DatabaseHandler.columns - 1) {
                            tempArr[index] = currentCursor.getString(index)
                        }
                        // Index 17 is column r. For example, r = "G1,G2" yields "G1" and "G2", and
                        // category "g2" matches because case is ignored; items are not trimmed, so
                        // " G2" would not match.
                        val currentArr = tempArr[17]?.split(",")
                        for (item in currentArr!!) {
                            if (category.equals(item, true)) {
                                result.add(tempArr)
                                // A matching row whose column f is empty or only whitespace is
                                // taken back out; break stops the scan, so a row is added at most
                                // once.
                                if(tempArr[5]!!.isBlank()) result.remove(tempArr)
                                break
                            }
                        }
                    } while (currentCursor.moveToNext())
                }
                currentCursor?.close()
            }
        } else {
            // A missing table is handled like an empty match: one refill, then the rerun.
            return if (populated) result else populateAndGetQuestions(category, context)
        }
        return result
    }

    /**
     * Loads the sheet into the table if it is ready, otherwise has QuestionsHelper fill it; then
     * reruns the query once, so a category with no rows gets an empty list.
     */
    fun populateAndGetQuestions(category: String, context: Context) : ArrayList<Array<String?>> {
        if(ChoosedValues.sheetReady) populateDatabase()
        else QuestionsHelper.populateBaseFromSheet(context)
        return getQuestionsForCategory(category, context, true)
    }

    /**
     * Returns the number of rows in the table, or -1 if reading the count throws.
     */
    fun countRows(): Int {
        val cursor = db.query(TABLE_NAME, arrayOf(a), null, null, null, null, null)
        var rows = -1
        try{
            rows = cursor.count
        } catch (e: Exception) {
        }
        cursor?.close()
        return rows
    }


    /**
     * Looks up a table entry named TABLE_NAME in sqlite_master and returns true for a count above
     * zero.
     */
    fun isTableExists(): Boolean {
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
            arrayOf("table", TABLE_NAME)
        )

        if (!cursor.moveToFirst()) {
            cursor.close()
            return false
        }

        val count = cursor.getInt(0)
        cursor.close()

        return count > 0
    }

    /**
     * Runs a SELECT * only to read the column count, which is 31 for the table built by
     * CREATE_TABLE.
     */
    fun getColumns(): Int{
        val cursor = db.rawQuery("select * from $TABLE_NAME", null)
        val count = cursor.columnCount
        cursor.close()
        return count
    }
}
