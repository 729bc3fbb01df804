/*
 * Serves files below rootDir over HTTP with NanoHTTPD and adds CORS headers. A preflight request
 * gets an empty 200 that lists the allowed methods and headers. Any other request maps its path
 * onto rootDir and returns the file if its canonical path stays within the root, or 404 otherwise.
 * Both kinds of response carry Access-Control-Allow-Origin only when allowedOrigin accepts the
 * request's Origin.
 */
package app.jsbridge

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URI
import java.net.URLConnection

class LocalFileHttpServer(port: Int, val rootDir: File) : NanoHTTPD(port) {

	override fun serve(session: IHTTPSession): Response {
		val uri = session.getUri()
		val headers = session.getHeaders()
		// 跨域预检请求
		if (NanoHTTPD.Method.OPTIONS == session.getMethod() && headers.containsKey("origin") && headers.containsKey("access-control-request-method")) {
			val response: Response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", "")
			val allowOrigin: String? = allowedOrigin(session)
			if (allowOrigin != null) response.addHeader("Access-Control-Allow-Origin", allowOrigin)
			response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
			response.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization")
			// Browsers may reuse this preflight answer for 86400 seconds, one day.
			response.addHeader("Access-Control-Max-Age", "86400")
			return response
		}
		// The request path may contain ".." segments, so isInsideRoot checks the resolved
		// location.
		val file = File(rootDir, uri)
		val response: Response = if (isInsideRoot(file) && file.isFile()) {
			val mimeType = URLConnection.guessContentTypeFromName(file.name)
			NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mimeType, FileInputStream(file), file.length())
		} else {
			NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "404 Not Found")
		}
		val allowOrigin: String? = allowedOrigin(session)
		if (allowOrigin != null) response.addHeader("Access-Control-Allow-Origin", allowOrigin)
		response.addHeader("Access-Control-Expose-Headers", "Content-Length, Content-Type")
		return response
	}

	// Only the app's own pages may read the files from another origin: those of the configured server
	// (the home page's) and this server's own.
	private fun allowedOrigin(session: IHTTPSession): String? {
		val home = URI(BoxUtil.serverUrl("https://www.home-domain.example/"))
		return session.getHeaders().get("origin")?.takeIf { it == home.scheme + "://" + home.rawAuthority || it == "http://127.0.0.1:" + listeningPort }
	}

	private fun isInsideRoot(file: File): Boolean {
		return try {
			val base = rootDir.canonicalFile
			val target = file.canonicalFile
			// The trailing separator keeps a sibling such as /data/root2 from passing as inside
			// /data/root, while the root itself still counts.
			val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
			target == base || target.path.startsWith(prefix)
		} catch (e: IOException) {
			false
		}
	}
}
