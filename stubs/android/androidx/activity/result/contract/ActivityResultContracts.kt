// Stand-in for androidx.activity.result.contract: the one contract the app uses, asking for a
// runtime permission through the activity's requestPermissions.
package androidx.activity.result.contract

/**
 * Unlike AndroidX, this has no createIntent or parseResult.
 */
abstract class ActivityResultContract<I, O>

object ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>()
}
