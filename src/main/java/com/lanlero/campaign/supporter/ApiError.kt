/*
 * Signals a failed or unreadable server response as an IOException.
 */
package com.lanlero.campaign.supporter

import java.io.IOException

class ApiError(message: String) : IOException(message)
