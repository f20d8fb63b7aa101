/*
 * Starts an ad SDK; InitResourcesUtils loads its implementation by class name.
 */
package ads

interface AdInitializer {
    fun initialize()
}
