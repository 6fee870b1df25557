/*
 * Keeps app-wide state in public static fields and saves part of it to SharedPreferences.
 * writePrefs stores the question numbers held by QuestionsHelper and the difficultQuestions list
 * as Gson JSON strings, along with flags, a timestamp and counters. readPrefs loads these back.
 * x1Saved is written by writePrefs but restored only by readCsvSaved, so restoring everything
 * needs both read methods. version is read but not written here.
 */
package ca.sytera.license;

import android.content.SharedPreferences;
import android.net.Uri;

import ca.sytera.license.Results.ResultElement;
import ca.sytera.license.questionsforcategory.QuestionsHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ChoosedValues {
    public static ArrayList<ResultElement> questionsAndAnswers = new ArrayList<>();
    public static ArrayList<ResultElement> learningAnswers = new ArrayList<>();
    public static File localFile;
    public static boolean internet;
    public static ArrayList<String[]> questions;
    public static List<String[]> sheet;
    public static Uri uri = null;

    public static ArrayList<String[]> learningQuestions = new ArrayList<String[]>();
    public static boolean isAvailable = false;

    public static boolean goLearning = false;

    /**
     * The method is on an instance but touches only static fields, so every instance saves the
     * same shared state. apply() updates the preferences in memory at once and writes them to disk
     * in the background.
     */
    public void writePrefs(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastQuestions", new Gson().toJson(QuestionsHelper.INSTANCE.getQuestionNumbers()));
        editor.putString("difficult", new Gson().toJson(difficultQuestions));
        editor.putBoolean("firstLearning", firstLearning);
        editor.putBoolean("firstChecking", firstChecking);
        editor.putBoolean("firstExam", firstExam);
        editor.putBoolean("rated", rated);
        editor.putBoolean("x1Saved", x1Saved);
        editor.putBoolean("dontShowAdded", dontShowAdded);
        editor.putBoolean("dontShowRemoved", dontShowRemoved);
        editor.putLong("firstExamMilis", firstExamMilis);
        editor.putInt("questionNumber", questionNumber);
        editor.putInt("examCount", examCount);
        editor.apply();

    }

    /**
     * Each getter falls back to the field's current value, so a missing key leaves that field as
     * it was.
     */
    public void readPrefs(SharedPreferences preferences) {
        Type type = new TypeToken<Integer[]>() {}.getType();

        Integer[] obj = new Gson().fromJson(preferences.getString("lastQuestions",
                null), type);

        // When the key is absent, getString gives null and Gson returns null, so the question
        // numbers already in QuestionsHelper are kept.
        if (obj != null) {
            QuestionsHelper.INSTANCE.setQuestionNumbers(obj);
        }

        // Saved lists shorter than 9 entries get one more slot
        if (QuestionsHelper.INSTANCE.getQuestionNumbers().length < 9) {
            // ArrayUtils.add returns a new array with 0 added at the end. One slot is added per
            // call: an 8-entry array becomes 9, while a 5-entry array becomes only 6.
            QuestionsHelper.INSTANCE.setQuestionNumbers(ArrayUtils.add(QuestionsHelper.INSTANCE.getQuestionNumbers(), 0));
        }

        type = new TypeToken<ArrayList<Integer>>() {}.getType();
        ArrayList<Integer> o = new Gson().fromJson(preferences.getString("difficult",
                null), type);
        // A stored list replaces the whole field rather than being merged into it.
        if (o != null) {
            difficultQuestions = o;
        }
        firstLearning = preferences.getBoolean("firstLearning", firstLearning);
        firstChecking = preferences.getBoolean("firstChecking", firstChecking);
        firstExam = preferences.getBoolean("firstExam", firstExam);
        rated = preferences.getBoolean("rated", rated);
        dontShowAdded = preferences.getBoolean("dontShowAdded", dontShowAdded);
        dontShowRemoved = preferences.getBoolean("dontShowRemoved", dontShowRemoved);
        firstExamMilis = preferences.getLong("firstExamMilis", firstExamMilis);
        questionNumber = preferences.getInt("questionNumber", questionNumber);
        examCount = preferences.getInt("examCount", examCount);
        version = preferences.getInt("version", version);
    }

    /**
     * Restores x1Saved, which readPrefs does not load.
     */
    public void readCsvSaved(SharedPreferences preferences) {
        x1Saved = preferences.getBoolean("x1Saved", x1Saved);
    }

    public static ArrayList<Integer> difficultQuestions = new ArrayList<>();


    public static boolean firstLearning = true;
    public static boolean firstChecking = true;
    public static boolean firstExam = true;
    public static int examCount = 0;
    public static boolean rated = false;
    public static long firstExamMilis = 0;
    public static int questionNumber;
    /**
     * Starts at -1 and stays at -1 while no "version" key is stored.
     */
    public static int version = -1;
    public static int learningAfterBilling = 0;
    public static boolean sheetReady = false;
    public static boolean x1Saved = false;
    public static boolean initialized = false;
    public static boolean fetchingStarted = false;

    public static boolean dontShowAdded = false;
    public static boolean dontShowRemoved = false;
    public static boolean after = false;
}
