package provider

import android.net.Uri

/**
 * The known document providers, by content-URI authority.
 */
object ProviderRegistry {
    private val providers = listOf(
        ProviderInfo("com.android.providers.downloads.documents", "downloads"),
        ProviderInfo("com.android.externalstorage.documents", "storage"),
        ProviderInfo("com.android.providers.media.documents", "media"),
        ProviderInfo("com.google.android.apps.docs.storage", "drive"),
    )

    /** The provider serving the content URI, or null when it is not a known one. */
    @JvmStatic
    fun findForUri(uri: String): ProviderInfo? {
        val authority = Uri.parse(uri).authority ?: return null
        return providers.firstOrNull { authority == it.authority || authority.startsWith(it.authority + ".") }
    }
}
