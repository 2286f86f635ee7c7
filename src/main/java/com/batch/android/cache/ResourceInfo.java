/*
 * Serializable holder for a resource's id, URL and MD5, all set once in the constructor, which
 * rejects nulls.
 */
package com.batch.android.cache;

import java.io.Serializable;

public class ResourceInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String url;
    private String md5;
    
    public ResourceInfo( String id, String url, String md5 )
    {
        super();
        // These null checks let equals and hashCode dereference id and md5 without guards.
        if( id == null )
            throw new NullPointerException( "id==null" );
        if( url == null )
            throw new NullPointerException( "url==null" );
        if( md5 == null )
            throw new NullPointerException( "md5==null" );

        this.id = id;
        this.url = url;
        this.md5 = md5;
    }
    
    public String getId()
    {
        return id;
    }
    
    public String getUrl()
    {
        return url;
    }
    public String getMd5()
    {
        return md5;
    }
    
    @Override
    
    public boolean equals( Object o )
    {
        if( (o == null) || !(o instanceof ResourceInfo) )
            return false;
        else {
            ResourceInfo resInfo = (ResourceInfo) o;

            // The URL is ignored here, so two infos with the same id and MD5 but different URLs
            // are equal.
            return resInfo.id.equals( this.id ) 
                    && resInfo.md5.equals( this.md5 );
        }
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal infos always hash alike.
        return id.hashCode() * 31 + md5.hashCode();
    }
}
