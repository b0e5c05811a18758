// Stand-in for RxHttp's rxhttp.wrapper.exception.HttpStatusCodeException (RxHttp is served only by
// jitpack): the error the rxhttp stand-in raises when the server answers with a non-2xx status.
package rxhttp.wrapper.exception

import java.io.IOException

class HttpStatusCodeException(val statusCode: Int, val requestUrl: String, val result: String) :
    IOException("$statusCode $requestUrl")
