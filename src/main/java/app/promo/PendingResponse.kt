/*
 * Holds a single file upload response, which may be null.
 */
package app.promo

import com.miderex.mangovpn.slider.model.FeedbackFileResponse

class PendingResponse(val response: FeedbackFileResponse?)
