package com.batch.android.validation;

import android.content.Context;

import com.batch.android.Offer;
import com.batch.android.webservice.WebserviceEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response to a validation WS
 */
public final class ValidationResponse
    extends ApiResponse
{
    /**
     * List of offers
     */
    private List<Offer> offers = new ArrayList<Offer>();

    /**
     * List of tokens with an offer
     */
    private List<String> offerTokens = new ArrayList<String>();

    /**
     * List of tokens WITHOUT offer
     */
    private List<String> tokensWithoutOffer = new ArrayList<String>();

    /**
     * Constructor with some JSON
     * @param json
     * @throws JSONException
     */
    public ValidationResponse(Context context, JSONObject json) throws JSONException
    {
        // The base constructor gets the whole JSON first; tokens are parsed only after it returns.
        super(context, WebserviceEndpoint.VALIDATION, json);

        parseTokens(json);
    }

    /**
     * Parse tokens
     * @param json
     */
    private void parseTokens(JSONObject json) throws JSONException
    {
        // A missing or null "toks" rejects the whole response. An empty array is accepted and
        // leaves all three lists empty.
        if (json.has("toks") && !json.isNull("toks"))
        {
            JSONArray toks = json.getJSONArray("toks");

            for (int i = 0; i < toks.length(); i++)
            {
                JSONObject obj = toks.getJSONObject(i);

                // Check if a token is here
                if (!obj.has("tok") || obj.isNull("tok"))
                {
                    // One entry without "tok" fails the whole parse, so the constructor throws and
                    // no partly filled response is returned.
                    throw new JSONException("Missing tok in validation response");
                }

                String tok = obj.getString("tok");

                // Look for an offer in this object
                if (!obj.has("offer") || obj.isNull("offer"))
                {
                    tokensWithoutOffer.add(tok);
                }
                else
                {
                    // we save the token here to keep indexes
                    offerTokens.add(tok);
                    // Each offer is added straight after its token, so the same index in
                    // getTokensWithOffer and getOffers pairs a token with its offer.
                    offers.add(offerFromJson(obj.getJSONObject("offer")));
                }
            }
        }
        else
        {
            throw new JSONException("No tokens provided for a validation query");
        }
    }

    /**
     * Get the offers
     */
    public List<Offer> getOffers()
    {
        // This is the internal list, not a copy, so changes made by callers show up in this
        // response.
        return offers;
    }

    public List<String> getTokensWithoutOffer()
    {
        return tokensWithoutOffer;
    }

    public List<String> getTokensWithOffer()
    {
        return offerTokens;
    }
}
