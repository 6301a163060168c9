/*
 * Wraps the account service in a process-wide singleton that signs users in, hands out dictation
 * grants, records usage and asks the server to clean up or rewrite text. Every call except warmUp
 * goes through send, which builds a JSON request, adds the stored bearer token unless told not to,
 * applies a per-call timeout and posts the result to the main thread. Account state lives in
 * private SharedPreferences: signIn stores the token and email, while refresh and
 * completeDictation rewrite the cached "me" JSON that the account getter parses on each read. Each
 * snapshot write fires onAccountChanged, and signOut clears everything before firing it.
 */
package com.obneza.keyboard

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Talks to the account backend: sign-in, dictation grants and usage, and
 * text cleanup/rewrite.
 */
class Backend private constructor(context: Context) {
    /**
     * Holds the token, the email and the cached "me" JSON; signOut clears the whole file.
     */
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
    private val settings = MurmurSettings(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Uptime of the last refresh that went to the network, kept only in memory, so a new process
     * starts unthrottled; zero means none yet.
     */
    private var lastRefresh = 0L

    /**
     * The !! calls rely on getString returning the "" default for a missing key, so signed-out
     * reads give an empty string rather than null.
     */
    val isSignedIn: Boolean get() = token.isNotEmpty()
    val email: String get() = prefs.getString("email", "")!!
    private val token: String get() = prefs.getString("token", "")!!
    var onAccountChanged: (() -> Unit)? = null

    /** Last known account snapshot, read from preferences. */
    val account: Me?
        get() {
            // A missing snapshot gives null, and corrupt JSON is caught and also gives null
            // instead of throwing into callers.
            val raw = prefs.getString("me", null) ?: return null
            return try { parseMe(JSONObject(raw)) } catch (_: Throwable) { null }
        }

    fun signIn(email: String, password: String, createAccount: Boolean, done: (Result<Me>) -> Unit) {
        // New accounts created from the keyboard are tagged with the platform.
        val body = JSONObject().put("email", email).put("password", password)
        if (createAccount) body.put("platform", "android")
        val path = if (createAccount) "/v1/auth/signup" else "/v1/auth/login"
        // No token exists yet, hence auth = false; on success the token and email are stored
        // before saveAccount fires the listener, so listeners already see isSignedIn as true.
        send("POST", path, body, auth = false) { result ->
            result.fold(
                onSuccess = { json ->
                    val me = parseMe(json.getJSONObject("me"))
                    prefs.edit()
                        .putString("token", json.getString("token"))
                        .putString("email", me.email)
                        .apply()
                    saveAccount(json.getJSONObject("me"))
                    done(Result.success(me))
                },
                onFailure = { done(Result.failure(it)) },
            )
        }
    }

    /** Permanently delete the account. */
    fun deleteAccount(password: String, done: (Result<Unit>) -> Unit) {
        // Uses a 30-second timeout instead of the default 10, and clears local state through
        // signOut before done runs, so the callback sees the user signed out.
        send("POST", "/v1/me/delete", JSONObject().put("password", password), timeoutSeconds = 30L) { result ->
            if (result.isSuccess) signOut()
            // The response body is dropped; callers only learn success or failure.
            done(result.map { })
        }
    }

    fun signOut() {
        // clear() drops token, email and snapshot together, so isSignedIn and account both turn
        // empty.
        prefs.edit().clear().apply()
        onAccountChanged?.invoke()
    }

    /** Pull the latest account + plan. Throttled to once a minute unless forced. */
    fun refresh(force: Boolean = false, done: ((Me?) -> Unit)? = null) {
        // Signed-out callers still get their callback, with whatever snapshot is cached.
        if (!isSignedIn) { done?.invoke(account); return }
        val now = SystemClock.uptimeMillis()
        // Example: last refresh at 100000 ms and a call at 130000 ms gives 30000 < 60000, so the
        // cache is returned; at 170000 ms the request goes out. The lastRefresh > 0 check lets the
        // first call through.
        if (!force && now - lastRefresh < REFRESH_COOLDOWN_MS && lastRefresh > 0) {
            done?.invoke(account)
            return
        }
        // Stamped before the request, so a failed request still starts the cooldown.
        lastRefresh = now
        send("GET", "/v1/me") { result ->
            result.onSuccess { saveAccount(it) }
            // Runs on failure too, passing the old snapshot, so done fires once either way.
            done?.invoke(account)
        }
    }

    /** Ask the server for a dictation grant. */
    fun startDictation(done: (Result<Grant>) -> Unit) {
        val body = JSONObject().put("platform", "android")
        send("POST", "/v1/dictations", body) { result ->
            result.fold(
                onSuccess = { json ->
                    done(
                        Result.success(
                            Grant(
                                id = json.getString("id"),
                                apiKey = json.getString("apiKey"),
                                referenceId = json.getString("referenceId"),
                                wordsLeft = if (json.isNull("wordsLeft")) null else json.getInt("wordsLeft"),
                            )
                        )
                    )
                },
                onFailure = { done(Result.failure(it)) },
            )
        }
    }

    /** Fire-and-forget usage report. */
    fun completeDictation(id: String, words: Int) {
        // No result reaches the caller; on success the cached snapshot is adjusted locally instead
        // of fetching /v1/me again. Example: wordsThisWeek 120 plus 30 words gives 150, a null
        // wordsUsed stays null, and wordsLeft comes from the response. With no cached snapshot
        // nothing is saved.
        send("POST", "/v1/dictations/$id/complete", JSONObject().put("words", words)) { result ->
            result.onSuccess { json ->
                account?.let { me ->
                    saveAccount(
                        me.copy(
                            wordsThisWeek = me.wordsThisWeek + words,
                            wordsLeft = if (json.isNull("wordsLeft")) null else json.getInt("wordsLeft"),
                            wordsUsed = me.wordsUsed?.plus(words),
                        )
                    )
                }
            }
        }
    }

    /**
     * Send a finished dictation to the server for AI cleanup. Null means
     * "leave the text as dictated" — every error path lands there, so nothing
     * downstream has to care that a request failed.
     */
    fun cleanup(
        text: String,
        tone: String,
        target: DictationTarget,
        dictationId: String?,
        done: (String?) -> Unit,
    ) {
        val body = JSONObject()
            .put("text", text)
            .put("tone", tone)
            .put("kind", kindOf(target))
            .put("app", target.appName)
        dictationId?.let { body.put("dictationId", it) }
        // The key is sent only when cursing is allowed; otherwise it is left out entirely.
        if (settings.allowCursing) body.put("allowCursing", true)

        // A failure, a missing or false "changed", or empty text all become null; for example
        // {"changed":true,"text":""} yields null.
        send("POST", "/v1/cleanup", body, timeoutSeconds = 10L) { result ->
            done(result.getOrNull()?.takeIf { it.optBoolean("changed") }?.optString("text")?.takeIf { it.isNotEmpty() })
        }
    }


    /** Same contract as [cleanup] — null means "use what you have". */
    fun rewrite(
        text: String,
        instruction: String?,
        translateTo: String?,
        tone: String,
        target: DictationTarget,
        dictationId: String?,
        done: (String?) -> Unit,
    ) {
        // Built like cleanup's body, with instruction and translateTo added only when given.
        val body = JSONObject()
            .put("text", text)
            .put("tone", tone)
            .put("kind", kindOf(target))
            .put("app", target.appName)
        instruction?.let { body.put("instruction", it) }
        translateTo?.let { body.put("translateTo", it) }
        dictationId?.let { body.put("dictationId", it) }
        if (settings.allowCursing) body.put("allowCursing", true)

        // Allows 20 seconds, twice cleanup's limit.
        send("POST", "/v1/rewrite", body, timeoutSeconds = 20L) { result ->
            done(result.getOrNull()?.takeIf { it.optBoolean("changed") }?.optString("text")?.takeIf { it.isNotEmpty() })
        }
    }

    /**
     * OTHER targets are split by isMultiLine into "multiline" or "other"; the rest map one to one.
     */
    private fun kindOf(target: DictationTarget): String = when (target.kind) {
        WritingKind.EMAIL_BODY -> "email_body"
        WritingKind.EMAIL_SUBJECT -> "email_subject"
        WritingKind.CHAT -> "chat"
        WritingKind.OTHER -> if (target.isMultiLine) "multiline" else "other"
    }

    /** Ping the health endpoint to wake the server. */
    fun warmUp() {
        // Bypasses send: no token, default timeouts, and no callback to the main thread.
        client.newCall(Request.Builder().url("$BASE_URL/health").build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A failed warm-up is harmless; the real request will retry the connection.
                }

                override fun onResponse(call: Call, response: Response) {
                    // Closing the response returns the connection to the shared pool.
                    response.close()
                }
            })
    }

    /**
     * Stores raw JSON so the account getter parses it fresh on each read.
     */
    private fun saveAccount(json: JSONObject) {
        prefs.edit().putString("me", json.toString()).apply()
        onAccountChanged?.invoke()
    }

    /**
     * Writes the same keys parseMe reads, with JSONObject.NULL for null fields so isNull reads
     * them back as null.
     */
    private fun saveAccount(me: Me) {
        saveAccount(
            JSONObject()
                .put("email", me.email)
                .put("plan", me.plan)
                .put("wordsThisWeek", me.wordsThisWeek)
                .put("weeklyWords", me.weeklyWords ?: JSONObject.NULL)
                .put("wordsLeft", me.wordsLeft ?: JSONObject.NULL)
                .put("wordLimit", me.wordLimit ?: JSONObject.NULL)
                .put("limitPeriod", me.limitPeriod ?: JSONObject.NULL)
                .put("unlimited", me.unlimited)
                .put("wordsUsed", me.wordsUsed ?: JSONObject.NULL)
        )
    }

    /**
     * isNull is true for both missing and explicit null keys; otherwise missing email becomes "",
     * plan becomes "free", counts become 0 and unlimited becomes false.
     */
    private fun parseMe(json: JSONObject) = Me(
        email = json.optString("email"),
        plan = json.optString("plan", "free"),
        weeklyWords = if (json.isNull("weeklyWords")) null else json.optInt("weeklyWords"),
        wordsThisWeek = json.optInt("wordsThisWeek"),
        wordsLeft = if (json.isNull("wordsLeft")) null else json.optInt("wordsLeft"),
        wordLimit = if (json.isNull("wordLimit")) null else json.optInt("wordLimit"),
        limitPeriod = if (json.isNull("limitPeriod")) null else json.optString("limitPeriod"),
        unlimited = json.optBoolean("unlimited"),
        wordsUsed = if (json.isNull("wordsUsed")) null else json.optInt("wordsUsed"),
    )

    private fun send(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
        timeoutSeconds: Long = 10L,
        done: (Result<JSONObject>) -> Unit,
    ) {
        val request = Request.Builder()
            .url("$BASE_URL$path")
            .apply {
                // Without a body the method argument is not applied, so the builder's default GET
                // is used.
                if (body != null) method(method, body.toString().toRequestBody(JSON))
                if (auth) header("Authorization", "Bearer $token")
            }
            .build()

        // newBuilder shares the process-wide client's connection pool and dispatcher; only the
        // call timeout differs per request.
        val callClient = client.newBuilder()
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()
        callClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "$path failed", e)
                main.post { done(Result.failure(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                // Results are delivered on the main thread.
                val result = response.use {
                    // An empty or unparseable body becomes an empty object, so errors still carry
                    // a message.
                    val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                    if (it.isSuccessful) {
                        Result.success(json)
                    } else {
                        // Example: a 402 with {"error":"Limit reached","code":"quota"} gives
                        // Failure("Limit reached","quota"); a 500 with an HTML body gives
                        // Failure("HTTP 500","").
                        Result.failure(Failure(json.optString("error", "HTTP ${it.code}"), json.optString("code")))
                    }
                }
                // The response is already closed by use before the result is posted.
                main.post { done(result) }
            }
        })
    }

    /**
     * Null counts and limits mean the server reported none, which saveAccount and parseMe keep
     * distinct from zero.
     */
    data class Me(
        val email: String,
        val plan: String,
        val weeklyWords: Int?,
        val wordsThisWeek: Int,
        val wordsLeft: Int?,
        val wordLimit: Int? = null,
        val limitPeriod: String? = null,
        val unlimited: Boolean = false,
        val wordsUsed: Int? = null,
    )

    /**
     * wordsLeft is null when the server sends null for it.
     */
    data class Grant(val id: String, val apiKey: String, val referenceId: String, val wordsLeft: Int?)

    /**
     * code is empty when the server gave none.
     */
    class Failure(message: String, val code: String = "") : Exception(message)

    companion object {
        /**
         * A "backend.url" system property overrides the built-in default.
         */
        private val BASE_URL: String = System.getProperty("backend.url") ?: "https://api.voxly.example"
        private const val REFRESH_COOLDOWN_MS = 60_000L
        private val JSON = "application/json".toMediaType()

        /** One client for the whole process. */
        private val client = OkHttpClient.Builder()
            .build()

        @Volatile
        private var instance: Backend? = null

        /**
         * Double-checked locking on the volatile field creates one instance, and the application
         * context keeps it from holding an Activity.
         */
        fun get(context: Context): Backend {
            return instance ?: synchronized(this) {
                instance ?: Backend(context.applicationContext).also { instance = it }
            }
        }

        private const val TAG = "Voxly"
    }

}
