package com.batch.android.validation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A class representing a promotion token. It is composed of:
 * - An id
 * - A reference
 * - A token
 * - Extra data
 *
 */
public final class PromotionToken implements Serializable
{
    /**
     * Java serial UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Offer id
     */
    private String id;

    /**
     * Reference
     */
    @SuppressWarnings("unused")
    private String reference;

    /**
     * token
     */
    @SuppressWarnings("unused")
    private String token;

    /**
     * Extra data transmitted with the token
     */
    private Map<String, String> extras = new HashMap<String, String>();

    /**
     * Creates a new {@link PromotionToken} object.
     * @param id Token's id
     * @param reference Token's reference
     * @param token Token's token
     * @param extras Extra data, may be null
     * @throws NullPointerException If id, reference or token is null
     */
    protected PromotionToken( String id, String reference, String token, Map<String, String> extras )
    {
        // id, reference and token are all required. extras alone may be null.
        if ( id == null )
        {
            throw new NullPointerException( "id==null" );
        }

        if ( reference == null )
        {
            throw new NullPointerException( "reference==null" );
        }

        if ( token == null )
        {
            throw new NullPointerException( "token==null" );
        }

        this.id = id;
        // This constructor is protected and the class is final, so only code in this package can
        // create tokens.
        this.reference = reference;
        this.token = token;
        if ( extras != null )
        {
            // Copied into the token's own map. Null extras leave it empty, never null.
            this.extras.putAll( extras );
        }
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * Get the Token's reference
     * @return String The reference of the token
     */
    public String getReference()
    {
        return reference;
    }

    /**
     * Get the Token's token
     * @return The token, never null
     */
    public String getToken()
    {
        return token;
    }

    /**
     * Get extras data sent with the token
     * @return the extras map
     */
    public Map<String, String> getExtras()
    {
        // Returns the internal map, so changes made through it alter the token.
        return extras;
    }

    @Override
    public boolean equals( Object object )
    {
        if ( object == null )
        {
            return false;
        }

        if ( object instanceof PromotionToken )
        {
            PromotionToken otherToken = (PromotionToken) object;

            // Equality uses only reference and token. id and extras are ignored.
            return otherToken.reference.equals( this.reference ) && otherToken.token.equals( this.token );
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Built from the same fields as equals, so equal tokens hash alike.
        return 31 * reference.hashCode() + token.hashCode();
    }

}
