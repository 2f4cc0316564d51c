/*
 * Stand-in for the two AWS services the app calls, which can't be had here: Cognito identity
 * (GetId, GetCredentialsForIdentity: an identity and temporary credentials for it) and S3
 * (PutObject: the object's bytes are handed to onPut). One HTTPS server on this machine, with a
 * certificate made for 127.0.0.1 once per run (JDK keytool) that this JVM's HttpsURLConnection trusts;
 * the AWS SDK is pointed at it by its regions override file (system property
 * com.amazonaws.regions.RegionUtils.fileOverride), read once, when the SDK first looks a region up.
 */
package com.dradavia.zoopix.awslocal

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object AwsStandIn {
    /** Receives each object put: its key in the bucket, content type and bytes. */
    @Volatile
    var onPut: (key: String, contentType: String, bytes: ByteArray) -> Unit = { _, _, _ -> }
    private val server: HttpsServer

    init {
        val dir = File(System.getProperty("java.io.tmpdir"), "aws-stand-in-${ProcessHandle.current().pid()}").apply { mkdirs() }
        val keys = File(dir, "localhost.p12")
        if (!keys.exists()) ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", "changeit", "-keyalg", "RSA", "-alias", "local",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "changeit".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(store, "changeit".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        }
        // The SDK's connections trust the certificate, whichever default they read.
        System.setProperty("javax.net.ssl.trustStore", keys.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        SSLContext.setDefault(ssl)
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        val host = "127.0.0.1:${server.address.port}"
        val endpoints = listOf("cognito-identity", "s3").joinToString("") {
            "<Endpoint><ServiceName>$it</ServiceName><Http>false</Http><Https>true</Https><Hostname>$host</Hostname></Endpoint>"
        }
        val regions = File(dir, "regions.xml")
        regions.writeText("<XmlFile><Regions><Region><Name>us-east-1</Name><Domain>amazonaws.com</Domain>$endpoints</Region></Regions></XmlFile>")
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.path)
    }

    /** Starts the server (once) and sets the SDK's regions override to it. */
    fun start() = this

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val target = exchange.requestHeaders.getFirst("X-Amz-Target")
        when {
            exchange.requestMethod == "POST" && target != null -> cognito(exchange, target.substringAfter('.'),
                Gson().fromJson(String(body), JsonObject::class.java))
            exchange.requestMethod == "PUT" -> {
                val bytes = if (exchange.requestHeaders.getFirst("x-amz-content-sha256")?.startsWith("STREAMING-") == true) unchunk(body) else body
                onPut(exchange.requestURI.path.removePrefix("/").substringAfter('/'),
                    exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream", bytes)
                val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
                exchange.responseHeaders.add("ETag", "\"$md5\"")
                exchange.sendResponseHeaders(200, -1)
            }
            else -> exchange.sendResponseHeaders(400, -1)
        }
    }

    private fun cognito(exchange: HttpExchange, action: String, request: JsonObject) {
        val reply = JsonObject()
        when (action) {
            "GetId" -> reply.addProperty("IdentityId", "us-east-1:${UUID.randomUUID()}")
            "GetCredentialsForIdentity" -> {
                reply.addProperty("IdentityId", request["IdentityId"].asString)
                reply.add("Credentials", JsonObject().apply {
                    addProperty("AccessKeyId", "AKID" + UUID.randomUUID().toString().take(8))
                    addProperty("SecretKey", UUID.randomUUID().toString())
                    addProperty("SessionToken", UUID.randomUUID().toString())
                    addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600)
                })
            }
            else -> reply.addProperty("__type", "InvalidParameterException")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/x-amz-json-1.1")
        exchange.sendResponseHeaders(if (reply.has("__type")) 400 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The payload of an aws-chunked body: chunks of "<hex size>;chunk-signature=...\r\n<bytes>\r\n", the last empty. */
    private fun unchunk(body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < body.size) {
            var end = i
            while (body[end] != '\r'.code.toByte()) end++
            val size = String(body, i, end - i).substringBefore(';').toInt(16)
            if (size == 0) break
            out.write(body, end + 2, size)
            i = end + 2 + size + 2
        }
        return out.toByteArray()
    }
}
