// Stand-in for the Solana Mobile Wallet Adapter client library, which no registry here serves:
// only what MwaPlugin calls. As on a phone, a wallet is there only when an activity answers the
// wallet association intent; the session with it is a direct call into the stand-in wallet app.
package com.solana.mobilewalletadapter.clientlib

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.solana.mobilewalletadapter.common.signin.SignInWithSolana
import wallet.StandInWallet

class ActivityResultSender(val activity: Activity)

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

enum class Solana { Mainnet, Devnet, Testnet }

class AuthorizationResult(val authToken: String)

class SignInResult(val publicKey: ByteArray, val signedMessage: ByteArray, val signature: ByteArray)

class SignedPayloads(val signedPayloads: Array<ByteArray>)

sealed class TransactionResult<out T> {
    class Success<T>(val payload: T, val authResult: AuthorizationResult?) : TransactionResult<T>()
    object NoWalletFound : TransactionResult<Nothing>()
    class Failure(val e: Exception) : TransactionResult<Nothing>()
}

/** What a caller can ask of the wallet once it has authorized the session. */
object AdapterOperations {
    fun signTransactions(transactions: Array<ByteArray>) =
        SignedPayloads(Array(transactions.size) { StandInWallet.signTransaction(transactions[it]) })
}

class MobileWalletAdapter(private val identity: ConnectionIdentity) {
    var blockchain = Solana.Mainnet
    var authToken: String? = null

    fun <T> transact(sender: ActivityResultSender, block: AdapterOperations.() -> T): TransactionResult<T> {
        val association = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/associate/local"))
        sender.activity.packageManager.resolveActivity(association, 0) ?: return TransactionResult.NoWalletFound
        return try {
            val token = StandInWallet.authorize(identity.identityName, "solana:" + blockchain.name.lowercase(), authToken)
            TransactionResult.Success(AdapterOperations.block(), AuthorizationResult(token))
        } catch (e: Exception) {
            TransactionResult.Failure(e)
        }
    }

    fun signIn(sender: ActivityResultSender, payload: SignInWithSolana.Payload) = transact(sender) {
        val (message, signature) = StandInWallet.signIn(payload.domain, payload.statement)
        SignInResult(StandInWallet.publicKey, message, signature)
    }
}
