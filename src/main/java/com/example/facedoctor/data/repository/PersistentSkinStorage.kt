/*
 * Keeps the user profile, intake quiz, scan history, chat log, routine streak, follow-up answers
 * and an API key in one private SharedPreferences file, mostly as JSON strings, and mirrors each
 * in a StateFlow that callers observe. init fills the flows once from storage. Each save method
 * updates its flow first and then writes the whole value back with apply, so reads through the
 * flows see new data before the disk write finishes. Scan records are held newest first and pass
 * through recordToJson and jsonToRecord, which fill missing fields with fixed fallbacks and
 * compute GAGS or ITA results when a stored record lacks them. Photo import decodes an image,
 * turns it upright from its EXIF orientation and writes a JPEG copy under filesDir/scans, and
 * clearAllData deletes that folder together with the preferences file.
 */
package com.example.facedoctor.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.example.facedoctor.data.clinical.ClinicalColorimetryEngine
import com.example.facedoctor.data.clinical.ClinicalGagsEngine
import com.example.facedoctor.data.model.AffordableGenericItem
import com.example.facedoctor.data.model.ArchetypeAttribution
import com.example.facedoctor.data.model.ChatConsultationMessage
import com.example.facedoctor.data.model.ClinicalEtiologyReport
import com.example.facedoctor.data.model.ClinicalFollowUpAnswers
import com.example.facedoctor.data.model.ClinicalGagsAssessment
import com.example.facedoctor.data.model.ComparisonPhotoPair
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.data.model.GagsRegionalScore
import com.example.facedoctor.data.model.ItaColorimetryAssessment
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinAgeRange
import com.example.facedoctor.data.model.SkinHealthScores
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.model.UserProfile
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Kotlin object, so one instance holds the flows, the cached key and the init flag for the whole
 * process, and every caller reads and writes that shared state.
 */
object PersistentSkinStorage {
    /**
     * Every read and write in this object opens the preferences under this name with MODE_PRIVATE,
     * and clearAllData empties this whole file, so a value added under a new key here is wiped
     * there too.
     */
    private const val PREFS_NAME = "face_doctor_storage"
    private const val KEY_USER_PROFILE = "key_user_profile"
    private const val KEY_QUIZ_DATA = "key_quiz_data"
    /**
     * Holds one JSON array with every scan record in the order of _scansFlow, newest first;
     * saveScanRecord and init rewrite it whole rather than appending.
     */
    private const val KEY_SCANS = "key_scans"
    private const val KEY_CHAT_HISTORY = "key_chat_history"
    private const val KEY_FOLLOW_UP_ANSWERS = "key_follow_up_answers"
    /**
     * The streak is stored as a plain int, not as JSON, and init reads it with getInt, defaulting
     * to 0.
     */
    private const val KEY_ROUTINE_STREAK = "key_routine_streak"
    /**
     * A yyyy-MM-dd string written by markRoutineCompleted. It has no flow: that method reads it
     * straight from the preferences on each call.
     */
    private const val KEY_LAST_ROUTINE_DATE = "key_last_routine_date"
    /**
     * Stored trimmed by saveGeminiApiKey and read back by getGeminiApiKey, which prefers this
     * stored value over the in-memory cache and the environment.
     */
    private const val KEY_GEMINI_API_KEY = "key_gemini_api_key"

    /**
     * Written only as the last step of init, so it turns true only after every section has tried
     * to load.
     */
    @Volatile
    private var isInitialized = false

    /** The application context init was given, for writers that are handed none. */
    lateinit var appContext: Context
        private set

    /**
     * Index 0 is the newest record. getLatestScan, getBaselineScan and getComparisonPairs all rely
     * on that order, and saveScanRecord keeps it by inserting at the front.
     */
    private val _scansFlow = MutableStateFlow<List<ScanAnalysisRecord>>(emptyList())
    val scansFlow: StateFlow<List<ScanAnalysisRecord>> = _scansFlow.asStateFlow()

    /**
     * Holds the UserProfile() defaults until init finds a stored profile or a save method replaces
     * it.
     */
    private val _userProfileFlow = MutableStateFlow(UserProfile())
    val userProfileFlow: StateFlow<UserProfile> = _userProfileFlow.asStateFlow()

    /**
     * saveQuizData replaces this value and also copies four of its answers into the profile flow.
     */
    private val _quizFlow = MutableStateFlow(SkinIntakeQuizData())
    val quizFlow: StateFlow<SkinIntakeQuizData> = _quizFlow.asStateFlow()

    /**
     * Starts empty. After init it holds at least the seeded greeting, because init adds one
     * whenever loading leaves the list empty.
     */
    private val _chatFlow = MutableStateFlow<List<ChatConsultationMessage>>(emptyList())
    val chatFlow: StateFlow<List<ChatConsultationMessage>> = _chatFlow.asStateFlow()

    /**
     * Changed only by init, markRoutineCompleted and clearAllData. Nothing here lowers it except
     * the reset to 0 in clearAllData.
     */
    private val _routineStreakFlow = MutableStateFlow(0)
    val routineStreakFlow: StateFlow<Int> = _routineStreakFlow.asStateFlow()

    /**
     * Starts at the ClinicalFollowUpAnswers() defaults. init's reader uses its own per-key
     * fallbacks, which apply only when a stored object exists.
     */
    private val _followUpFlow = MutableStateFlow(ClinicalFollowUpAnswers())
    val followUpFlow: StateFlow<ClinicalFollowUpAnswers> = _followUpFlow.asStateFlow()

    @Synchronized
    fun init(context: Context) {
        // The synchronized method and the volatile flag make loading run once per process. Every
        // mutator but clearChat and clearAllData calls init first, so it edits the loaded state
        // instead of the empty defaults, which it would otherwise write over the stored data.
        if (isInitialized) return
        // Only the application context is kept in this long-lived object, so an Activity passed in
        // is not held past its lifetime.
        appContext = context.applicationContext
        
        // Each section below reads its own key and catches its own errors, so one corrupt value
        // leaves only its flow at the default and the others still load.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Load routine streak
        _routineStreakFlow.value = prefs.getInt(KEY_ROUTINE_STREAK, 0)

        // Load Follow Up answers
        val followUpJson = prefs.getString(KEY_FOLLOW_UP_ANSWERS, null)
        // Keys missing from the stored object fall back one by one.
        // leavesDarkBrownMarksAfterHealing falls back to true, while the other flags fall back to
        // false.
        if (followUpJson != null) {
            try {
                // If the string is not valid JSON, the exception is swallowed and _followUpFlow
                // keeps its default value.
                val o = JSONObject(followUpJson)
                _followUpFlow.value = ClinicalFollowUpAnswers(
                    hasScalpDandruffOrItchyForehead = o.optBoolean("hasScalpDandruffOrItchyForehead", false),
                    leavesDarkBrownMarksAfterHealing = o.optBoolean("leavesDarkBrownMarksAfterHealing", true),
                    hasDeepPainfulJawlineBumps = o.optBoolean("hasDeepPainfulJawlineBumps", false),
                    skinFeelsTightOrPeeling = o.optBoolean("skinFeelsTightOrPeeling", false),
                    hasFacialHairOrShavingBumps = o.optBoolean("hasFacialHairOrShavingBumps", false),
                    recentCheckInStatus = o.optString("recentCheckInStatus", "none"),
                    lastCheckInDate = o.optString("lastCheckInDate", "")
                )
            } catch (e: Exception) {
                // ignore
            }
        }

        // Load chat history
        val chatJson = prefs.getString(KEY_CHAT_HISTORY, null)
        // A message without an id gets a fresh random UUID on every load, so its id differs
        // between launches until the list is saved again. A missing timestamp becomes the load
        // time.
        if (chatJson != null) {
            try {
                // getJSONObject throws for an element that is not an object, and the catch then
                // drops the whole list, not just the entries after it.
                val arr = JSONArray(chatJson)
                val loadedChats = mutableListOf<ChatConsultationMessage>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    loadedChats.add(
                        ChatConsultationMessage(
                            id = o.optString("id", java.util.UUID.randomUUID().toString()),
                            sender = o.optString("sender", "doctor"),
                            text = o.optString("text", ""),
                            timestamp = o.optLong("timestamp", System.currentTimeMillis())
                        )
                    )
                }
                // The flow is set only after the loop finishes, so a partly parsed list is never
                // published.
                _chatFlow.value = loadedChats
            } catch (e: Exception) {
                // ignore corrupt state
            }
        }
        // This also runs when the stored array was empty or failed to parse. The greeting is added
        // in memory only and reaches the preferences with the next saveChatMessage or clearChat.
        if (_chatFlow.value.isEmpty()) {
            _chatFlow.value = listOf(
                ChatConsultationMessage(
                    sender = "doctor",
                    text = "Namaste! I'm Dr. Meera Rao. I have reviewed your skin scan & profile. Ask me anything in English, Hindi, or Hinglish — I'm right here with you!"
                )
            )
        }

