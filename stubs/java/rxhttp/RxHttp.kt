// Stand-in for RxHttp's generated classes rxhttp.RxHttp, rxhttp.RxHttpNoBodyParam and
// rxhttp.RxHttpFormParam (RxHttp is served only by jitpack): a small real HTTP client over OkHttp
// and Gson. Relative paths are joined to com.module.lemlin.rxhttp.baseUrl when the request is made;
// requests run on Schedulers.io() and the body is parsed with Gson into the requested class.
package rxhttp

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.BufferedSink
import okio.Buffer
import okio.ForwardingSink
import okio.buffer
import rxhttp.wrapper.entity.Progress
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.param.Param
import java.net.URLConnection
import java.util.concurrent.TimeUnit

/**
 * Builds and sends each request itself through one shared OkHttpClient with 30-second timeouts,
 * and parses the body with Gson; unlike the real RxHttp, whose classes its annotation processor
 * generates for each app, it offers only GET and form POST, and asClass as its only parser.
 */
abstract class RxHttp<R : RxHttp<R>> internal constructor(val param: Param) {

    @Suppress("UNCHECKED_CAST")
    private val self: R get() = this as R

    fun add(key: String, value: Any?): R = self.also { param.add(key, value) }

    /** Null values are skipped; other values are sent as their toString(). */
    fun addAll(map: Map<String, *>): R = self.also { map.forEach { (key, value) -> param.add(key, value) } }

    fun addHeader(key: String, value: String): R = self.also { param.addHeader(key, value) }

    /** false skips the setOnParamAssembly callback for this request. */
    fun setAssemblyEnabled(enabled: Boolean): R = self.also { param.isAssemblyEnabled = enabled }

    /** Sends the request on Schedulers.io() when subscribed and emits the body parsed into [type]. */
    fun <T : Any> asClass(type: Class<T>): Observable<T> = Observable.create<T> { emitter ->
        val request = buildRequest()
        val call = client.newCall(request)
        emitter.setCancellable { call.cancel() }
        try {
            call.execute().use { response ->
                val text = response.body?.string() ?: ""
                if (debug) Log.d("RxHttp", "${request.method} ${request.url} -> ${response.code}\n$text")
                if (!response.isSuccessful) throw HttpStatusCodeException(response.code, request.url.toString(), text)
                val value = gson.fromJson(text, type) ?: throw JsonSyntaxException("empty body from ${request.url}")
                emitter.onNext(value)
                emitter.onComplete()
            }
        } catch (e: Throwable) {
            if (debug) Log.d("RxHttp", "${request.method} ${request.url} failed", e)
            emitter.tryOnError(e)
        }
    }.subscribeOn(Schedulers.io())

    inline fun <reified T : Any> asClass(): Observable<T> = asClass(T::class.java)

    protected open fun body(): RequestBody? = null

    private fun buildRequest(): Request {
        if (param.isAssemblyEnabled) onParamAssembly?.invoke(param)
        val path = param.url
        val url = if (path.startsWith("http://") || path.startsWith("https://")) path
        else com.module.lemlin.rxhttp.baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        val builder = Request.Builder()
        if (param.method == "GET") {
            builder.url(url.toHttpUrl().newBuilder().apply {
                param.params.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()).get()
        } else {
            builder.url(url).method(param.method, body())
        }
        param.headers.forEach { (key, value) -> builder.header(key, value) }
        return builder.build()
    }

    companion object {
        private val gson = Gson()
        private var debug = false
        private var onParamAssembly: ((Param) -> Param)? = null
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        @JvmStatic
        fun get(url: String) = RxHttpNoBodyParam(Param.get(url))

        @JvmStatic
        fun postForm(url: String) = RxHttpFormParam(Param.postForm(url))

        /** true logs each request and its answer (android.util.Log, tag "RxHttp"). */
        @JvmStatic
        fun setDebug(debug: Boolean) {
            this.debug = debug
        }

        /** Called with every request's Param just before it is sent, unless setAssemblyEnabled(false). */
        @JvmStatic
        fun setOnParamAssembly(onParamAssembly: (Param) -> Param) {
            this.onParamAssembly = onParamAssembly
        }
    }
}

/** GET: parameters go into the query string. */
class RxHttpNoBodyParam internal constructor(param: Param) : RxHttp<RxHttpNoBodyParam>(param)

/** POST form: url-encoded, or multipart once a file is added. */
class RxHttpFormParam internal constructor(param: Param) : RxHttp<RxHttpFormParam>(param) {

    private var progressScheduler: Scheduler? = null
    private var progressCallback: Consumer<Progress>? = null

    fun addFile(key: String, file: java.io.File): RxHttpFormParam = apply { param.addFile(key, file) }

    /** Reports [progress] on [scheduler] while the body is written (each time the percent grows). */
    fun upload(scheduler: Scheduler, progress: Consumer<Progress>): RxHttpFormParam = apply {
        progressScheduler = scheduler
        progressCallback = progress
    }

    override fun body(): RequestBody {
        val body: RequestBody = if (param.files.isEmpty()) {
            FormBody.Builder().apply { param.params.forEach { (key, value) -> add(key, value) } }.build()
        } else {
            MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                param.params.forEach { (key, value) -> addFormDataPart(key, value) }
                param.files.forEach { (key, file) ->
                    val type = (URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
                    addFormDataPart(key, file.name, file.asRequestBody(type.toMediaTypeOrNull()))
                }
            }.build()
        }
        val scheduler = progressScheduler
        val callback = progressCallback
        return if (scheduler != null && callback != null) ProgressRequestBody(body, scheduler, callback) else body
    }

    private class ProgressRequestBody(
        private val delegate: RequestBody,
        private val scheduler: Scheduler,
        private val callback: Consumer<Progress>
    ) : RequestBody() {
        override fun contentType(): MediaType? = delegate.contentType()
        override fun contentLength(): Long = delegate.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            var written = 0L
            var lastPercent = -1
            val counting = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    val percent = if (total > 0) (written * 100 / total).toInt() else 0
                    if (percent > lastPercent) {
                        lastPercent = percent
                        val p = Progress(percent, written, total)
                        scheduler.scheduleDirect { callback.accept(p) }
                    }
                }
            }.buffer()
            delegate.writeTo(counting)
            counting.flush()
        }
    }
}
