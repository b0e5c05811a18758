// Stand-in for RxHttp's rxhttp.wrapper.param.Param (RxHttp is served only by jitpack): one request
// being assembled (method, path, parameters, files, headers). RxHttp.setOnParamAssembly hands it out.
package rxhttp.wrapper.param

import java.io.File

class Param internal constructor(val method: String, val url: String) {
    val params = mutableListOf<Pair<String, String>>()
    val files = mutableListOf<Pair<String, File>>()
    val headers = mutableListOf<Pair<String, String>>()
    var isAssemblyEnabled = true

    fun add(key: String, value: Any?): Param = apply { value?.let { params.add(key to it.toString()) } }

    fun addFile(key: String, file: File): Param = apply { files.add(key to file) }

    fun addHeader(key: String, value: String): Param = apply {
        headers.removeAll { it.first.equals(key, ignoreCase = true) }
        headers.add(key to value)
    }

    companion object {
        @JvmStatic
        fun get(url: String) = Param("GET", url)

        @JvmStatic
        fun postForm(url: String) = Param("POST", url)
    }
}
