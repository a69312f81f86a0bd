/*
 * Finds the address to use for a conference host by looking up its "_pexapp._tcp." SRV record with
 * the minidns DNSSEC resolver on a background thread. On success the SRV target, minus any
 * trailing dot, replaces the conference host and the callback gets Ok. An empty result marks every
 * failure path and yields Unknown. "localhost" skips the lookup and counts as success.
 */
package com.selbenex.pexkit;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Set;

import org.minidns.hla.DnssecResolverApi;
import org.minidns.hla.ResolverResult;
import org.minidns.record.SRV;

class SrvTask extends AsyncTask<Void, Void, String>
{
    private IStatusResponse closure;
    private ISrvResponder conference;
    ResolverResult<SRV> resolverResult;
    String result = "";

    SrvTask(ISrvResponder conference, IStatusResponse closure)
    {
        this.conference = conference;
        this.closure = closure;
    }

    private boolean shouldSrvResolve(String host)
    {
        // The check ignores case, and only "localhost" is exempt, so IP addresses still go through
        // the SRV lookup.
        return !host.equalsIgnoreCase("localhost");
    }


    private String trimHostIfNecessary(String host)
    {
        // Strips one trailing root dot, so "node.example.com." becomes "node.example.com". An
        // empty host is returned unchanged.
        if (host.length() > 0 && host.charAt(host.length()-1) == '.')
        {
            return host.substring(0, host.length() - 1);
        }
        else
        {
            return host;
        }
    }

    @Override
    protected String doInBackground(Void... params)
    {
        if (!shouldSrvResolve(conference.getHost()))
        {
            // The host is returned unchanged, so onPostExecute writes the same host back and
            // reports Ok.
            return conference.getHost();
        }
        try
        {
            resolverResult = DnssecResolverApi.INSTANCE.resolve("_pexapp._tcp." + conference.getHost(), SRV.class);
            if (!resolverResult.wasSuccessful())
            {
                PLog.d("MINIDNS", "Lookup failed with response " + resolverResult.getResponseCode());
                result = "";
            }
            else
            {
                Set<SRV> answers = resolverResult.getAnswers();
                if (answers!=null && answers.size() >0)
                {
                    PLog.d("MINIDNS", "Got " + answers.size() + "results back");
                    // The last record in the answer set is the one used
                    for (SRV srv : answers)
                    {
                        PLog.d("MINIDNS", "Found record " + srv.target.toString());
                        // Each pass overwrites result, which is how the last record wins.
                        result = trimHostIfNecessary(srv.target.toString());
                    }
                }
                else
                {
                    PLog.d("MINIDNS", "No results");
                    result = "";
                }
            }
        }
        catch (IOException e)
        {
            PLog.e("MINIDNS", "Failed to resolve: " + e);
            result = "";
        }
        PLog.d("MINIDNS", "Returning " + result);
        return result;
    }

    @Override
    protected void onPostExecute(String host)
    {
        // This runs on the UI thread. The host is stored before the callback fires, so the
        // callback already sees the resolved value.
        if (!host.equals(""))
        {
            conference.setHost(host);
            closure.response(ServiceResponse.Ok);
        }
        else
        {
            closure.response(ServiceResponse.Unknown);
        }
    }
}
