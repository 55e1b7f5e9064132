/*
 * Verifies Ed25519 signatures on web package release manifests using plain BigInteger arithmetic
 * on the Edwards curve. verifyPackageManifest checks the manifest's hex SHA-256 digest and
 * signature metadata, looks up a trusted 32-byte public key by key id, and hands the prefixed
 * digest bytes to verify. verify decodes the key and the signature's R half into points, hashes R,
 * the key and the message with SHA-512, and compares s·B with R + k·A. The curve constants and
 * base point are built once, when the object is first initialized.
 */
package cn.fenroren.okichat.android

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64

internal object AndroidEd25519Verifier {
    const val DEFAULT_KEY_ID = "oki-world-ed25519-2026"
    const val DEFAULT_SPKI_BASE64 = "MCowBQYDK2VwAyEArGmt2G4K6CfLKTLmbQrzVcjYU56KYYitQANci/hSYmo="
    const val DEFAULT_RAW_PUBLIC_KEY_HEX = "ac69add86e0ae827cb2932e66d0af355c8d8539e8a6188ad40035c8bf852626a"

    /**
     * Only one key id is trusted by default; callers can pass their own map to
     * verifyPackageManifest.
     */
    private val defaultTrustedPublicKeys: Map<String, ByteArray> = mapOf(
        DEFAULT_KEY_ID to hexToBytes(AndroidEd25519Verifier.DEFAULT_RAW_PUBLIC_KEY_HEX)
    )
    private const val PAYLOAD_PREFIX = "OKI-WORLD-PKG-V4:"

    /**
     * Field prime 2^255 − 19; every coordinate is reduced mod p.
     */
    private val p = BigInteger.ONE.shiftLeft(255) - BigInteger.valueOf(19)
    /**
     * Order of the base point's subgroup: s must be below it, and the hash k is reduced mod it.
     */
    private val l = BigInteger.ONE.shiftLeft(252) + BigInteger("27742317777372353535851937790883648493")
    /**
     * Curve constant d = −121665/121666 mod p, used by recoverX and pointAdd.
     */
    private val d = (BigInteger("-121665") * BigInteger("121666").modInverse(p)).mod(p)
    /**
     * A square root of −1 mod p, used when the first square-root candidate in recoverX squares to
     * −u instead of u.
     */
    private val sqrtM1 = BigInteger.valueOf(2).modPow(p.subtract(BigInteger.ONE).shiftRight(2), p)

    /**
     * Base point y = 4/5 mod p; its x is recovered with sign bit 0, which gives the even root.
     */
    private val baseY = BigInteger.valueOf(4) * BigInteger.valueOf(5).modInverse(p) % p
    private val baseX = recoverX(baseY, 0)!!

    // Point in extended twisted Edwards coordinates (X:Y:Z:T).
    private data class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    private val basePoint = Point(baseX, baseY, BigInteger.ONE, (baseX * baseY).mod(p))
    private val identity = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    /**
     * These are the exact bytes that were signed: the prefix plus the digest text, encoded as
     * UTF-8. Hex case is not normalized, so it changes the signed bytes.
     */
    fun signedPayloadBytes(manifestSHA256: String): ByteArray =
        "$PAYLOAD_PREFIX$manifestSHA256".toByteArray(Charsets.UTF_8)

    fun verifyPackageManifest(
        manifest: AndroidWebPackageReleaseManifest,
        trustedKeysById: Map<String, ByteArray> = defaultTrustedPublicKeys
    ): Boolean {
        /**
         * A null or blank digest becomes empty and fails the 64-character check. Surrounding
         * whitespace is removed before the signed bytes are built.
         */
        val digest = manifest.manifestSHA256?.trim().orEmpty()
        if (digest.length != 64 || !digest.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            return false
        }

        val signature = manifest.signature ?: return false
        if (!signature.algorithm.equals("ed25519", ignoreCase = true)) {
            return false
        }

        val trustedPublicKey = trustedKeysById[signature.keyId] ?: return false
        /**
         * Malformed base64 makes the decoder throw; runCatching turns that into a false result.
         */
        val signatureBytes = runCatching {
            Base64.getDecoder().decode(signature.valueBase64)
        }.getOrNull() ?: return false

        return verify(signedPayloadBytes(digest), signatureBytes, trustedPublicKey)
    }

