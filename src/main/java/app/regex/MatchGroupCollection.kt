package app.regex

import kotlin.text.MatchGroup
import kotlin.text.MatchGroupCollection
import kotlin.text.MatchNamedGroupCollection

/**
 * Returns a match group by name or null if no such group is parsed during regex matching
 *
 * @throws UnsupportedOperationException if this collection does not support retrieving groups by name
 */
@SinceKotlin("1.2")
fun MatchGroupCollection.getNamedGroup(name: String): MatchGroup? =
  if (this is MatchNamedGroupCollection)
    get(name) else throw UnsupportedOperationException("Retrieving groups by name is not supported on this platform.")
