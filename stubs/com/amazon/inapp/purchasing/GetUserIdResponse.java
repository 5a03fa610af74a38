// Stand-in for Amazon's In-App Purchasing SDK (version 1 API): a user id answer, which the Appstore stand-in never sends.
package com.amazon.inapp.purchasing;

/**
 * Empty here, while the SDK's class carries the user id.
 */
public class GetUserIdResponse {
}
