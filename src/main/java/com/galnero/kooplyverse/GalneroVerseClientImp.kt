/*
 * Reads a signed user token that another installed app exposes through its content provider, and
 * can pass that token on to a server. queryUserAsync runs one CursorLoader load against a given
 * package and turns the first row into a JSON object. queryGamesAsync lists the packages that have
 * an activity for the info action, leaving out this app's own package. findActiveUser walks those
 * packages in order and stops at the first query that succeeds. crossAppFlow rebuilds a
 * dot-separated token from that user's token parts and hands it to GalneroUserApiClient; the
 * Task-returning methods run their work on the constructor's dispatcher, which defaults to the
 * main one.
 */
package com.galnero.kooplyverse

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.util.Base64
import android.util.Log

import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.google.android.gms.tasks.Task
import com.galnero.unity.AsyncUtils
import com.galnero.unity.GalneroResult
import com.galnero.unity.GalneroUnityPlayerActivity

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal class GalneroVerseClientImp(
    val context: Context,
    val dispatcher: CoroutineDispatcher = Dispatchers.Main
) : GalneroVerseClient {

    companion object {
        /**
         * Algorithm name passed to DerEncoding.derToJose when crossAppFlow converts the token
         * signature.
         */
        const val signingAlgorithm = "ES256"
    }

    /** retrieves the user for a given game **/
    suspend fun queryUserAsync(
        packageName: String,
        publicIdentity: String
    ): GalneroResult<JSONObject> {
        val onMainThread = GalneroUnityPlayerActivity.isMainThread()
        // The package name is used as the provider authority, so the target app must publish a
        // provider under its own package name with an idToken path.
        val targetUri = Uri.parse("content://${packageName}/idToken")
        Log.d("GalneroVerse", "querying a content provider for uri ${targetUri}; onMain: ${onMainThread}")
        // The coroutine stays suspended until the load listener or the setup catch below resumes
        // it; each listener path ends in a single resume call.
        return suspendCoroutine { cont ->

            try {
                Log.d("GalneroVerse", "requesting a cursor loader")
                // The public identity is sent as the only projection entry; selection, selection
                // arguments and sort order are left null.
                val loader = CursorLoader(context,
                    targetUri,
                    arrayOf(publicIdentity),
                    null,
                    null,
                    null)

                Log.d("GalneroVerse", "creating a listener for the loader")
                val listener = Loader.OnLoadCompleteListener<Cursor> { _, cursor ->
                    try {
                        if (cursor == null) {
                            val msg =  "cursor loader returned a null cursor for ${targetUri}"
                            Log.e("GalneroVerse", msg)
                            cont.resume(
                                GalneroResult.Failure(
                                    Exception(msg)
                                )
                            )
                            return@OnLoadCompleteListener
                        }
                        // Columns are read by position: 0 is the user id, 1 the token text, 2 the
                        // installation id and the package checked below, and 3 the creation time
                        // as a long. An empty cursor makes moveToFirst return false, which falls
                        // to the failure branch.
                        if (cursor.moveToFirst()) {
                            val idToken = cursor.getString(1)
                            val userId = cursor.getString(0)
                            val creationTime = cursor.getLong(3)
                            val installationId = cursor.getString(2)
                            val tokenPackage = cursor.getString(2)
                            if (idToken.isEmpty()) {
                                Log.e("GalneroVerse", "cursor returned an empty jwt token")
                                cursor.close()
                                cont.resume(GalneroResult.Failure(Exception("user cursor is useless")))
                                return@OnLoadCompleteListener
                            }
                            // A row whose column 2 string differs from the requested package is
                            // rejected; for example, a request for com.a that gets com.b back
                            // resolves to a Failure.
                            if (tokenPackage != packageName) {
                                Log.e("GalneroVerse", "cursor has returned a user from package ${cursor.getString(2)} while the request was for $packageName")
                                cursor.close()
                                cont.resume(GalneroResult.Failure(Exception("user cursor is useless")))
                                return@OnLoadCompleteListener
                            }
                            Log.d("GalneroVerse", "cursor has returned a result")
                            cursor.close()
                            val result = JSONObject(
                                mapOf(
                                    "game" to packageName,
                                    "token" to JSONObject(idToken),
                                    "creationTime" to creationTime,
                                    "installation" to installationId,
                                    "userId" to userId
                                )
                            )
                            cont.resume(GalneroResult.Success(result))
                        }
                        else {
                            Log.e("GalneroVerse", "failed to set cursor to start")
                            cont.resume(GalneroResult.Failure(Exception("user cursor is useless")))
                        }
                    }
                    catch (e: IllegalArgumentException) {
                        Log.e("GalneroVerse", "exception in loading of listener", e)
                        cont.resume(GalneroResult.Failure(Exception("illegal argument exception in loader listener: ${e.message}; probably an old version of ${packageName}")))
                    }
                    catch (ex: Exception) {
                        Log.e("GalneroVerse", "unexpected exception un loader listener", ex)
                        cont.resumeWithException(ex)
                    }
                    finally {
                        // One load is all a query needs: resetting stops the loader and closes its
                        // cursor on every path.
                        loader.reset()
                    }
                }

                Log.d("GalneroVerse", "registering a listener for the loader ${loader.id}")
                loader.registerListener(loader.id, listener)
                Log.d("GalneroVerse", "starting load operation")
                loader.startLoading()
            }
            catch (ex: Exception) {
                Log.e("GalneroVerse", "exception ${ex.javaClass.name} creating loader: ${ex.message}")
                cont.resume(GalneroResult.Failure(ex))
            }
        }
    }

    /** Allows the caller to query another app for the user registered in it **/
    override fun queryUser(
        packageName: String,
        publicIdentity: String,
        keyAlias: String
    ): Task<JSONObject> {
        // Wraps the suspend query as a Task that runs on the dispatcher given to the constructor.
        return AsyncUtils.resultCoroutineToTask({ queryUserAsync(packageName, publicIdentity) }, dispatcher)
    }


    /** Allows the caller to query the list of all games installed on this device
     * where GalneroVerse is present, except the one calling this function
     * */
    fun queryGamesAsync(): JSONObject {
        Log.d("GalneroVerse", "starting queryGamesAsync; onMain: ${GalneroUnityPlayerActivity.isMainThread()}")
        val games = listGalneroInstalledGameActivities()
        // Each matching activity adds one entry, so a package with several matching activities can
        // appear more than once. Only entries equal to this app's own package are dropped.
        val otherGames = games.filterNot() { it == context.packageName }
        val result = JSONArray(otherGames)
        return JSONObject(mapOf("games" to result))
    }

    override fun queryGames(): Task<JSONObject> {
        return AsyncUtils.coroutineToTask({ queryGamesAsync() }, dispatcher)
    }

    /** helper over the package manager to list GalneroVerse installed games **/
    private fun listGalneroInstalledGameActivities(): Array<String> {
        Log.d("GalneroVerse", "starting listGalneroInstalledGameActivities on main: ${GalneroUnityPlayerActivity.isMainThread()}")
        val activityIntentFilter = Intent("com.galnero.kooplyverse.action.info")
        // MATCH_DEFAULT_ONLY limits the results to activities that accept the default category.
        val queryResult = context.packageManager.queryIntentActivities(activityIntentFilter, PackageManager.MATCH_DEFAULT_ONLY)
        return queryResult.map() { it.activityInfo.packageName }.toTypedArray()
    }

    /**
     * Tries the games from index i onward, one at a time, and returns the first successful
     * non-null user; past the last index it returns null. For [a, b, c] where a fails and b
     * succeeds, b's object is returned and c is never queried. An empty array returns null at
     * once.
     */
    private suspend fun findActiveUserInGames(games: Array<String>, imp: GalneroVerseClientImp, publicIdentity: String, i: Int): JSONObject? {
        if (i == games.size) {
            Log.i("GalneroVerse", "no more games to query - no valid active user found")
            return null
        }
        val gamePackageName = games[i]
        // Every query runs on Dispatchers.Main, whatever dispatcher the caller is on.
        val result = withContext(Dispatchers.Main) {
            imp.queryUserAsync(
                gamePackageName,
                publicIdentity
            )
        }
        if (result.isSuccessful && result.result != null) {
            return result.result
        }
        if (result.errorMessage != null) {
            Log.e("GalneroVerse", "failed to query active user in ${gamePackageName}: ${result.errorMessage} - continuing to search")
        }
        // Each failed game adds one level of recursion before the next package is tried.
        return findActiveUserInGames(games, imp, publicIdentity, i+1)
    }

    suspend fun findActiveUser(gamePackageNames: Array<String>, publicIdentity: String): JSONObject? {
        Log.i("GalneroVerse", "querying for an active user in ${gamePackageNames.size} games")
        return findActiveUserInGames(gamePackageNames, this, publicIdentity, 0)
    }
    /** Queries all the Galnero installed games for an active user **/
    suspend fun findActiveUser(publicIdentity: String): GalneroResult<JSONObject> {
        try {
            val onMainThread = GalneroUnityPlayerActivity.isMainThread()
            Log.d("GalneroVerse", "calling queryGames from the crossAppFlow; onMain: ${onMainThread}")
            val result = queryGamesAsync()
            val games = result.getJSONArray("games")
            val gamePackageNames = (0 until games.length()).map() {
                games[it].toString()
            }.toTypedArray()
            // A search that finds no user still yields Success, holding a null result;
            // crossAppFlow checks for that case.
            return GalneroResult.Success(
                findActiveUser(gamePackageNames, publicIdentity)
            )
        }
        catch (ex: Exception) {
            return GalneroResult.Failure(ex)
        }
    }

    /** Queries all the Galnero installed games for an active user
     * .. and then allows the game to do a cross-app flow to register their own user **/
    suspend fun crossAppFlow(publicIdentity: String, apiClient: GalneroUserApiClient): GalneroResult<JSONObject> {
        val remoteUserResult = findActiveUser(publicIdentity)
        // Both a Failure and a Success with no user are returned unchanged, so the API client is
        // only called once a user has been found.
        if (!remoteUserResult.isSuccessful || remoteUserResult.result == null) {
            return remoteUserResult
        }
        try {
            val token = remoteUserResult.result!!.getJSONObject("token")
            val header = token.getString("header")
            val payload = token.getString("payload")
            val signature = token.getString("signature")
            // The signature arrives base64url-encoded without padding. It is decoded to raw bytes
            // and passed through DerEncoding.derToJose for ES256, then joined with the header and
            // payload in dot-separated form.
            val sigRaw = Base64.decode(signature, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
            val sigJose = DerEncoding.derToJose(sigRaw, signingAlgorithm)
            val finalToken = "${header}.${payload}.${sigJose}"
            val apiResult = apiClient.crossAppFlow(finalToken)
            // If the API call fails, its result is returned. If it succeeds, the method returns
            // the remote user found earlier, not the API's result.
            if (!apiResult.isSuccessful) {
                return apiResult
            }
        }
        catch (ex: Exception) {
            return GalneroResult.Failure(ex)
        }
        return remoteUserResult
    }
}
