package com.selbenex.pexkit;

/**
 * Closure type for ServiceResponse.
 */
public class IStatusResponse {
    /** Respond to a network call.
     *
     * @param status
     *      Service response.
     */
    public void response(ServiceResponse status) {}
}
