// Stand-in for a wallet app on the device: it holds an Ed25519 key pair, authorizes identities with
// tokens it issues, signs Sign-In-With-Solana messages and transactions. It keeps which chain and
// identity it last authorized and whether that authorization was fresh.
package wallet

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.UUID

object StandInWallet {
    val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()!!
    /** The raw 32-byte key: the end of its X.509 encoding. */
    val publicKey get() = keys.public.encoded.copyOfRange(12, 44)
    private val tokens = mutableSetOf<String>()
    var chain: String? = null
    var identity: String? = null
    var fresh = false

    fun authorize(identityName: String, chain: String, authToken: String?): String {
        this.chain = chain
        identity = identityName
        fresh = authToken !in tokens
        return if (fresh) UUID.randomUUID().toString().also { tokens += it } else authToken!!
    }

    fun signIn(domain: String, statement: String): Pair<ByteArray, ByteArray> {
        var n = BigInteger(1, publicKey)
        val address = StringBuilder()
        while (n.signum() > 0) {
            val (q, r) = n.divideAndRemainder(BigInteger.valueOf(58))
            address.append("123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"[r.toInt()])
            n = q
        }
        publicKey.takeWhile { it == 0.toByte() }.forEach { address.append('1') }
        val message = "$domain wants you to sign in with your Solana account:\n${address.reverse()}\n\n$statement"
            .toByteArray()
        return message to sign(message)
    }

    /** A wire transaction: a compact-u16 count of signatures, 64-byte slots, then the message. */
    fun signTransaction(wire: ByteArray): ByteArray {
        var count = 0
        var i = 0
        do {
            require(i < wire.size) { "not a transaction" }
            val b = wire[i].toInt() and 0xff
            count = count or ((b and 0x7f) shl (7 * i++))
        } while (b and 0x80 != 0)
        require(count > 0 && i + 64 * count < wire.size) { "not a transaction" }
        return sign(wire.copyOfRange(i + 64 * count, wire.size)).copyInto(wire.copyOf(), i)
    }

    private fun sign(message: ByteArray) =
        Signature.getInstance("Ed25519").run { initSign(keys.private); update(message); sign() }
}
