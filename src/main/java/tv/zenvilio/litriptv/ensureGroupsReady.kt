/*
 * Calls groupsRepo.ensureReady and returns its Boolean result unchanged.
 */
package tv.zenvilio.litriptv

internal suspend fun IptvActivity.ensureGroupsReady(): Boolean = groupsRepo.ensureReady()
