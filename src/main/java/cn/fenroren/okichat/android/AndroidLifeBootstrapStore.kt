/*
 * Persists one bootstrap cache entry per profile id for the repository.
 */
package cn.fenroren.okichat.android

interface AndroidLifeBootstrapStore {
    fun load(profileId: String): AndroidLifeBootstrapCacheEntry?
    fun save(profileId: String, entry: AndroidLifeBootstrapCacheEntry)
}
