package com.selbenex.pexkit;

/**
 * Closure type for ServiceResponse with data.
 */
public class IStatusDataResponse {
    /** Respond to a network call.
     *
     * @param status
     *      Service response.
     * @param data
     *      Response data.
     */
    public void response(ServiceResponse status, byte[] data) {}
}
