/*
 * Robolectric tests of the Mwa plugin, driven as the page drives it. call() posts a Capacitor
 * message through the androidBridge JavaScript interface, then polls the main looper until the
 * WebView evaluates a script carrying the same callbackId, and parses that script's JSON argument.
 * installWallet() registers an activity that answers solana-wallet VIEW intents; calls made before
 * it find no wallet. Results are checked with Ed25519 verification against StandInWallet's key and
 * against the chain, identity and freshness the wallet records.
 */
package org.jalneria.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.util.Base64
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wallet.StandInWallet
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class MwaPluginTest {
    private val activity = start()
    private val webView = shadowOf(activity.bridge.webView)
    /**
     * Each call gets a new id, so an earlier answer that is still the last evaluated script is
     * never mistaken for the current one.
     */
    private var calls = 0

    private fun installWallet() = shadowOf(activity.packageManager).run {
        val wallet = ComponentName("wallet", "wallet.WalletActivity")
        addActivityIfNotPresent(wallet)
        addIntentFilterForActivity(wallet, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("solana-wallet") })
    }

    /** Calls Mwa.[method] as the page does, through the bridge, and returns its answer. */
    private fun call(method: String, options: String = "{}"): JSONObject {
        val id = "${++calls}"
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"callbackId":"$id","pluginId":"Mwa","methodName":"$method","options":$options,"type":"message"}""")
        // Up to 200 rounds of 20 ms, about four seconds. Idling runs work posted to the main
        // looper, and the sleep leaves time for work it does not run.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = webView.lastEvaluatedJavascript ?: ""
            // The answer is a script call that wraps the JSON in parentheses: f({...}) becomes
            // {...} by taking the text after the first '(' and dropping the final ')'.
            if (js.contains("\"callbackId\":\"$id\"")) return JSONObject(js.substringAfter('(').dropLast(1))
            Thread.sleep(20)
        }
        throw AssertionError("no answer to $method")
    }

    /**
     * A rejected call answers with an error object whose message is the reason.
     */
    private fun error(answer: JSONObject) = answer.getJSONObject("error").getString("message")

    private fun verifies(signature: ByteArray, message: ByteArray) = Signature.getInstance("Ed25519").run {
        initVerify(StandInWallet.keys.public); update(message); verify(signature)
    }

    private fun b64(s: String) = Base64.decode(s, Base64.NO_WRAP)

    @Test
    fun signInGivesTheWalletsKeyAndItsSignatureOverTheSignInMessage() {
        installWallet()
        val answer = call("signIn", """{"cluster":"devnet","identityName":"Jal"}""").getJSONObject("data")
        val message = b64(answer.getString("message"))
        // The expected message is the domain line, the base58 address of the returned pubkey, a
        // blank line and the statement, so equality also shows that the pubkey matches the address
        // the wallet signed.
        assertEquals("chat.example wants you to sign in with your Solana account:\n${answer.getString("pubkey")}\n\n" +
            "Sign in to ExampleChat. This only proves you own this wallet — it is free and sends no transaction.",
            String(message))
        assertTrue(verifies(b64(answer.getString("signature")), message))
        // The devnet cluster becomes the chain "solana:devnet", and identityName reaches the
        // wallet unchanged.
        assertEquals("solana:devnet", StandInWallet.chain)
        assertEquals("Jal", StandInWallet.identity)
    }

    @Test
    fun signTransactionsSignsEachInOrder() {
        installWallet()
        // Each wire has a signature count byte of 1, one zeroed 64-byte slot, then the message
        // bytes. The wallet signs bytes 65 onward and writes the signature into the slot.
        val wires = listOf("first", "second").map { byteArrayOf(1) + ByteArray(64) + it.toByteArray() }
        val signed = call("signTransactions", """{"transactions":["${wires.joinToString("\",\"") {
            Base64.encodeToString(it, Base64.NO_WRAP) }}"]}""").getJSONObject("data").getJSONArray("signedTransactions")
        assertEquals(2, signed.length())
        wires.forEachIndexed { i, wire ->
            val tx = b64(signed.getString(i))
            // The signature in bytes 1 to 64 must verify over the message, and the message itself
            // stays unchanged.
            assertTrue(verifies(tx.copyOfRange(1, 65), wire.copyOfRange(65, wire.size)))
            assertEquals(wire.drop(65), tx.drop(65))
        }
        // With no cluster given, the chain is mainnet.
        assertEquals("solana:mainnet", StandInWallet.chain)
    }

    @Test
    fun resetMakesTheWalletAuthorizeAfresh() {
        installWallet()
        // The second signIn presents the token issued by the first, so the wallet sees a known
        // token and reports fresh as false. After reset, the next signIn is fresh again.
        call("signIn")
        call("signIn")
        assertFalse(StandInWallet.fresh)
        call("reset")
        call("signIn")
        assertTrue(StandInWallet.fresh)
    }

    @Test
    fun callsRejectWithoutAWalletOrWithBadTransactions() {
        assertEquals("No compatible wallet found. Install Phantom to connect.", error(call("signIn")))
        installWallet()
        assertEquals("transactions required", error(call("signTransactions")))
        StandInWallet.chain = null
        assertEquals("bad transactions payload", error(call("signTransactions", """{"transactions":["A"]}""")))
        assertNull(StandInWallet.chain)
        // "AA==" decodes to one zero byte, which is a signature count of 0. The wallet's count
        // check then fails, and its message reaches the page.
        assertEquals("not a transaction", error(call("signTransactions", """{"transactions":["AA=="]}""")))
    }

    @Test
    fun base58KeepsLeadingZeroBytesAsOnes() {
        // base58 is private, so reflection reaches it.
        val base58 = MwaPlugin::class.java.getDeclaredMethod("base58", ByteArray::class.java).apply { isAccessible = true }
        // The value 1 encodes as "2", and the leading zero byte adds a '1' in front, giving "12".
        assertEquals("12", base58.invoke(MwaPlugin(), byteArrayOf(0, 1)))
    }
}
