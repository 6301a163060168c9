package com.obneza.keyboard

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streams one dictation to the real-time speech-to-text service over a WebSocket: a JSON config
 * first, then binary PCM frames, then an empty message to finish.
 */
class SpeechToText(private val config: JSONObject, private val listener: Listener) {

    /** Results are delivered on the main thread. */
    interface Listener {
        /** One message's tokens, final and non-final, in the order they came. */
        fun onTokens(tokens: List<Token>)

        /** Every final token has been delivered. */
        fun onFinished()

        /** The connection failed or the service refused; nothing follows. */
        fun onError(reason: String)
    }

    /** Times are in ms of audio from the start of the stream, -1 when the service gives none. */
    class Token(val text: String, val isFinal: Boolean, val speaker: String?, val startMs: Int, val endMs: Int)

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var socket: WebSocket? = null

    /**
     * Set once finished or failed, so exactly one of them is reported. The closing that follows
     * either is then expected.
     */
    @Volatile private var over = false

    fun start() {
        val ws = client.newWebSocket(Request.Builder().url(URL).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val json = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (json.has("error_code")) {
                    return fail(json.optString("error_message").ifEmpty { "Error ${json.optString("error_code")}" })
                }
                val array = json.optJSONArray("tokens") ?: JSONArray()
                val tokens = (0 until array.length()).map { i ->
                    val t = array.getJSONObject(i)
                    Token(
                        t.optString("text"),
                        t.optBoolean("is_final"),
                        // isNull is also true for a missing speaker.
                        if (t.isNull("speaker")) null else t.optString("speaker"),
                        t.optInt("start_ms", -1),
                        t.optInt("end_ms", -1),
                    )
                }
                if (tokens.isNotEmpty()) main.post { listener.onTokens(tokens) }
                if (json.optBoolean("finished") && !over) {
                    over = true
                    webSocket.close(1000, null)
                    main.post { listener.onFinished() }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                fail(reason.ifEmpty { "Closed ($code)" })
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                fail(t.message ?: t.javaClass.simpleName)
            }
        })
        socket = ws
        // OkHttp queues messages until the connection opens, so the config always goes first.
        ws.send(config.toString())
    }

    /** Called from the recorder thread; OkHttp's WebSocket may be used from any thread. */
    fun send(pcm: ByteArray, count: Int) {
        socket?.send(pcm.toByteString(0, count))
    }

    /** The empty message: no more audio. The service answers with its last finals and finished. */
    fun finish() {
        socket?.send(ByteString.EMPTY)
    }

    fun cancel() {
        over = true
        socket?.cancel()
    }

    private fun fail(reason: String) {
        if (over) return
        over = true
        socket?.cancel()
        main.post { listener.onError(reason) }
    }

    companion object {
        private val URL: String = System.getProperty("stt.url") ?: "wss://stt-rt.soniox.com/transcribe-websocket"
        private const val SAMPLE_RATE = 16_000

        /** One client for the whole process. */
        private val client = OkHttpClient.Builder().build()

        /** The first message of a stream, from the settings for the field and the grant. */
        fun config(snapshot: MurmurSettings.Snapshot, grant: Backend.Grant): JSONObject = JSONObject()
            .put("api_key", grant.apiKey)
            .put("model", snapshot.model)
            .put("audio_format", "pcm_s16le")
            .put("sample_rate", SAMPLE_RATE)
            .put("num_channels", 1)
            .put("language_hints", JSONArray(snapshot.languageHints))
            .put("context", JSONObject().put("terms", JSONArray(snapshot.contextTerms)).put("text", snapshot.contextText))
            .put("enable_speaker_diarization", snapshot.ignoreOtherVoices)
            .put("enable_endpoint_detection", true)
            .put("client_reference_id", grant.referenceId)
    }
}
