// Stand-in for the wallet adapter library's Sign-In-With-Solana payload (see MobileWalletAdapter.kt).
package com.solana.mobilewalletadapter.common.signin

object SignInWithSolana {
    class Payload(val domain: String, val statement: String)
}
