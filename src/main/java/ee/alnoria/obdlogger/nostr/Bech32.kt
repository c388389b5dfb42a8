/*
 * NIP-19 bech32 forms of the keys shown to and typed by the user: npub for the public key, nsec
 * for the private key. Plain bech32 (BIP-173, checksum constant 1), with the data converted
 * from 8-bit bytes to 5-bit groups.
 */
package ee.alnoria.obdlogger.nostr

/** Encodes keys as `npub1…`/`nsec1…` and reads `nsec1…` back. */
object Bech32 {

    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GENERATOR = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    /** The `npub1…` form of a hex x-only public key. */
    fun npub(pubkeyHex: String): String = encode("npub", Crypto.hexToBytes(pubkeyHex))

    /** The `nsec1…` form of a 32-byte private key. */
    fun nsec(privkey: ByteArray): String = encode("nsec", privkey)

    /** The 32-byte private key in an `nsec1…` string; throws on another prefix or a bad checksum. */
    fun decodeNsec(nsec: String): ByteArray {
        val s = nsec.lowercase()
        val sep = s.lastIndexOf('1')
        require(sep > 0 && s.length - sep > 6) { "Not a bech32 string" }
        val hrp = s.substring(0, sep)
        require(hrp == "nsec") { "Not an nsec key" }
        val values = s.substring(sep + 1).map { c ->
            CHARSET.indexOf(c).also { require(it >= 0) { "Invalid character '$c'" } }
        }
        require(polymod(expandHrp(hrp) + values) == 1) { "Bad checksum" }
        val key = convertBits(values.dropLast(6), 5, 8, pad = false)
        require(key.size == 32) { "An nsec key is 32 bytes" }
        return ByteArray(32) { key[it].toByte() }
    }

    private fun encode(hrp: String, data: ByteArray): String {
        val values = convertBits(data.map { it.toInt() and 0xff }, 8, 5, pad = true)
        // The checksum is the polymod of hrp, data and six zeros, xored with the constant 1.
        val mod = polymod(expandHrp(hrp) + values + List(6) { 0 }) xor 1
        val checksum = List(6) { (mod shr (5 * (5 - it))) and 31 }
        return hrp + "1" + (values + checksum).joinToString("") { CHARSET[it].toString() }
    }

    private fun polymod(values: List<Int>): Int {
        var chk = 1
        for (v in values) {
            val top = chk shr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if ((top shr i) and 1 == 1) chk = chk xor GENERATOR[i]
        }
        return chk
    }

    private fun expandHrp(hrp: String): List<Int> =
        hrp.map { it.code shr 5 } + 0 + hrp.map { it.code and 31 }

    /** Regroups bits; when decoding, leftover bits must be zero padding. */
    private fun convertBits(data: List<Int>, from: Int, to: Int, pad: Boolean): List<Int> {
        var acc = 0
        var bits = 0
        val out = ArrayList<Int>()
        val maxv = (1 shl to) - 1
        for (v in data) {
            acc = (acc shl from) or v
            bits += from
            while (bits >= to) {
                bits -= to
                out += (acc shr bits) and maxv
            }
        }
        if (pad) {
            if (bits > 0) out += (acc shl (to - bits)) and maxv
        } else {
            require(bits < from && (acc shl (to - bits)) and maxv == 0) { "Invalid padding" }
        }
        return out
    }
}
