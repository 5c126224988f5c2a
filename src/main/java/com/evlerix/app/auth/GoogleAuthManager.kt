/*
 * Turns a Google sign-in result or a bare email into a UserProfile and records the session through
 * UserPreferences. The companion functions fill in missing fields: a display name from the email's
 * local part, an avatar URL built from that name, and a uid hashed from the normalized email. An
 * activity launches the intent from getSignInIntent and hands the returned Intent to
 * parseSignInResult, which reads the account and turns Play Services status codes into messages.
 * signInWithGoogle, signInAsGuest and signOut are the suspend entry points that save, flag or
 * clear the stored session.
 */
package com.evlerix.app.auth

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.UserProfile
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import kotlinx.coroutines.suspendCancellableCoroutine

class GoogleAuthManager(
    private val context: Context,
    private val preferences: UserPreferences
) {
    companion object {
        const val GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"

        fun generateHighResAvatarUrl(displayName: String, email: String = ""): String {
            val safeName = displayName.trim().ifEmpty {
                email.substringBefore("@")
                    .replace(".", " ")
                    .trim()
                    .ifEmpty { "User" }
            }
            val encodedName = Uri.encode(safeName)
            return "https://ui-avatars.com/api/?name=$encodedName&background=1E88E5&color=FFFFFF&size=256&bold=true&format=png"
        }

        fun generateGoogleUid(email: String): String {
            val normalizedEmail = email.trim().lowercase()
            val hash = java.util.UUID.nameUUIDFromBytes(normalizedEmail.toByteArray())
            return "goog_${hash.toString().replace("-", "").take(16)}"
        }

        fun buildUserProfile(
            email: String,
            displayName: String = "",
            photoUrl: String? = null
        ): UserProfile {
            val cleanEmail = email.trim().lowercase()
            
            val cleanDisplayName = displayName.trim().ifEmpty {
                cleanEmail.substringBefore("@")
                    .replace(".", " ")
                    .split(" ")
                    .filter { it.isNotEmpty() }
                    .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
                    .ifEmpty { "Usuario Google" }
            }

            // A null or blank photoUrl is replaced by an avatar URL built from the already cleaned
            // name and email, so the profile's photoUrl is never empty.
            val cleanPhotoUrl = photoUrl?.trim()?.takeIf { it.isNotEmpty() }
                ?: generateHighResAvatarUrl(cleanDisplayName, cleanEmail)

            return UserProfile(
                uid = generateGoogleUid(cleanEmail),
                email = cleanEmail,
                displayName = cleanDisplayName,
                photoUrl = cleanPhotoUrl,
                isGuest = false
            )
        }
    }

    fun getSignInOptions(): GoogleSignInOptions {
        return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .build()
    }

    fun getSignInClient(contextOrActivity: Context = context): GoogleSignInClient {
        return GoogleSignIn.getClient(contextOrActivity, getSignInOptions())
    }

    fun getSignInIntent(contextOrActivity: Context = context): Intent {
        return getSignInClient(contextOrActivity).signInIntent
    }

    /**
     * getResult throws ApiException when the sign-in task failed, and parseSignInResult depends on
     * that throw to read the status code.
     */
    fun getSignedInAccountFromIntent(data: Intent?): GoogleSignInAccount {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        return task.getResult(ApiException::class.java)
    }

    /**
     * Uses the same name and photo fallbacks as buildUserProfile, but keeps the email exactly as
     * Google returns it, without lowercasing. The uid prefers the account id and uses the email
     * hash only when that id is null or blank. A missing email throws IllegalStateException.
     */
    fun parseSignInAccount(account: GoogleSignInAccount): UserProfile {
        val email = account.email ?: throw IllegalStateException("No se pudo obtener el correo de la cuenta de Google")
        val displayName = account.displayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: email.substringBefore("@")
                .replace(".", " ")
                .split(" ")
                .filter { it.isNotEmpty() }
                .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
                .ifEmpty { "Usuario Google" }

        val photoUrl = account.photoUrl?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: generateHighResAvatarUrl(displayName, email)

        val googleUid = account.id?.trim()?.takeIf { it.isNotEmpty() }
            ?: generateGoogleUid(email)

        return UserProfile(
            uid = googleUid,
            email = email,
            displayName = displayName,
            photoUrl = photoUrl,
            isGuest = false
        )
    }

    /**
     * Every ApiException becomes a failure whose message is readable and whose cause is the
     * original exception. Any other exception, such as the missing-email IllegalStateException, is
     * returned unchanged as the failure.
     */
    fun parseSignInResult(data: Intent?): Result<UserProfile> {
        return try {
            val account = getSignedInAccountFromIntent(data)
            val userProfile = parseSignInAccount(account)
            Result.success(userProfile)
        } catch (e: ApiException) {
            val errorMessage = when (e.statusCode) {
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> "Inicio de sesión cancelado"
                CommonStatusCodes.INTERNAL_ERROR -> "Error interno en Google Play Services"
                GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS -> "Inicio de sesión en progreso"
                CommonStatusCodes.DEVELOPER_ERROR -> "Error de configuración en Google Play Services (10)"
                CommonStatusCodes.NETWORK_ERROR -> "Error de red al conectar con Google Play Services"
                else -> "Error de Google Play Services (${e.statusCode}): ${e.localizedMessage ?: "desconocido"}"
            }
            Result.failure(Exception(errorMessage, e))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Keeps only names of "com.google" accounts that contain "@". Any Throwable from
     * AccountManager gives an empty list instead of being thrown.
     */
    fun getDeviceGoogleAccounts(): List<String> {
        return try {
            val accountManager = AccountManager.get(context)
            val accounts = accountManager.getAccountsByType("com.google")
            accounts.mapNotNull { it.name }.filter { it.contains("@") }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /**
     * Builds a profile from the given email and stores it as the user session.
     */
    suspend fun signInWithGoogle(
        email: String,
        displayName: String = "",
        photoUrl: String? = null
    ): UserProfile {
        // The email is normalized before the require check. Input such as " " or "name", which has
        // no "@", throws IllegalArgumentException before anything is saved.
        val cleanEmail = email.trim().lowercase()
        require(cleanEmail.isNotEmpty() && cleanEmail.contains("@")) {
            "Se requiere un correo de Google válido"
        }

        val userProfile = buildUserProfile(cleanEmail, displayName, photoUrl)
        preferences.saveUserSession(userProfile)
        return userProfile
    }

    /**
     * The guest profile is returned to the caller but never passed to saveUserSession; the only
     * call on preferences is setGuestMode.
     */
    suspend fun signInAsGuest(): UserProfile {
        val guestProfile = UserProfile(
            uid = "guest",
            email = "invitado@app.example",
            displayName = "Invitado",
            photoUrl = "",
            isGuest = true
        )
        preferences.setGuestMode()
        return guestProfile
    }

    suspend fun signOut(activity: Activity? = null) {
        try {
            val client = getSignInClient(activity ?: context)
            // Suspends until Play Services reports that sign-out has completed, whether it
            // succeeded or not. The isActive check skips resuming a continuation that was already
            // cancelled.
            suspendCancellableCoroutine<Unit> { cont ->
                client.signOut().addOnCompleteListener {
                    if (cont.isActive) cont.resumeWith(Result.success(Unit))
                }
            }
        } catch (_: Throwable) {}
        // The catch above also swallows a cancellation thrown while waiting, so control reaches
        // this call whether or not the Google sign-out succeeded.
        preferences.clearUserSession()
    }
}
