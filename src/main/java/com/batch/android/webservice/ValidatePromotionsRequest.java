/*
 * Builds the request that asks the promotion-validation endpoint to check a set of promotion
 * tokens. The constructor copies a non-empty token list. toJson then adds each token's offer id
 * and token string to the parent's payload.
 */
package com.batch.android.webservice;

import android.content.Context;

import com.batch.android.validation.PromotionToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Creates a request sending a list of promotion tokens to validate
 */
public final class ValidatePromotionsRequest extends ApiRequest
{
    private List<PromotionToken> promotions = new ArrayList<>();
    
    public ValidatePromotionsRequest(Context c, List<PromotionToken> promotions)
    {
        super(c, WebserviceEndpoint.VALIDATE_PROMOTIONS);
        
        // An empty list is rejected as well as null, both with NullPointerException, so the
        // payload always carries at least one entry.
        if (promotions == null || promotions.isEmpty())
        {
            throw new NullPointerException("promotions==null or is empty");
        }
        // The tokens are copied, so later changes to the caller's list do not change the payload.
        this.promotions.addAll(promotions);
    }
    
    /**
     *  Add the tokens to be validated to the JSON payload
     */
    @Override
    public JSONObject toJson()
    {
        try
        {
            JSONObject json = super.toJson();
            
            JSONArray array = new JSONArray();
            for (PromotionToken token : promotions)
            {
                JSONObject jsonToken = new JSONObject();
                // Only the id and the token are sent; reference and extras are left out.
                jsonToken.put("offId", token.getId());
                jsonToken.put("tok", token.getToken());
                
                array.put(jsonToken);
            }
            json.put("valid", array);
            
            return json;
        }
        catch (JSONException e)
        {
            // The RuntimeException type argument lets the checked JSONException escape undeclared;
            // the throw keyword only satisfies the compiler, as rethrow never returns.
            throw ValidatePromotionsRequest.<RuntimeException>rethrow(e);
        }
    }
    
    /**
     *  Rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged.
        throw (T) thrown;
    }
}
