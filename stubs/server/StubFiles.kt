// Stand-in for public DNS and a public TLS certificate: a hosts file that points the app's server
// names at the local stub, and a self-signed certificate for those names (made with the JDK's
// keytool) with a truststore that holds it. A JVM uses them through -Djdk.net.hosts.file and
// -Djavax.net.ssl.trustStore; see StubServer.
package stubs.server

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubFiles(val dir: File = defaultDir()) {

    val hostsFile = File(dir, "hosts")
    val keyStoreFile = File(dir, "server.p12")
    val trustStoreFile = File(dir, "truststore.p12")

    /** Writes the hosts file and, unless the present one already covers [hosts], the certificate. */
    fun prepare(address: String, hosts: List<String>) {
        dir.mkdirs()
        writeHosts(address, hosts)
        if (!certificateCovers(hosts)) makeCertificate(hosts)
    }

    /**
     * The server side of TLS, from the first provider that has it: Conscrypt when Robolectric has
     * installed it (the JDK's own TLS then fails to start in this JVM), else the JDK's.
     */
    fun sslContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreFile.inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, PASSWORD.toCharArray())
        val context = SSLContext.getInstance("TLS")
        context.init(kmf.keyManagers, null, null)
        return context
    }

    // With jdk.net.hosts.file set, the JDK resolves every name from this file alone, so it starts
    // with the system's entries (localhost, the machine's own name). The JDK reads it on each lookup.
    private fun writeHosts(address: String, hosts: List<String>) {
        val system = File("/etc/hosts").takeIf { it.canRead() }?.readText() ?: "127.0.0.1 localhost\n"
        val text = "# Written by stubs/server/StubFiles.kt\n" +
            system.trimEnd() + "\n" +
            "$address ${hosts.joinToString(" ")}\n"
        if (hostsFile.isFile && hostsFile.readText() == text) return
        replace(hostsFile) { it.writeText(text) }
    }

    private fun certificateCovers(hosts: List<String>): Boolean {
        if (!keyStoreFile.isFile || !trustStoreFile.isFile) return false
        return try {
            val keyStore = KeyStore.getInstance("PKCS12")
            keyStoreFile.inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }
            val cert = keyStore.getCertificate(ALIAS) as X509Certificate
            val names = cert.subjectAlternativeNames.orEmpty().map { it[1].toString() }.toSet()
            names.containsAll(hosts)
        } catch (e: Exception) {
            false
        }
    }

    private fun makeCertificate(hosts: List<String>) {
        val keyTmp = File(dir, "server.p12.tmp")
        val certTmp = File(dir, "server.crt.tmp")
        val trustTmp = File(dir, "truststore.p12.tmp")
        listOf(keyTmp, certTmp, trustTmp).forEach { it.delete() }
        val san = "SAN=" + (hosts.map { "dns:$it" } + "ip:127.0.0.1").joinToString(",")
        keytool(
            "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=stub.server", "-ext", san,
            "-keystore", keyTmp.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD
        )
        keytool(
            "-exportcert", "-alias", ALIAS, "-rfc", "-file", certTmp.path,
            "-keystore", keyTmp.path, "-storetype", "PKCS12", "-storepass", PASSWORD
        )
        keytool(
            "-importcert", "-noprompt", "-alias", ALIAS, "-file", certTmp.path,
            "-keystore", trustTmp.path, "-storetype", "PKCS12", "-storepass", PASSWORD
        )
        certTmp.delete()
        replace(keyStoreFile) { keyTmp.copyTo(it, overwrite = true) }
        replace(trustStoreFile) { trustTmp.copyTo(it, overwrite = true) }
        keyTmp.delete()
        trustTmp.delete()
    }

    private fun keytool(vararg args: String) {
        val inJdk = File(System.getProperty("java.home"), "bin/keytool")
        val command = listOf(if (inJdk.canExecute()) inJdk.path else "keytool") + args
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }

    /** Writes next to [target], then moves over it, so a reader never sees half a file. */
    private fun replace(target: File, write: (File) -> Unit) {
        val tmp = File(target.path + ".new")
        write(tmp)
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        const val PASSWORD = "changeit"
        private const val ALIAS = "stub"

        /** The directory of -Djdk.net.hosts.file when set, else target/stub under the working directory. */
        fun defaultDir(): File =
            System.getProperty("jdk.net.hosts.file")?.let { File(it).absoluteFile.parentFile }
                ?: File("target/stub").absoluteFile
    }
}
