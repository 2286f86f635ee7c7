package com.batch.android.cache;

import com.batch.android.config.Logger;
import com.batch.android.module.Module;
import com.batch.android.module.ModuleType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters are held as JSON text, so the object stays serializable. ready starts false and
 * resource stays null until the setters are called.
 */
public final class ViewableImpression extends Module implements Serializable
{
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * ViewableID
     */
    private String viewableId;

    /**
     * Are we allowed to display this impression
     */
    private boolean ready;

    /**
     * Click url
     */
    private String clickUrl;

    /**
     * Associated resource
     */
    private ResourceInfo resource;

    /**
     * Layout id
     */
    private String layoutId;

    /**
     * Viewable parameters
     */
    private String parameters;

    /**
     * Campaign id
     */
    private long campaignId;

    /**
     * Create a ViewableImpression instance
     *
     * @param id Moment ID
     * @param viewableID Viewable ID
     * @param campaignId Campaign ID
     * @param layoutId Viewable layout ID
     * @param clickURL Viewable click URL
     * @param parameters Viewable parameters
     * @throws NullPointerException If any argument is null
     */

    public ViewableImpression( String id, String viewableID, long campaignId, String layoutId, String clickURL, JSONObject parameters )
            throws NullPointerException {
        super( id, ModuleType.VIEWABLE );

        if( viewableID == null )
            throw new NullPointerException( "viewableID==null" );
        if( layoutId == null )
            throw new NullPointerException( "layoutId==null" );
        if( parameters == null )
            throw new NullPointerException( "parameters==null" );
        if( clickURL == null )
            throw new NullPointerException( "clickURL==null" );

        this.viewableId = viewableID;
        this.campaignId = campaignId;
        this.layoutId = layoutId;
        this.clickUrl = clickURL;
        // Stores a text snapshot. Later changes to the passed JSONObject do not show up here.
        this.parameters = parameters.toString();
    }

    public long getCampaignId() {
        return campaignId;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public JSONObject getParameters() {
        // Parses a new object on every call, so changes to the result are not kept. Text that
        // fails to parse gives an empty object instead of an exception.
        try {
            return new JSONObject( parameters );
        } catch( JSONException e ) {
            Logger.error( "Error while serialazing parameters", e );
            return new JSONObject();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public ResourceInfo getResource() {
        return resource;
    }

    public String getViewableId() {
        return viewableId;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setReady( boolean ready ) {
        Logger.debug( "Ad ready : " + describe() );
        this.ready = ready;
    }

    public void setResource( ResourceInfo ri ) {
        resource = ri;
    }

    @Override
    public String getMomentId() {
        // The moment id is the id given to the constructor. saveUiDisplayInfo uses this as its
        // row key.
        return getId();
    }
}
