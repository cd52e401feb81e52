/*
 * Map helpers for Java callers, handing on to kotlin-stdlib: toMap builds an ordered map from
 * MimeEntry pairs, a later key replacing an earlier one.
 */
package unnamed

fun toMap(entries: Array<MimeEntry>): Map<String, String> = entries.associate { it.first to it.second }