        // Load quiz data
        val quizJson = prefs.getString(KEY_QUIZ_DATA, null)
        // The quiz loads before the profile because the profile reader below uses these quiz
        // values as fallbacks.
        if (quizJson != null) {
            try {
                val o = JSONObject(quizJson)
                _quizFlow.value = SkinIntakeQuizData(
                    ageGroup = o.optString("ageGroup", "18–24"),
                    primaryConcern = o.optString("primaryConcern", "Acne & Breakouts"),
                    skinType = o.optString("skinType", "Combination"),
                    climate = o.optString("climate", "Moderate / Urban"),
                    isCompleted = o.optBoolean("isCompleted", false),
                    parentAcneHistory = o.optString("parentAcneHistory", "None"),
                    dietaryPattern = o.optString("dietaryPattern", "Vegetarian"),
                    dairyFrequency = o.optString("dairyFrequency", "None"),
                    usesWheyProtein = o.optBoolean("usesWheyProtein", false),
                    usesB12OrBiotin = o.optBoolean("usesB12OrBiotin", false),
                    highSugarRefinedCarbs = o.optString("highSugarRefinedCarbs", "Rarely"),
                    menstrualCycleStatus = o.optString("menstrualCycleStatus", "Not Applicable"),
                    stingsWithMoisturizer = o.optBoolean("stingsWithMoisturizer", false),
                    activeAcidCount = o.optInt("activeAcidCount", 0)
                )
            } catch (e: Exception) {
                // ignore
            }
        }

        // Load user profile
        val userJson = prefs.getString(KEY_USER_PROFILE, null)
        if (userJson != null) {
            try {
                val o = JSONObject(userJson)
                // Fields missing from the stored profile take the quiz answers loaded just above.
                // For example, a stored profile without skinType and a quiz with skinType "Oily"
                // give a profile skinType of "Oily". hasCompletedQuiz likewise falls back to the
                // quiz's isCompleted.
                _userProfileFlow.value = UserProfile(
                    name = o.optString("name", "Alex"),
                    email = o.optString("email", "alex@mail.example"),
                    ageGroup = o.optString("ageGroup", _quizFlow.value.ageGroup),
                    primaryConcern = o.optString("primaryConcern", _quizFlow.value.primaryConcern),
                    skinType = o.optString("skinType", _quizFlow.value.skinType),
                    climate = o.optString("climate", _quizFlow.value.climate),
                    goals = o.optString("goals", "Clearer, healthier and calmer skin"),
                    isPremium = o.optBoolean("isPremium", true),
                    renewalDate = o.optString("renewalDate", "Oct 26, 2027"),
                    hasCompletedQuiz = o.optBoolean("hasCompletedQuiz", _quizFlow.value.isCompleted)
                )
            } catch (e: Exception) {
                // ignore
            }
        }

