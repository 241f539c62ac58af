/*
 * Bridges calls from the Capacitor web layer to a wallet app through the Mobile Wallet Adapter
 * client and returns bytes as base64, with public keys as base58. Each wallet call builds a fresh
 * adapter from that call's identity and cluster options. It runs the wallet exchange in a
 * main-thread coroutine, then resolves or rejects the call. An auth token from a successful
 * session is kept in the plugin and given to later adapters until reset clears it. load must run
 * before either wallet call, because it creates the sender they both use.
 */
package org.jalneria.app

import android.net.Uri
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import com.solana.mobilewalletadapter.common.signin.SignInWithSolana
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Native wallet bridge over the Solana Mobile Wallet Adapter client library.
 * It talks to any MWA-compatible wallet on the device via the wallet's
 * intent/association protocol.
 *
 * Exposes two calls:
 *   signIn(domain, statement) -> { pubkey (base58), message (b64), signature (b64) }
 *     -> message/signature are the bytes the wallet signed (SIWS).
 *   signTransactions(transactions = [base64 wire]) -> { signedTransactions = [base64 wire] }
 *     -> serialized signed wire bytes, not the signature alone.
 */
@CapacitorPlugin(name = "Mwa")
class MwaPlugin : Plugin() {

    /**
     * Created in load from the host activity; a wallet call made before load would throw on this
     * uninitialized property.
     */
    private lateinit var sender: ActivityResultSender
    /**
     * Shared by all calls on this plugin instance; null means the next session carries no earlier
     * authorization.
     */
    private var authToken: String? = null

    override fun load() {
        sender = ActivityResultSender(activity)
    }

    private fun newAdapter(call: PluginCall): MobileWalletAdapter {
        // Each identity option that is missing falls back to its own fixed default.
        val identity = ConnectionIdentity(
            Uri.parse(call.getString("identityUri") ?: "https://chat.example"),
            Uri.parse(call.getString("identityIcon") ?: "favicon.ico"),
            call.getString("identityName") ?: "ExampleChat",
        )
        val adapter = MobileWalletAdapter(identity)
        // Unknown or missing cluster defaults to mainnet.
        adapter.blockchain = when (call.getString("cluster")) {
            "devnet" -> Solana.Devnet
            "testnet" -> Solana.Testnet
            else -> Solana.Mainnet
        }
        // Only a non-null cached token is copied, so with none cached the adapter keeps its own
        // default.
        authToken?.let { adapter.authToken = it }
        return adapter
    }

    @PluginMethod
    fun signIn(call: PluginCall) {
        val domain = call.getString("domain") ?: "chat.example"
        val statement = call.getString("statement")
            ?: "Sign in to ExampleChat. This only proves you own this wallet — it is free and sends no transaction."
        val adapter = newAdapter(call)
        // The plugin method returns at once, and the call is settled later inside this coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                when (val result = adapter.signIn(
                    sender,
                    SignInWithSolana.Payload(domain, statement),
                )) {
                    is TransactionResult.Success -> {
                        val p = result.payload       // SignInResult
                        // Assigned even when authResult is null, so a sign-in that returns no
                        // token clears any earlier one.
                        authToken = result.authResult?.authToken
                        val out = JSObject()
                        out.put("pubkey", base58(p.publicKey))
                        out.put("message", b64(p.signedMessage))
                        out.put("signature", b64(p.signature))
                        call.resolve(out)
                    }
                    is TransactionResult.NoWalletFound ->
                        call.reject("No compatible wallet found. Install Phantom to connect.")
                    is TransactionResult.Failure ->
                        call.reject(result.e.message ?: "wallet sign-in failed")
                }
            } catch (e: Exception) {
                call.reject(e.message ?: "sign-in error")
            }
        }
    }

    @PluginMethod
    fun signTransactions(call: PluginCall) {
        // Every entry must be a base64 string; a missing array rejects the call before any wallet
        // contact.
        val txs = call.getArray("transactions")
        if (txs == null) { call.reject("transactions required"); return }
        // One bad entry rejects the whole call, and no partial list is sent.
        val wires: Array<ByteArray> = try {
            Array(txs.length()) { Base64.decode(txs.getString(it), Base64.NO_WRAP) }
        } catch (e: Exception) {
            call.reject("bad transactions payload"); return
        }
        val adapter = newAdapter(call)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                when (val result = adapter.transact(sender) {
                    // This lambda's value becomes result.payload on success.
                    signTransactions(wires).signedPayloads
                }) {
                    is TransactionResult.Success -> {
                        // Unlike signIn, this replaces the cached token only when a new one came
                        // back.
                        result.authResult?.authToken?.let { authToken = it }
                        val arr = JSArray()
                        // Output keeps the order of the wallet's payloads.
                        for (signed in result.payload) arr.put(b64(signed))
                        val out = JSObject()
                        out.put("signedTransactions", arr)
                        call.resolve(out)
                    }
                    is TransactionResult.NoWalletFound ->
                        call.reject("No compatible wallet found.")
                    is TransactionResult.Failure ->
                        call.reject(result.e.message ?: "signing failed")
                }
            } catch (e: Exception) {
                call.reject(e.message ?: "signing error")
            }
        }
    }

    @PluginMethod
    fun reset(call: PluginCall) {
        // Drop the cached wallet auth token so the next connect asks the wallet
        // for fresh authorization.
        authToken = null
        // Resolves with no data.
        call.resolve()
    }

    /**
     * NO_WRAP keeps the output on one line with no line breaks.
     */
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    // Base58 (Bitcoin alphabet) encoder, used for the public address.
    companion object {
        private val B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray()
    }

    /**
     * Repeatedly divides the big-endian byte number by 58, collecting remainders as digits. For
     * example, [0x00, 0x3A] gives remainders 0 and then 1, which append '1' and '2'. The leading
     * zero byte adds another '1', so the reversed result is "121".
     */
    private fun base58(input: ByteArray): String {
        if (input.isEmpty()) return ""
        var zeros = 0
        // Leading zero bytes add nothing to the number, so each one later becomes one leading
        // alphabet[0] character.
        while (zeros < input.size && input[zeros].toInt() == 0) zeros++
        val number = input.copyOf()
        val out = StringBuilder()
        var start = zeros
        while (start < number.size) {
            var carry = 0
            for (i in start until number.size) {
                val x = (number[i].toInt() and 0xff) + carry * 256
                number[i] = (x / 58).toByte()
                carry = x % 58
            }
            out.append(B58[carry])
            // Once the top byte reaches zero it is skipped, and the loop ends when every byte has
            // been reduced to zero.
            if (number[start].toInt() == 0) start++
        }
        repeat(zeros) { out.append(B58[0]) }
        // Digits were produced least significant first, so reversing puts them in reading order.
        return out.reverse().toString()
    }
}
