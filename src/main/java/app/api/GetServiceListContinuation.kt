/*
 * Builds the POST to /service_list from the common request fields plus an optional
 * subscription_type, sends the given token as the authorization header, and waits for the reply as
 * parsed by IapResponseParser. SlimeGameApi.callTokenRequiredApi supplies the token and retries on
 * a 401.
 */
package app.api

/** The service-list request, authorised with the token it is given. */
class GetServiceListContinuation(private val subscriptionType: String?) {
    suspend fun invoke(authorization: String): AsmarResponse<ServiceCommon> {
        val params = SlimeGameApi.buildOriginEncryptedParams()
        // A null subscriptionType leaves the key out rather than sending null.
        subscriptionType?.let { params["subscription_type"] = it }
        val request = SlimeGameApi.buildEncryptedRequest(SlimeGameApi.buildRequestParams("POST", "/service_list", params))
            .header("authorization", authorization)
            .build()
        return SlimeGameApi.httpClient.enqueueRequest(request, IapResponseParser)
    }
}
