package com.pribevik.erx

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.StorageService

/**
 * 端侧语音识别引擎（Vosk，离线）。
 * starting/active 防止重复启动；stop()=结束并取最终结果 / cancel()=取消并丢弃结果。
 * 模型 vosk-model-small-cn 首次解包到内部存储后复用。
 * 回调 onPartial/onFinal/onError 在 IO 线程上执行。
 */
class SpeechEngine(private val context: Context) {

  /**
   * Callbacks come from the recognition coroutine. onPartial receives the finished segments plus
   * the current guess, and onFinal receives the whole joined transcript.
   */
  interface Listener {
    fun onPartial(text: String)

    fun onFinal(text: String)

    fun onError(message: String?)
  }

  @Volatile private var active = false

  /** start 已发起但识别未起来时为 true，防止重复启动两套识别。 */
  @Volatile private var starting = false

  /** cancel 置位后最终识别结果丢弃。 */
  @Volatile private var suppressFinal = false

  /**
   * Cached after the first successful unpack, so later starts skip unpacking.
   */
  @Volatile private var model: Model? = null

  // 当前识别所用的 Recognizer，识别结束后关闭并置空。
  @Volatile private var recognizer: Recognizer? = null
  /**
   * SupervisorJob keeps one failed recognition coroutine from cancelling the scope, so later
   * starts can still launch.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** 模型已加载则直接回调；否则先解包再回调。失败时回调 null 与错误信息。 */
  private fun ensureModel(onReady: (Model?, String?) -> Unit) {
    model?.let {
      onReady(it, null)
      return
    }
    // The model is cached before onReady runs, so the next start takes the fast path above.
    StorageService.unpack(
        context,
        "vosk-model-small-cn",
        "vosk-small-cn",
        { m ->
          model = m
          onReady(m, null)
        },
        { e ->
          onReady(null, e.message ?: "语音模型解包失败")
        },
    )
  }

  /** 开始识别；已在识别或正在启动时忽略。 */
  fun start(listener: Listener) {
    if (active || starting) return
    // starting covers the gap, while the model may still be unpacking, until runRecognition clears
    // it. active is set here too, so a stop or cancel in that gap ends the session before any audio
    // is read, and clearing suppressFinal here means a cancel from an earlier session cannot
    // discard this session's result.
    suppressFinal = false
    starting = true
    active = true
    scope.launch {
      ensureModel { m, err ->
        if (m == null) {
          starting = false
          active = false
          listener.onError(err ?: "语音模型加载失败")
          return@ensureModel
        }
        scope.launch { runRecognition(m, listener) }
      }
    }
  }

  /** 录音并识别，直到 stop/cancel；结束时释放麦克风与识别器。 */
  internal fun runRecognition(m: Model, listener: Listener) {
    starting = false
    var record: AudioRecord? = null
    try {
      val r = Recognizer(m, 16000f)
      recognizer = r
      val minBuf = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      // The buffer is at least 4096. For example, a minimum of 1280 gives readSize 4096 and an
      // 8192-byte record buffer.
      val readSize = max(minBuf, 4096)
      record =
          AudioRecord(
              MediaRecorder.AudioSource.VOICE_RECOGNITION,
              16000,
              AudioFormat.CHANNEL_IN_MONO,
              AudioFormat.ENCODING_PCM_16BIT,
              readSize * 2,
          )
      if (record.state != AudioRecord.STATE_INITIALIZED) {
        listener.onError("麦克风初始化失败")
        return
      }
      record.startRecording()
      // 2048 shorts of 16 kHz mono audio are 128 ms per read.
      val buf = ShortArray(2048)
      val finalized = StringBuilder()
      // The loop runs until stop or cancel clears active, and each pass blocks on read.
      while (active) {
        val n = record.read(buf, 0, buf.size)
        if (n <= 0) continue
        // true means Vosk closed an utterance, whose text is appended with a space to separate it
        // from the next.
        if (r.acceptWaveForm(buf, n)) {
          val segment = jsonField(r.result, "text")
          if (segment.isNotBlank()) finalized.append(segment).append(' ')
        } else {
          val partial = jsonField(r.partialResult, "partial")
          // For example, finalized "你好 " plus partial "世界" gives "你好 世界".
          listener.onPartial((finalized.toString() + partial).trim())
        }
      }
      // finalResult flushes audio not yet closed into a segment.
      val tail = jsonField(r.finalResult, "text")
      if (!suppressFinal) {
        listener.onFinal((finalized.toString() + tail).trim().replace(Regex("\\s+"), " "))
      }
    } catch (e: Exception) {
      listener.onError(e.message ?: "语音识别失败")
    } finally {
      // Runs on error and on early return too, so a later start is not blocked.
      active = false
      // Release errors are swallowed so they do not replace an already delivered result or error.
      try {
        record?.stop()
        record?.release()
      } catch (_: Exception) {
      }
      try {
        recognizer?.close()
      } catch (_: Exception) {
      }
      recognizer = null
    }
  }

  /** 结束录音并输出最终结果。 */
  fun stop() {
    active = false
  }

  /** 结束录音并丢弃识别结果。 */
  fun cancel() {
    // suppressFinal is set before active, so it is already true when the loop exits and the final
    // check runs.
    suppressFinal = true
    active = false
  }

  /**
   * Malformed JSON or a missing key yields an empty string, which callers treat as no text.
   */
  private fun jsonField(json: String, key: String): String =
      try {
        JSONObject(json).optString(key, "")
      } catch (e: Exception) {
        ""
      }
}
