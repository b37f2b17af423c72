/*
 * Yields a null key for any item; being private, it is reachable only within this file.
 */
package network.nox.app

private object DirectoryNullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