        // Load scans list
        val scansStr = prefs.getString(KEY_SCANS, null)
        // Records whose photoUri contains the remote host tested below are left out of memory, and
        // the stored array is then rewritten without them.
        if (scansStr != null) {
            try {
                val arr = JSONArray(scansStr)
                val loadedScans = mutableListOf<ScanAnalysisRecord>()
                var hasUnsplash = false
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // jsonToRecord throws when "id" or "photoUri" is missing. The catch then
                    // leaves _scansFlow empty and skips the rewrite, so the stored array stays
                    // unchanged.
                    val rec = jsonToRecord(obj)
                    if (rec.photoUri.contains("unsplash.com")) {
                        hasUnsplash = true
                    } else {
                        loadedScans.add(rec)
                    }
                }
                // The loaded list keeps the stored order, which saveScanRecord wrote newest first.
                _scansFlow.value = loadedScans
                // A rewrite happens only when at least one record was dropped, so a normal launch
                // does not write to the preferences.
                if (hasUnsplash) {
                    // rewrite without the unsplash scans
                    val newArr = JSONArray()
                    for (scan in loadedScans) newArr.put(recordToJson(scan))
                    // Each kept record is written back through recordToJson, so fields that
                    // jsonToRecord filled with fallbacks or computed on load are stored from now
                    // on.
                    prefs.edit().putString(KEY_SCANS, newArr.toString()).apply()
                }
            } catch (e: Exception) {
                // ignore
            }
        }

        // Set only here, after all sections, so an exception thrown above that no catch handles
        // leaves the flag false and the next call tries the whole load again.
        isInitialized = true
    }

    /**
     * Stores the quiz answers, copies ageGroup, primaryConcern, skinType and climate into the
     * profile with hasCompletedQuiz set to true, and then stores the profile through
     * saveUserProfile. Both preference writes use apply.
     */
    fun saveQuizData(context: Context, data: SkinIntakeQuizData) {
        // init must run before the profile is copied below. Otherwise the copy would start from
        // the UserProfile() defaults and overwrite the stored profile.
        init(context)
        // The in-memory quiz keeps data exactly as passed, including its isCompleted value.
        _quizFlow.value = data
        // Sync quiz answers into the user profile
        _userProfileFlow.value = _userProfileFlow.value.copy(
            ageGroup = data.ageGroup,
            primaryConcern = data.primaryConcern,
            skinType = data.skinType,
            climate = data.climate,
            hasCompletedQuiz = true
        )
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val o = JSONObject().apply {
            put("ageGroup", data.ageGroup)
            put("primaryConcern", data.primaryConcern)
            put("skinType", data.skinType)
            put("climate", data.climate)
            // The stored flag is true whatever data.isCompleted holds, so the next init loads a
            // completed quiz.
            put("isCompleted", true)
            put("parentAcneHistory", data.parentAcneHistory)
            put("dietaryPattern", data.dietaryPattern)
            put("dairyFrequency", data.dairyFrequency)
            put("usesWheyProtein", data.usesWheyProtein)
            put("usesB12OrBiotin", data.usesB12OrBiotin)
            put("highSugarRefinedCarbs", data.highSugarRefinedCarbs)
            put("menstrualCycleStatus", data.menstrualCycleStatus)
            put("stingsWithMoisturizer", data.stingsWithMoisturizer)
            put("activeAcidCount", data.activeAcidCount)
        }
        prefs.edit().putString(KEY_QUIZ_DATA, o.toString()).apply()
        // saveUserProfile calls init again, which returns at once because the flag is already set.
        // It then re-sets the same profile and writes KEY_USER_PROFILE.
        saveUserProfile(context, _userProfileFlow.value)
    }

    /**
     * Replaces the whole profile in memory and in storage. It writes exactly the ten keys that
     * init reads back, so a field added to UserProfile is lost on reload unless it is added to
     * both places.
     */
    fun saveUserProfile(context: Context, profile: UserProfile) {
        init(context)
        _userProfileFlow.value = profile
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val o = JSONObject().apply {
            put("name", profile.name)
            put("email", profile.email)
            put("ageGroup", profile.ageGroup)
            put("primaryConcern", profile.primaryConcern)
            put("skinType", profile.skinType)
            put("climate", profile.climate)
            put("goals", profile.goals)
            put("isPremium", profile.isPremium)
            put("renewalDate", profile.renewalDate)
            put("hasCompletedQuiz", profile.hasCompletedQuiz)
        }
        prefs.edit().putString(KEY_USER_PROFILE, o.toString()).apply()
    }

    /**
     * Reads EXIF from a stream for content URIs, from the URI path for file URIs, and otherwise
     * treats sourcePath as a plain file path. A null stream, missing tag or any exception yields
     * ORIENTATION_NORMAL, and rotateBitmapIfNecessary leaves that image unrotated.
     */
    private fun getExifOrientation(context: Context, uri: Uri, sourcePath: String): Int {
        return try {
            val exif = when (uri.scheme) {
                // The stream is closed by use right after ExifInterface has read the tags, so
                // persistPhotoFile has to open a second stream to decode the pixels.
                android.content.ContentResolver.SCHEME_CONTENT -> {
                    context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
                }
                android.content.ContentResolver.SCHEME_FILE -> {
                    // A file URI with no path falls back to the raw string, and opening that
                    // usually fails and ends in the catch below.
                    ExifInterface(uri.path ?: sourcePath)
                }
                else -> {
                    ExifInterface(sourcePath)
                }
            }
            exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
    }

    /**
     * Maps each EXIF orientation to the matrix that turns the stored pixels upright.
     * ORIENTATION_NORMAL and unknown values return the input as is without a new bitmap. If building
     * the new bitmap fails, the original is returned unrotated.
     */
    private fun rotateBitmapIfNecessary(bitmap: Bitmap, orientation: Int): Bitmap {
        // Each case starts from an identity matrix. A case that combines steps applies them in
        // call order, because post operations go after what the matrix already holds.
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.postScale(1f, -1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(270f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // TRANSPOSE is built as a 90 degree turn followed by a horizontal mirror, and
                // TRANSVERSE below as a 270 degree turn followed by the same mirror.
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }
        return try {
            // filter=true smooths pixels while the matrix is applied. Width and height swap for
            // the 90 and 270 degree cases.
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // The input is recycled only when a new bitmap came back, so a caller must check
            // isRecycled before touching the bitmap it passed in, as persistPhotoFile does.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle()
            }
            rotatedBitmap
        } catch (e: Exception) {
            // On failure the input bitmap has not been recycled and is returned for the caller to
            // use as is.
            bitmap
        }
    }

    /**
     * Copies an image into app storage as an upright JPEG at quality 92 and returns its absolute
     * path. An unopenable source, an undecodable image or an Exception on the way all return
     * sourceUriString unchanged, so callers get a string they can store in either case.
     */
    fun persistPhotoFile(context: Context, sourceUriString: String): String {
        return try {
            val destDir = File(context.filesDir, "scans")
            // mkdirs is needed on the first import and after clearAllData has deleted the folder.
            if (!destDir.exists()) destDir.mkdirs()

            val timestamp = System.currentTimeMillis()
            // The name joins the current time in milliseconds with the first six hex characters of
            // a random UUID, in the form scan_<millis>_<six chars>.jpg, so two imports in the same
            // millisecond still get different files.
            val destFileName = "scan_${timestamp}_${java.util.UUID.randomUUID().toString().take(6)}.jpg"
            val destFile = File(destDir, destFileName)

            val uri = Uri.parse(sourceUriString)

            // The orientation is read from its own stream before decoding, because the decode
            // stream below is used up and closed by use.
            val orientation = getExifOrientation(context, uri, sourceUriString)

            // openInputStream may return null for a content URI, and the elvis return then hands
            // back the source string without decoding.
            val inputStream = when {
                uri.scheme == android.content.ContentResolver.SCHEME_CONTENT -> {
                    context.contentResolver.openInputStream(uri)
                }
                uri.scheme == android.content.ContentResolver.SCHEME_FILE -> {
                    // A file URI with no path becomes File(""), which fails to open, and the outer
                    // catch then returns the source string.
                    java.io.FileInputStream(File(uri.path ?: ""))
                }
                else -> {
                    java.io.FileInputStream(File(sourceUriString))
                }
            } ?: return sourceUriString

            // decodeStream returns null for data it cannot read as an image, which leads to the
            // else branch below.
            val sourceBitmap = inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }

            if (sourceBitmap != null) {
                // rotatedBitmap is either the same object as sourceBitmap (no rotation needed or
                // the rotation failed) or a new one with the source already recycled. This is why
                // every recycle below is guarded by isRecycled.
                val rotatedBitmap = rotateBitmapIfNecessary(sourceBitmap, orientation)
                // Catching Throwable here releases both bitmaps even on an Error. A rethrown
                // Exception then reaches the outer catch and returns the source string, while an
                // Error goes on to the caller.
                try {
                    FileOutputStream(destFile).use { out ->
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
                        out.flush()
                    }
                } catch (t: Throwable) {
                    // Release both bitmaps before passing the failure on
                    if (!sourceBitmap.isRecycled) sourceBitmap.recycle()
                    if (!rotatedBitmap.isRecycled) rotatedBitmap.recycle()
                    throw t
                }
                // The path is taken before the bitmaps are released, and the file is already
                // complete because use has closed the stream.
                val absPath = destFile.absolutePath
                // Clean up bitmaps
                if (!sourceBitmap.isRecycled) sourceBitmap.recycle()
                if (!rotatedBitmap.isRecycled) rotatedBitmap.recycle()
                absPath
            } else {
                sourceUriString
            }
        } catch (e: Exception) {
            sourceUriString
        }
    }

    /**
     * Inserts the record at index 0 and rewrites the whole stored array. Nothing checks ids, so
     * saving the same record twice stores two entries.
     */
    fun saveScanRecord(context: Context, record: ScanAnalysisRecord) {
        init(context)
        val currentList = _scansFlow.value.toMutableList()
        // Prepending keeps index 0 as the newest and the last index as the oldest, which the
        // baseline and comparison methods depend on.
        currentList.add(0, record) // newest first
        _scansFlow.value = currentList

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val newArr = JSONArray()
        for (scan in currentList) {
            newArr.put(recordToJson(scan))
        }
        // apply writes asynchronously. The flow already holds the new list, so observers see it
        // before the disk write ends.
        prefs.edit().putString(KEY_SCANS, newArr.toString()).apply()
    }

    /**
     * Returns the oldest scan, which serves as the baseline.
     */
    fun getBaselineScan(): ScanAnalysisRecord? {
        val list = _scansFlow.value // sorted newest first, so the last element is the baseline
        return list.lastOrNull()
    }

    /**
     * Returns the most recent scan record.
     */
    fun getLatestScan(): ScanAnalysisRecord? {
        return _scansFlow.value.firstOrNull()
    }

    fun getAllScans(): List<ScanAnalysisRecord> {
        return _scansFlow.value
    }

    /**
     * Builds one pair of the oldest scan against the newest, then one pair for each scan in
     * between, always against the oldest. With scans [C, B, A] (newest first) it returns A-vs-C
     * labelled "Today" and then A-vs-B. With exactly two scans the loop below runs zero times, and
     * with fewer than two the list is empty.
     */
    fun getComparisonPairs(): List<ComparisonPhotoPair> {
        val scans = _scansFlow.value
        // Two scans are needed because the baseline and the latest must be different records.
        if (scans.size < 2) return emptyList()
        val baseline = scans.last() // oldest
        val latest = scans.first() // newest
        
        // In each pair the baseline's date and photo are passed before the newer scan's date and
        // photo.
        val pairs = mutableListOf<ComparisonPhotoPair>()
        // Current vs baseline pair
        pairs.add(
            ComparisonPhotoPair(
                "comp_latest",
                "Today",
                baseline.dateFormatted,
                latest.dateFormatted,
                baseline.photoUri,
                latest.photoUri
            )
        )
        // Pair each intermediate scan with the baseline
        for (i in 1 until scans.size - 1) {
            // The loop leaves out index 0 and the last index, which are the latest scan and the
            // baseline already paired above.
            val older = scans[i]
            // The id is "comp_" plus the scan's id, so it stays unique as long as scan ids are
            // unique, and the label is that scan's own date.
            pairs.add(
                ComparisonPhotoPair(
                    "comp_${older.id}",
                    older.dateFormatted,
                    baseline.dateFormatted,
                    older.dateFormatted,
                    baseline.photoUri,
                    older.photoUri
                )
            )
        }
        // The list is ordered newest comparison first, following the order of _scansFlow.
        return pairs
    }

    /**
     * Returns the flow's current list, oldest message first, since saveChatMessage appends at the
     * end.
     */
    fun getChatHistory(): List<ChatConsultationMessage> {
        return _chatFlow.value
    }

    /**
     * Appends at the end, so chat order is oldest first, unlike scans. The whole history is
     * rewritten on every call, so the cost grows with the number of messages.
     */
    fun saveChatMessage(context: Context, msg: ChatConsultationMessage) {
        init(context)
        val currentList = _chatFlow.value.toMutableList()
        currentList.add(msg)
        _chatFlow.value = currentList

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Writes the same four keys that init's chat reader expects, with the timestamp stored as
        // a JSON number.
        val arr = JSONArray()
        for (m in currentList) {
            arr.put(JSONObject().apply {
                put("id", m.id)
                put("sender", m.sender)
                put("text", m.text)
                put("timestamp", m.timestamp)
            })
        }
        prefs.edit().putString(KEY_CHAT_HISTORY, arr.toString()).apply()
    }

    /**
     * Replaces the history with a single greeting in memory and in storage. The message's id and
     * timestamp come from the defaults of ChatConsultationMessage because none are passed here.
     */
    fun clearChat(context: Context) {
        val reset = listOf(
            ChatConsultationMessage(
                sender = "doctor",
                text = "Namaste! I'm Dr. Meera Rao. I have reviewed your skin scan & profile. Ask me anything in English, Hindi, or Hinglish — I'm right here with you!"
            )
        )
        // The flow is set before the write, so observers see the reset at once, matching
        // saveChatMessage.
        _chatFlow.value = reset
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        for (m in reset) {
            arr.put(JSONObject().apply {
                put("id", m.id)
                put("sender", m.sender)
                put("text", m.text)
                put("timestamp", m.timestamp)
            })
        }
        prefs.edit().putString(KEY_CHAT_HISTORY, arr.toString()).apply()
    }

    /**
     * Counts at most once per calendar day and returns the streak after the call. The first call
     * finds lastDate empty and makes the streak 1. A repeat on the same day returns the count
     * unchanged, and any other day adds one, e.g. 4 becomes 5, with no check that the days were
     * consecutive.
     */
    fun markRoutineCompleted(context: Context): Int {
        init(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // SimpleDateFormat uses the device's default time zone, so the day changes at local
        // midnight. Locale.US only fixes the digits and pattern output.
        val todayStr = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(java.util.Date())
        // This is read from the preferences, not a flow, so it is the date that
        // markRoutineCompleted itself last stored.
        val lastDate = prefs.getString(KEY_LAST_ROUTINE_DATE, "")
        
        var streak = _routineStreakFlow.value
        // Comparing strings is enough because both sides are built with the same yyyy-MM-dd
        // pattern.
        if (lastDate != todayStr) {
            streak++
            _routineStreakFlow.value = streak
            // The new count and today's date are written in one edit, so the pair stays consistent
            // once the write lands.
            prefs.edit()
                .putInt(KEY_ROUTINE_STREAK, streak)
                .putString(KEY_LAST_ROUTINE_DATE, todayStr)
                .apply()
        }
        return streak
    }

    /**
     * Replaces all follow-up answers and writes the same seven keys that init reads back.
     */
    fun saveFollowUpAnswers(context: Context, answers: ClinicalFollowUpAnswers) {
        init(context)
        _followUpFlow.value = answers
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val o = JSONObject().apply {
            put("hasScalpDandruffOrItchyForehead", answers.hasScalpDandruffOrItchyForehead)
            put("leavesDarkBrownMarksAfterHealing", answers.leavesDarkBrownMarksAfterHealing)
            put("hasDeepPainfulJawlineBumps", answers.hasDeepPainfulJawlineBumps)
            put("skinFeelsTightOrPeeling", answers.skinFeelsTightOrPeeling)
            put("hasFacialHairOrShavingBumps", answers.hasFacialHairOrShavingBumps)
            put("recentCheckInStatus", answers.recentCheckInStatus)
            put("lastCheckInDate", answers.lastCheckInDate)
        }
        prefs.edit().putString(KEY_FOLLOW_UP_ANSWERS, o.toString()).apply()
    }

    /**
     * In-memory copy of the key. saveGeminiApiKey and successful stored reads fill it, and
     * clearAllData empties it.
     */
    private var cachedGeminiApiKey: String = ""

    /**
     * Looks for a non-blank key in this order: the stored preference when a context is given, then
     * the cached copy, then the GEMINI_API_KEY environment variable, and returns an empty string
     * if all are blank. Called without a context, it cannot see a stored key unless an earlier
     * call cached it.
     */
    fun getGeminiApiKey(context: Context? = null): String {
        if (context != null) {
            init(context)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A stored key found here is also cached, so later calls without a context return it.
            val savedKey = prefs.getString(KEY_GEMINI_API_KEY, "")?.trim() ?: ""
            if (savedKey.isNotBlank()) {
                cachedGeminiApiKey = savedKey
                return savedKey
            }
        }
        
        // The cache can hold a key saved or read earlier in this process, even when no context was
        // given now.
        if (cachedGeminiApiKey.isNotBlank()) {
            return cachedGeminiApiKey
        }
        
        // A key taken from the environment is not cached, so each call without a stored key reads
        // the environment again.
        val envKey = System.getenv("GEMINI_API_KEY")?.trim() ?: ""
        if (envKey.isNotBlank()) {
            return envKey
        }
        
        return ""
    }

    /**
     * Trims the key before it is cached and stored. A blank key is stored as blank, which
     * getGeminiApiKey skips when it moves on to the next source.
     */
    fun saveGeminiApiKey(context: Context, apiKey: String) {
        init(context)
        cachedGeminiApiKey = apiKey.trim()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_GEMINI_API_KEY, apiKey.trim())
            .apply()
    }

    /**
     * Resets every flow to its defaults, seeds the greeting again, empties preferences and deletes
     * filesDir/scans with every persisted photo in it. isInitialized is left as it is, so after an
     * earlier init a later init does not reload, and the flows keep these defaults until something
     * is saved.
     */
    fun clearAllData(context: Context) {
        // Every flow is reset before storage is cleared, so observers see empty state at once,
        // even though the preference write is asynchronous.
        cachedGeminiApiKey = ""
        _scansFlow.value = emptyList()
        _quizFlow.value = SkinIntakeQuizData()
        _userProfileFlow.value = UserProfile()
        _routineStreakFlow.value = 0
        _followUpFlow.value = ClinicalFollowUpAnswers()
        _chatFlow.value = listOf(
            ChatConsultationMessage(
                sender = "doctor",
                text = "Namaste! I'm Dr. Meera Rao. I have reviewed your skin scan & profile. Ask me anything in English, Hindi, or Hinglish — I'm right here with you!"
            )
        )
        
        // Wipe backing preferences
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // clear removes every key in the file, including the API key, the streak and the last
        // routine date.
        prefs.edit().clear().apply()
        
        // Clean up local scan photos to free disk space
        val scansDir = File(context.filesDir, "scans")
        if (scansDir.exists()) {
            // This also removes files that records in memory might point to, but those records are
            // already gone from _scansFlow above.
            scansDir.deleteRecursively()
        }
    }

    private fun recordToJson(rec: ScanAnalysisRecord): JSONObject {
        val obj = JSONObject()
        obj.put("id", rec.id)
        obj.put("timestamp", rec.timestamp)
        obj.put("dateFormatted", rec.dateFormatted)
        obj.put("photoUri", rec.photoUri)
        // Cheek photo URIs are written only when present, and the reader uses has() to tell an
        // absent value from a stored one.
        rec.rightCheekPhotoUri?.let { obj.put("rightCheekPhotoUri", it) }
        rec.leftCheekPhotoUri?.let { obj.put("leftCheekPhotoUri", it) }
        obj.put("isMultiAngleScan", rec.isMultiAngleScan)
        obj.put("isBaseline", rec.isBaseline)
        obj.put("scanNumber", rec.scanNumber)
        obj.put("overallSummary", rec.overallSummary)
        obj.put("poreObservation", rec.poreObservation)
        obj.put("rednessObservation", rec.rednessObservation)
        obj.put("breakoutObservation", rec.breakoutObservation)
        obj.put("textureObservation", rec.textureObservation)
        obj.put("oilBalanceObservation", rec.oilBalanceObservation)
        
        // String lists are written as JSON arrays in list order. The reader walks each array by
        // index, so the order is kept.
        val specificActives = JSONArray()
        for (active in rec.recommendedActives) specificActives.put(active)
        obj.put("recommendedActives", specificActives)

        val routineRecs = JSONArray()
        for (r in rec.routineRecommendations) routineRecs.put(r)
        obj.put("routineRecommendations", routineRecs)

        val pmRoutineRecs = JSONArray()
        for (r in rec.pmRoutineRecommendations) pmRoutineRecs.put(r)
        obj.put("pmRoutineRecommendations", pmRoutineRecs)

        // The delta fields and whatChanged are written only when set. An absent key is read back
        // as null, not as a default value.
        rec.previousPhotoUri?.let { obj.put("previousPhotoUri", it) }
        rec.breakoutsDelta?.let { obj.put("breakoutsDelta", it) }
        rec.rednessDelta?.let { obj.put("rednessDelta", it) }
        rec.textureDelta?.let { obj.put("textureDelta", it) }
        rec.darkSpotsDelta?.let { obj.put("darkSpotsDelta", it) }
        rec.whatChanged?.let { obj.put("whatChanged", it) }
        
        // isFaceDetected is always written. The reader falls back to true only for records that
        // lack the key.
        obj.put("isFaceDetected", rec.isFaceDetected)
        // All values of the face box are written. The reader uses the first four and returns null
        // when fewer than four are stored.
        rec.faceBox2d?.let {
            val faceBoxArr = JSONArray()
            for (v in it) faceBoxArr.put(v)
            obj.put("faceBox2d", faceBoxArr)
        }
        
        // Every lesion's box is written in full. On reload a box with fewer than four values is
        // replaced by a fixed fallback box.
        val lesionsArr = JSONArray()
        for (les in rec.detectedLesions) {
            val lObj = JSONObject()
            lObj.put("id", les.id)
            lObj.put("index", les.index)
            lObj.put("lesionType", les.lesionType)
            lObj.put("displayName", les.displayName)
            lObj.put("severityGrade", les.severityGrade)
            lObj.put("severityLabel", les.severityLabel)
            lObj.put("facialRegion", les.facialRegion)
            lObj.put("regionDisplayName", les.regionDisplayName)
            val boxArr = JSONArray()
            for (v in les.box2d) boxArr.put(v)
            lObj.put("box2d", boxArr)
            // Confidence is stored as a double and turned back into a Float on load.
            lObj.put("confidence", les.confidence.toDouble())
            lObj.put("clinicalDescription", les.clinicalDescription)
            lObj.put("primaryActive", les.primaryActive)
            lObj.put("amAction", les.amAction)
            lObj.put("pmAction", les.pmAction)
            lObj.put("contraindicationWarning", les.contraindicationWarning)
            lesionsArr.put(lObj)
        }
        obj.put("detectedLesions", lesionsArr)
        
        // GAGS Assessment
        rec.gagsAssessment?.let { g ->
            val gObj = JSONObject()
            // The whole GAGS object is left out when the record has none, and jsonToRecord then
            // computes one from the lesions, if there are any.
            gObj.put("globalScore", g.globalScore)
            gObj.put("severityLevel", g.severityLevel)
            gObj.put("clinicalClassification", g.clinicalClassification)
            gObj.put("dermatologistSummary", g.dermatologistSummary)
            gObj.put("requiresMedicalReferral", g.requiresMedicalReferral)
            // The referral reason is written only when it is non-null, matching the reader's has()
            // check.
            g.medicalReferralReason?.let { gObj.put("medicalReferralReason", it) }
            gObj.put("primaryTreatmentPath", g.primaryTreatmentPath)
            
            val amArr = JSONArray()
            for (s in g.dailyRoutineAm) amArr.put(s)
            gObj.put("dailyRoutineAm", amArr)
            
            val pmArr = JSONArray()
            for (s in g.dailyRoutinePm) pmArr.put(s)
            gObj.put("dailyRoutinePm", pmArr)
            
            val regArr = JSONArray()
            for (reg in g.regionalScores) {
                val rObj = JSONObject()
                rObj.put("region", reg.region)
                rObj.put("regionDisplayName", reg.regionDisplayName)
                rObj.put("locationFactor", reg.locationFactor)
                rObj.put("maxGrade", reg.maxGrade)
                rObj.put("localScore", reg.localScore)
                rObj.put("lesionCount", reg.lesionCount)
                regArr.put(rObj)
            }
            gObj.put("regionalScores", regArr)
            obj.put("gagsAssessment", gObj)
        }

        // ITA Colorimetry Assessment
        rec.itaColorimetry?.let { ita ->
            val iObj = JSONObject()
            // All four colorimetry numbers are stored as doubles and turned back into Floats on
            // load. The object is left out when null, and the reader then computes a fallback.
            iObj.put("itaDegrees", ita.itaDegrees.toDouble())
            iObj.put("toneCategory", ita.toneCategory)
            iObj.put("cieL", ita.cieL.toDouble())
            iObj.put("cieA", ita.cieA.toDouble())
            iObj.put("cieB", ita.cieB.toDouble())
            iObj.put("pihRiskLevel", ita.pihRiskLevel)
            iObj.put("melaninReactivityDescription", ita.melaninReactivityDescription)
            val recArr = JSONArray()
            for (r in ita.recommendedActivesForPih) recArr.put(r)
            iObj.put("recommendedActivesForPih", recArr)
            val contraArr = JSONArray()
            for (c in ita.contraindications) contraArr.put(c)
            iObj.put("contraindications", contraArr)
            obj.put("itaColorimetry", iObj)
        }
        
        // The score and age-range objects are always written, so only records from outside this
        // writer reach the reader's fallbacks for them.
        val scoresObj = JSONObject()
        scoresObj.put("overall", rec.skinHealthScores.overall)
        scoresObj.put("acne", rec.skinHealthScores.acne)
        scoresObj.put("pores", rec.skinHealthScores.pores)
        scoresObj.put("redness", rec.skinHealthScores.redness)
        scoresObj.put("darkSpots", rec.skinHealthScores.darkSpots)
        scoresObj.put("hydration", rec.skinHealthScores.hydration)
        obj.put("skinHealthScores", scoresObj)
        
        val ageObj = JSONObject()
        ageObj.put("min", rec.skinAgeRange.min)
        ageObj.put("max", rec.skinAgeRange.max)
        obj.put("skinAgeRange", ageObj)
        
        val concernsArr = JSONArray()
        for (c in rec.topConcerns) concernsArr.put(c)
        obj.put("topConcerns", concernsArr)
        
        // The verdict summary is always written. Its fallback on load is an empty string.
        obj.put("doctorVerdictSummary", rec.doctorVerdictSummary)
        
        val doTipsArr = JSONArray()
        for (t in rec.doTips) doTipsArr.put(t)
        obj.put("doTips", doTipsArr)
        
        val dontTipsArr = JSONArray()
        for (t in rec.dontTips) dontTipsArr.put(t)
        obj.put("dontTips", dontTipsArr)
        
        // Clinical Etiology Report
        rec.clinicalEtiology?.let { etioReport ->
            val eObj = JSONObject()
            // The etiology report is left out entirely when null, and jsonToRecord then leaves it
            // null rather than computing one.
            eObj.put("primaryArchetype", etioReport.primaryArchetype)
            eObj.put("primaryArchetypeDisplayName", etioReport.primaryArchetypeDisplayName)
            eObj.put("primaryProbability", etioReport.primaryProbability)
            
            val probsObj = JSONObject()
            // Each map becomes a JSON object keyed by the map's keys, with int values. The reader
            // rebuilds the map by iterating keys(), so keys must be unique strings.
            for ((k, v) in etioReport.archetypeProbabilities) {
                probsObj.put(k, v)
            }
            eObj.put("archetypeProbabilities", probsObj)
            
            val attrObj = JSONObject()
            for ((k, v) in etioReport.rootCauseAttribution) {
                attrObj.put(k, v)
            }
            eObj.put("rootCauseAttribution", attrObj)
            
            val stopArr = JSONArray()
            for (s in etioReport.whatToStopProtocol) stopArr.put(s)
            eObj.put("whatToStopProtocol", stopArr)
            
            // Each pharmacy item becomes a nested object with seven keys. The reader skips
            // elements that are not objects.
            val pharmacyArr = JSONArray()
            for (item in etioReport.affordablePharmacyGuide) {
                val itemObj = JSONObject()
                itemObj.put("genericName", item.genericName)
                itemObj.put("brandExample", item.brandExample)
                itemObj.put("concentration", item.concentration)
                itemObj.put("estimatedPriceInr", item.estimatedPriceInr)
                itemObj.put("purpose", item.purpose)
                itemObj.put("targetArchetype", item.targetArchetype)
                itemObj.put("instructions", item.instructions)
                pharmacyArr.put(itemObj)
            }
            eObj.put("affordablePharmacyGuide", pharmacyArr)
            
            val detailedArchArr = JSONArray()
            for (da in etioReport.detailedArchetypes) {
                val daObj = JSONObject()
                daObj.put("archetypeId", da.archetypeId)
                daObj.put("displayName", da.displayName)
                daObj.put("probabilityPercentage", da.probabilityPercentage)
                // The confidence score is stored as a double. The reader's fallback for a missing
                // value is 0.85.
                daObj.put("confidenceScore", da.confidenceScore.toDouble())
                
                val triggersArr = JSONArray()
                for (t in da.primaryTriggerFactors) triggersArr.put(t)
                daObj.put("primaryTriggerFactors", triggersArr)
                
                daObj.put("clinicalMechanism", da.clinicalMechanism)
                
                val stopProtocolArr = JSONArray()
                for (s in da.whatToStopProtocol) stopProtocolArr.put(s)
                daObj.put("whatToStopProtocol", stopProtocolArr)
                
                daObj.put("recommendedPharmacyGeneric", da.recommendedPharmacyGeneric)
                detailedArchArr.put(daObj)
            }
            eObj.put("detailedArchetypes", detailedArchArr)
            
            // Only the current key names are written. The reader also accepts the alternate
            // referral keys for records that carry them.
            eObj.put("isDoctorReferralRecommended", etioReport.isDoctorReferralRecommended)
            etioReport.doctorReferralReason?.let { eObj.put("doctorReferralReason", it) }
            eObj.put("calculatedAt", etioReport.calculatedAt)
            
            obj.put("clinicalEtiology", eObj)
        }
        
        return obj
    }

    /**
     * Rebuilds a record from stored JSON. Only "id" and "photoUri" are required: getString throws
     * when either is missing. Every other field has a fixed fallback or is computed, so sparse
     * records still load.
     */
    private fun jsonToRecord(obj: JSONObject): ScanAnalysisRecord {
        val activesList = mutableListOf<String>()
        // A missing array gives an empty list. The same pattern repeats for every string list
        // below.
        val actArr = obj.optJSONArray("recommendedActives")
        if (actArr != null) {
            for (i in 0 until actArr.length()) activesList.add(actArr.getString(i))
        }
        
        val routineList = mutableListOf<String>()
        val rouArr = obj.optJSONArray("routineRecommendations")
        if (rouArr != null) {
            for (i in 0 until rouArr.length()) routineList.add(rouArr.getString(i))
        }

        val pmRoutineList = mutableListOf<String>()
        val pmArr = obj.optJSONArray("pmRoutineRecommendations")
        if (pmArr != null) {
            for (i in 0 until pmArr.length()) pmRoutineList.add(pmArr.getString(i))
        }

        // Lesion elements that are not objects are skipped by the continue below, so the list can
        // be shorter than the stored array.
        val lesionsList = mutableListOf<DetectedSkinLesion>()
        val lArr = obj.optJSONArray("detectedLesions")
        if (lArr != null) {
            for (i in 0 until lArr.length()) {
                val lObj = lArr.optJSONObject(i) ?: continue
                val boxArr = lObj.optJSONArray("box2d")
                // A box with fewer than four values becomes the fixed box 100, 100, 150, 150, and
                // extra values beyond four are ignored.
                val box2d = if (boxArr != null && boxArr.length() >= 4) {
                    listOf(boxArr.getInt(0), boxArr.getInt(1), boxArr.getInt(2), boxArr.getInt(3))
                } else listOf(100, 100, 150, 150)
                // A missing index falls back to the 1-based position, so the third element becomes
                // index 3. A missing id gets a fresh random UUID on every load.
                lesionsList.add(
                    DetectedSkinLesion(
                        id = lObj.optString("id", java.util.UUID.randomUUID().toString()),
                        index = lObj.optInt("index", i + 1),
                        lesionType = lObj.optString("lesionType", "papule"),
                        displayName = lObj.optString("displayName", "Acne Blemish"),
                        severityGrade = lObj.optInt("severityGrade", 1),
                        severityLabel = lObj.optString("severityLabel", "Mild"),
                        facialRegion = lObj.optString("facialRegion", "forehead"),
                        regionDisplayName = lObj.optString("regionDisplayName", "Forehead"),
                        box2d = box2d,
                        confidence = lObj.optDouble("confidence", 0.90).toFloat(),
                        clinicalDescription = lObj.optString("clinicalDescription", "Follicular inflammation"),
                        primaryActive = lObj.optString("primaryActive", "2% Salicylic Acid"),
                        amAction = lObj.optString("amAction", "Cleanse"),
                        pmAction = lObj.optString("pmAction", "Moisturize"),
                        contraindicationWarning = lObj.optString("contraindicationWarning", "Do NOT squeeze")
                    )
                )
            }
        }
        
        // If the stored record has no GAGS object, one is computed from the loaded lesions with
        // ClinicalGagsEngine. With no lesions the value is null.
        val gagsObj = obj.optJSONObject("gagsAssessment")
        val loadedGags = if (gagsObj != null) {
            val regsList = mutableListOf<GagsRegionalScore>()
            val regArr = gagsObj.optJSONArray("regionalScores")
            if (regArr != null) {
                // Regional score elements that are not objects are skipped, and each missing
                // number falls back one by one, with locationFactor falling back to 2.
                for (i in 0 until regArr.length()) {
                    val rObj = regArr.optJSONObject(i) ?: continue
                    regsList.add(
                        GagsRegionalScore(
                            region = rObj.optString("region", "forehead"),
                            regionDisplayName = rObj.optString("regionDisplayName", "Forehead"),
                            locationFactor = rObj.optInt("locationFactor", 2),
                            maxGrade = rObj.optInt("maxGrade", 0),
                            localScore = rObj.optInt("localScore", 0),
                            lesionCount = rObj.optInt("lesionCount", 0)
                        )
                    )
                }
            }
            val amList = mutableListOf<String>()
            val amArr = gagsObj.optJSONArray("dailyRoutineAm")
            if (amArr != null) for (i in 0 until amArr.length()) amList.add(amArr.getString(i))
            val pmList = mutableListOf<String>()
            val pmArr = gagsObj.optJSONArray("dailyRoutinePm")
            if (pmArr != null) for (i in 0 until pmArr.length()) pmList.add(pmArr.getString(i))
            
            // A missing referral reason stays null because the reader checks has() before
            // getString, mirroring the writer, which leaves it out when null.
            ClinicalGagsAssessment(
                globalScore = gagsObj.optInt("globalScore", 0),
                severityLevel = gagsObj.optString("severityLevel", "Clear"),
                clinicalClassification = gagsObj.optString("clinicalClassification", "Skin update"),
                dermatologistSummary = gagsObj.optString("dermatologistSummary", ""),
                requiresMedicalReferral = gagsObj.optBoolean("requiresMedicalReferral", false),
                medicalReferralReason = if (gagsObj.has("medicalReferralReason")) gagsObj.getString("medicalReferralReason") else null,
                regionalScores = regsList,
                primaryTreatmentPath = gagsObj.optString("primaryTreatmentPath", "Topical Therapy"),
                dailyRoutineAm = amList,
                dailyRoutinePm = pmList
            )
        } else {
            if (lesionsList.isNotEmpty()) {
                // The computed assessment exists only in memory until the record is written again,
                // which happens when init rewrites the list or saveScanRecord runs.
                ClinicalGagsEngine.computeAssessment(lesionsList)
            } else null
        }
        
        // If the record has no colorimetry object, ClinicalColorimetryEngine.computeFromRgb is
        // called with a fixed RGB triple, so such records all get the same computed result.
        val itaObj = obj.optJSONObject("itaColorimetry")
        val loadedIta = if (itaObj != null) {
            val pihArr = mutableListOf<String>()
            val pArr = itaObj.optJSONArray("recommendedActivesForPih")
            if (pArr != null) for (i in 0 until pArr.length()) pihArr.add(pArr.getString(i))
            
            val contraList = mutableListOf<String>()
            val contraArr = itaObj.optJSONArray("contraindications")
            if (contraArr != null) for (i in 0 until contraArr.length()) contraList.add(contraArr.getString(i))
            
            // Each stored number falls back one by one. Missing lists become empty lists rather
            // than being computed.
            ItaColorimetryAssessment(
                itaDegrees = itaObj.optDouble("itaDegrees", 32.4).toFloat(),
                toneCategory = itaObj.optString("toneCategory", "Intermediate"),
                cieL = itaObj.optDouble("cieL", 64.0).toFloat(),
                cieA = itaObj.optDouble("cieA", 12.0).toFloat(),
                cieB = itaObj.optDouble("cieB", 22.0).toFloat(),
                pihRiskLevel = itaObj.optString("pihRiskLevel", "Elevated"),
                melaninReactivityDescription = itaObj.optString("melaninReactivityDescription", "Elevated melanocyte reactivity."),
                recommendedActivesForPih = pihArr,
                contraindications = contraList
            )
        } else {
            ClinicalColorimetryEngine.computeFromRgb(215, 172, 142) // fallback ITA baseline
        }
        
        // A missing scores object gives the SkinHealthScores() constructor defaults. A present
        // object with missing fields uses the per-field fallbacks below, e.g. overall 80.
        val scoresObj = obj.optJSONObject("skinHealthScores")
        val loadedScores = if (scoresObj != null) {
            SkinHealthScores(
                overall = scoresObj.optInt("overall", 80),
                acne = scoresObj.optInt("acne", 15),
                pores = scoresObj.optInt("pores", 25),
                redness = scoresObj.optInt("redness", 12),
                darkSpots = scoresObj.optInt("darkSpots", 15),
                hydration = scoresObj.optInt("hydration", 75)
            )
        } else SkinHealthScores()
        
        val ageObj = obj.optJSONObject("skinAgeRange")
        // A missing age object gives the range 20 to 24, the same as the per-field fallbacks.
        val loadedAge = if (ageObj != null) {
            SkinAgeRange(
                min = ageObj.optInt("min", 20),
                max = ageObj.optInt("max", 24)
            )
        } else SkinAgeRange(20, 24)
        
        // Top concerns and the do and don't tips use the same rule: missing arrays become empty
        // lists.
        val topConcerns = mutableListOf<String>()
        val cArr = obj.optJSONArray("topConcerns")
        if (cArr != null) {
            for (i in 0 until cArr.length()) topConcerns.add(cArr.getString(i))
        }
        
        val doTips = mutableListOf<String>()
        val dArr = obj.optJSONArray("doTips")
        if (dArr != null) for (i in 0 until dArr.length()) doTips.add(dArr.getString(i))
        
        val dontTips = mutableListOf<String>()
        val dnArr = obj.optJSONArray("dontTips")
        if (dnArr != null) for (i in 0 until dnArr.length()) dontTips.add(dnArr.getString(i))
        
        // Deserialize Clinical Etiology Report
        val eObj = obj.optJSONObject("clinicalEtiology")
        // The etiology report stays null when absent. It is never computed on load, unlike GAGS
        // and colorimetry.
        val loadedEtiology = if (eObj != null) {
            val probsMap = mutableMapOf<String, Int>()
            val probsObj = eObj.optJSONObject("archetypeProbabilities")
            if (probsObj != null) {
                // Keys are copied in the order keys() gives them, and a value that is not an int
                // becomes 0 through optInt.
                val keys = probsObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    probsMap[k] = probsObj.optInt(k, 0)
                }
            }
            
            val attrMap = mutableMapOf<String, Int>()
            val attrObj = eObj.optJSONObject("rootCauseAttribution")
            if (attrObj != null) {
                val keys = attrObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    attrMap[k] = attrObj.optInt(k, 0)
                }
            }
            
            val stopList = mutableListOf<String>()
            val stopArr = eObj.optJSONArray("whatToStopProtocol")
            if (stopArr != null) {
                for (i in 0 until stopArr.length()) stopList.add(stopArr.getString(i))
            }
            
            // Pharmacy items missing from storage are skipped. A missing price falls back to 150,
            // and missing text fields become empty strings.
            val pharmacyList = mutableListOf<AffordableGenericItem>()
            val pArr = eObj.optJSONArray("affordablePharmacyGuide")
            if (pArr != null) {
                for (i in 0 until pArr.length()) {
                    val itemObj = pArr.optJSONObject(i) ?: continue
                    pharmacyList.add(
                        AffordableGenericItem(
                            genericName = itemObj.optString("genericName", ""),
                            brandExample = itemObj.optString("brandExample", ""),
                            concentration = itemObj.optString("concentration", ""),
                            estimatedPriceInr = itemObj.optInt("estimatedPriceInr", 150),
                            purpose = itemObj.optString("purpose", ""),
                            targetArchetype = itemObj.optString("targetArchetype", ""),
                            instructions = itemObj.optString("instructions", "")
                        )
                    )
                }
            }
            
            // Each detailed archetype reads its own trigger and stop lists. Elements that are not
            // objects are skipped.
            val detailedArchList = mutableListOf<ArchetypeAttribution>()
            val detArr = eObj.optJSONArray("detailedArchetypes")
            if (detArr != null) {
                for (i in 0 until detArr.length()) {
                    val daObj = detArr.optJSONObject(i) ?: continue
                    
                    val triggerList = mutableListOf<String>()
                    val tArr = daObj.optJSONArray("primaryTriggerFactors")
                    if (tArr != null) {
                        for (j in 0 until tArr.length()) triggerList.add(tArr.getString(j))
                    }
                    val stopArrDa = daObj.optJSONArray("whatToStopProtocol")
                    val stopListDa = mutableListOf<String>()
                    if (stopArrDa != null) {
                        for (j in 0 until stopArrDa.length()) stopListDa.add(stopArrDa.getString(j))
                    }
                    
                    // The probability falls back to 0 and the confidence score to 0.85 when the
                    // stored value is missing.
                    detailedArchList.add(
                        ArchetypeAttribution(
                            archetypeId = daObj.optString("archetypeId", ""),
                            displayName = daObj.optString("displayName", ""),
                            probabilityPercentage = daObj.optInt("probabilityPercentage", 0),
                            confidenceScore = daObj.optDouble("confidenceScore", 0.85).toFloat(),
                            primaryTriggerFactors = triggerList,
                            clinicalMechanism = daObj.optString("clinicalMechanism", ""),
                            whatToStopProtocol = stopListDa,
                            recommendedPharmacyGeneric = daObj.optString("recommendedPharmacyGeneric", "")
                        )
                    )
                }
            }
            
            // The referral flag reads isDoctorReferralRecommended first, then
            // requiresDermatologistReferral, then false. The reason reads doctorReferralReason,
            // then dermatologistReferralReason, then null.
            ClinicalEtiologyReport(
                primaryArchetype = eObj.optString("primaryArchetype", "hormonal_androgen_surge"),
                primaryArchetypeDisplayName = eObj.optString("primaryArchetypeDisplayName", "Hormonal & Androgen Surge"),
                primaryProbability = eObj.optInt("primaryProbability", 20),
                archetypeProbabilities = probsMap,
                detailedArchetypes = detailedArchList,
                rootCauseAttribution = attrMap,
                whatToStopProtocol = stopList,
                affordablePharmacyGuide = pharmacyList,
                isDoctorReferralRecommended = eObj.optBoolean("isDoctorReferralRecommended", eObj.optBoolean("requiresDermatologistReferral", false)),
                doctorReferralReason = if (eObj.has("doctorReferralReason")) eObj.getString("doctorReferralReason") else if (eObj.has("dermatologistReferralReason")) eObj.getString("dermatologistReferralReason") else null,
                calculatedAt = eObj.optString("calculatedAt", "")
            )
        } else null

        // isBaseline and isFaceDetected fall back to true and scanNumber to 1, so a record missing
        // those keys reads as a first, baseline scan with a detected face. A missing timestamp
        // becomes the load time.
        return ScanAnalysisRecord(
            id = obj.getString("id"),
            timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
            dateFormatted = obj.optString("dateFormatted", "Today"),
            photoUri = obj.getString("photoUri"),
            rightCheekPhotoUri = if (obj.has("rightCheekPhotoUri")) obj.getString("rightCheekPhotoUri") else null,
            leftCheekPhotoUri = if (obj.has("leftCheekPhotoUri")) obj.getString("leftCheekPhotoUri") else null,
            isMultiAngleScan = obj.optBoolean("isMultiAngleScan", false),
            isBaseline = obj.optBoolean("isBaseline", true),
            scanNumber = obj.optInt("scanNumber", 1),
            overallSummary = obj.optString("overallSummary", "Your skin map has been recorded."),
            poreObservation = obj.optString("poreObservation", "Pores visible across T-zone."),
            rednessObservation = obj.optString("rednessObservation", "Minor barrier flushing detected."),
            breakoutObservation = obj.optString("breakoutObservation", "Few active blemishes noticed."),
            textureObservation = obj.optString("textureObservation", "Slight uneven surface texture."),
            oilBalanceObservation = obj.optString("oilBalanceObservation", "Combination: oily T-zone with balanced cheeks."),
            recommendedActives = activesList,
            routineRecommendations = routineList,
            pmRoutineRecommendations = pmRoutineList,
            previousPhotoUri = if (obj.has("previousPhotoUri")) obj.getString("previousPhotoUri") else null,
            breakoutsDelta = if (obj.has("breakoutsDelta")) obj.getInt("breakoutsDelta") else null,
            rednessDelta = if (obj.has("rednessDelta")) obj.getInt("rednessDelta") else null,
            textureDelta = if (obj.has("textureDelta")) obj.getInt("textureDelta") else null,
            darkSpotsDelta = if (obj.has("darkSpotsDelta")) obj.getInt("darkSpotsDelta") else null,
            whatChanged = if (obj.has("whatChanged")) obj.getString("whatChanged") else null,
            detectedLesions = lesionsList,
            gagsAssessment = loadedGags,
            itaColorimetry = loadedIta,
            faceBox2d = run {
                // The face box is null unless at least four values are stored, and only the first
                // four are used.
                val arr = obj.optJSONArray("faceBox2d")
                if (arr != null && arr.length() >= 4) listOf(arr.getInt(0), arr.getInt(1), arr.getInt(2), arr.getInt(3)) else null
            },
            isFaceDetected = obj.optBoolean("isFaceDetected", true),
            skinHealthScores = loadedScores,
            skinAgeRange = loadedAge,
            topConcerns = topConcerns,
            doctorVerdictSummary = obj.optString("doctorVerdictSummary", ""),
            doTips = doTips,
            dontTips = dontTips,
            clinicalEtiology = loadedEtiology
        )
    }
}