    fun verify(message: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean {
        // A signature is R (32 bytes) followed by s (32 bytes, little-endian).
        if (signature.size != 64 || publicKey.size != 32) return false

        val a = decodePoint(publicKey) ?: return false
        val r = decodePoint(signature.copyOfRange(0, 32)) ?: return false
        val s = decodeLittleEndian(signature.copyOfRange(32, 64))
        // Rejects non-canonical s ≥ l, so that adding multiples of l cannot produce a second valid
        // signature.
        if (s >= l) return false

        val digest = MessageDigest.getInstance("SHA-512")
        digest.update(signature.copyOfRange(0, 32))
        digest.update(publicKey)
        digest.update(message)
        // k = SHA-512(R ‖ A ‖ message), read as a little-endian 512-bit number and reduced mod l.
        val k = decodeLittleEndian(digest.digest()).mod(l)

        val left = scalarMult(basePoint, s)
        val right = pointAdd(r, scalarMult(a, k))
        // The comparison is projective, so it needs no field division.
        return pointsEqual(left, right)
    }

    fun decodeSpkiBase64(spkiBase64: String): ByteArray? {
        return runCatching {
            val spki = Base64.getDecoder().decode(spkiBase64)
            when {
                spki.size == 32 -> spki
                // A 44-byte SPKI is a 12-byte header followed by the raw 32-byte key; a 32-byte
                // input is taken as the raw key itself.
                spki.size == 44 -> spki.copyOfRange(12, 44)
                else -> null
            }
        }.getOrNull()
    }

    private fun decodeLittleEndian(bytes: ByteArray): BigInteger =
        BigInteger(1, bytes.reversedArray())

    private fun decodePoint(encoded: ByteArray): Point? {
        if (encoded.size != 32) return null
        val bytes = encoded.copyOf()
        // The top bit of the last byte holds x's parity; clearing it leaves the 255-bit y.
        val xSign = (bytes[31].toInt() ushr 7) and 1
        bytes[31] = (bytes[31].toInt() and 0x7f).toByte()

        val y = decodeLittleEndian(bytes)
        if (y >= p) return null
        val x = recoverX(y, xSign) ?: return null
        return Point(x, y, BigInteger.ONE, (x * y).mod(p))
    }

    /**
     * Solves x² = (y² − 1)/(d·y² + 1) mod p using the candidate u·v³·(u·v⁷)^((p−5)/8). It then
     * picks the root whose low bit matches signBit.
     */
    private fun recoverX(y: BigInteger, signBit: Int): BigInteger? {
        val y2 = (y * y).mod(p)
        val u = (y2 - BigInteger.ONE).mod(p)
        val v = (d * y2 + BigInteger.ONE).mod(p)
        if (v.signum() == 0) return null

        val vCube = v.pow(3).mod(p)
        val vSeventh = vCube.multiply(vCube).multiply(v).mod(p)
        var x = u.multiply(vCube).mod(p)
            .multiply(u.multiply(vSeventh).mod(p).modPow(p.subtract(BigInteger.valueOf(5)).shiftRight(3), p))
            .mod(p)

        val vx2 = v.multiply(x.multiply(x)).mod(p)
        // If v·x² is neither u nor −u, then u/v has no square root, so y is not on the curve.
        if (vx2 != u) {
            if (vx2 != u.negate().mod(p)) return null
            x = x.multiply(sqrtM1).mod(p)
        }

        // x = 0 has no negated form, so a set sign bit is invalid.
        if (x.signum() == 0 && signBit != 0) return null
        if (x.testBit(0) != (signBit == 1)) {
            x = p.subtract(x).mod(p)
        }
        return x
    }

    /**
     * Unified addition in extended coordinates, which also handles doubling; scalarMult relies on
     * this when it adds a point to itself.
     */
    private fun pointAdd(p1: Point, p2: Point): Point {
        val a = ((p1.y - p1.x) * (p2.y - p2.x)).mod(p)
        val b = ((p1.y + p1.x) * (p2.y + p2.x)).mod(p)
        val c = (BigInteger.valueOf(2) * d * p1.t * p2.t).mod(p)
        val dValue = (BigInteger.valueOf(2) * p1.z * p2.z).mod(p)
        val e = (b - a).mod(p)
        val f = (dValue - c).mod(p)
        val g = (dValue + c).mod(p)
        val h = (b + a).mod(p)
        return Point((e * f).mod(p), (g * h).mod(p), (f * g).mod(p), (e * h).mod(p))
    }

    /**
     * Right-to-left double-and-add. For scalar 5 (binary 101), the loop adds base and 4·base over
     * three passes. A zero scalar returns identity.
     */
    private fun scalarMult(base: Point, scalar: BigInteger): Point {
        var result = identity
        var addend = base
        var k = scalar
        while (k.signum() > 0) {
            if (k.testBit(0)) {
                result = pointAdd(result, addend)
            }
            addend = pointAdd(addend, addend)
            k = k.shiftRight(1)
        }
        return result
    }

    /**
     * Two points are the same affine point when X1·Z2 = X2·Z1 and Y1·Z2 = Y2·Z1.
     */
    private fun pointsEqual(p1: Point, p2: Point): Boolean {
        val lhsX = p1.x.multiply(p2.z).subtract(p2.x.multiply(p1.z)).mod(p)
        val lhsY = p1.y.multiply(p2.z).subtract(p2.y.multiply(p1.z)).mod(p)
        return lhsX.signum() == 0 && lhsY.signum() == 0
    }

    /**
     * Reads two hex digits per byte; for example, "ac" becomes 0xAC. A non-hex digit throws
     * NumberFormatException.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val trimmed = hex.trim()
        val bytes = ByteArray(trimmed.length / 2)
        for (index in bytes.indices) {
            val start = index * 2
            bytes[index] = trimmed.substring(start, start + 2).toInt(16).toByte()
        }
        return bytes
    }
}
