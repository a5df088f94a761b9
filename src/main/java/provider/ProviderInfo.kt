package provider

/**
 * A content provider that landscape files come from: its authority and a short name.
 */
class ProviderInfo(val authority: String, private val name: String) {
    fun getName(): String = name
}
