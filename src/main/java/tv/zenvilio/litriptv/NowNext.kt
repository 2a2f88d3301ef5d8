/*
 * Pairs the current and following programme, and either may be null.
 */
package tv.zenvilio.litriptv

data class NowNext(
  val now: XmlTvProgramme?,
  val next: XmlTvProgramme?
)
