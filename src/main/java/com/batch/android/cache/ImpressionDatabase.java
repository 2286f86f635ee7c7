package com.batch.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.batch.android.config.AppConfig;
import com.batch.android.config.Logger;
import com.batch.android.event.Event;
import com.batch.android.event.EventType;
import com.batch.android.module.DisplayInfo;
import com.batch.android.module.Module;
import com.batch.android.module.ModuleType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 *  Database holding impressions' data.
 */
public final class ImpressionDatabase
{

    /**
     * Application context
     */
    private Context context;

    /**
     * Helper opening the database.
     */
    private ImpressionDatabaseHelper dbHelper;

    /**
     * Writable database, null once closed.
     */
    private SQLiteDatabase database;


    /**
     * Create an ImpressionDatabase for the given context
     * @throws NullPointerException If context is null
     * @param context Application Context
     */
    public ImpressionDatabase( Context context ) {
        super();

        if( context == null )
            throw new NullPointerException( "context==null" );

        // Only the application context is kept, so the database does not hold a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.dbHelper = new ImpressionDatabaseHelper( this.context );
        // The database is opened once, here. Every method uses this handle until close().
        this.database = dbHelper.getWritableDatabase();
    }

    /**
     * Update impressions' state.
     *
     * @param idsToUpdate Corresponding IDs to query.
     * @param newState New states of the impressions corresponding to the given IDs.
     *
     * @return -1 on error, else the number of updated rows.
     */
    private int updateStates( String[] idsToUpdate, EventType newState )
    {
        try {
            // Builds one placeholder per id, so the ids are bound as arguments. Three ids give "id
            // IN (?,?,?)". Any exception, including a null array, yields -1.
            StringBuilder inQueryBuilder = new StringBuilder();
            inQueryBuilder.append( "id" );
            inQueryBuilder.append( " IN (" );
            for( int i = 0; i < idsToUpdate.length; ++i ) {
                if( i > 0 ) {
                    inQueryBuilder.append( ',' );
                }
                inQueryBuilder.append( '?' );
            }
            inQueryBuilder.append( ")" );

            ContentValues values = new ContentValues();
            values.put( "state", newState.getValue() );

            return database.update( "impression", values, inQueryBuilder.toString(), idsToUpdate );
        } catch( Exception e ) {
            Logger.error( "Error while updating impressions to new state", e );
        }

        return -1;
    }

    /**
     * Extract ContentValues from DisplayInfos.
     *
     * @param displayInfo DisplayInfos.
     * @param idArgument Associated identifier arguement.
     *
     * @return Values to insert in the database.
     */
    private ContentValues toContentValues( DisplayInfo displayInfo, String idArgument )
    {
        ContentValues cv = new ContentValues();

        cv.put( "_moment_id", idArgument );
        cv.put( "global_count", displayInfo.getGlobalCount() );
        cv.put( "daily_count", displayInfo.getDailyCount() );
        // Dates are stored as epoch milliseconds. A null date throws here, and the save methods
        // turn that into false.
        cv.put( "first_display_date", displayInfo.getFirstDisplayDate().getTime() );
        cv.put( "last_display_date", displayInfo.getLastDisplayDate().getTime() );

        return cv;
    }

    /**
     * Extract DisplayInfos from a cursor.
     *
     * @param currentCursor Current database cursor.
     *
     * @return Object created from database information.
     */
    private DisplayInfo readDisplayInfo( Cursor currentCursor )
    {
        String id = currentCursor.getString( currentCursor.getColumnIndex( "_moment_id" ) );
        int gc = currentCursor.getInt( currentCursor.getColumnIndex( "global_count" ) );
        int dc = currentCursor.getInt( currentCursor.getColumnIndex( "daily_count" ) );

        long fdTimestamp = currentCursor.getLong( currentCursor.getColumnIndex( "first_display_date" ) );
        Date fDate = new Date( fdTimestamp );

        long ldTimestamp = currentCursor.getLong( currentCursor.getColumnIndex( "last_display_date" ) );
        Date ldDate = new Date( ldTimestamp );

        return new DisplayInfo( id, gc, dc, fDate, ldDate );
    }

    /**
     * Extract Impression from a cursor.
     *
     * @param currentCursor Current database cursor.
     *
     * @return Object created from database information.
     */
    private Event readImpression( Cursor currentCursor )
    {

        // Each optional column is read in its own try, so a missing or null value keeps its
        // default (0 or null) and the row is still read.
        long serverTs = 0;
        try {
            serverTs = currentCursor.getLong( currentCursor.getColumnIndex( "serverts" ) );
        } catch( Exception e ) {}

        Date serverDate = null;
        try {
            if( !currentCursor.isNull( currentCursor.getColumnIndex( "sdate" ) ) ) {
                serverDate = new Date( currentCursor.getLong( currentCursor.getColumnIndex( "sdate" ) ) );
            }
        } catch( Exception e ) {}

        String sessionId = null;
        try {
            if( !currentCursor.isNull( currentCursor.getColumnIndex( "session_id" ) ) ) {
                sessionId = currentCursor.getString( currentCursor.getColumnIndex( "session_id" ) );
            }
        } catch( Exception e ) {}

        String uid = currentCursor.getString( currentCursor.getColumnIndex( "id" ) );
        String name = currentCursor.getString( currentCursor.getColumnIndex( "name" ) );

        long timestamp = currentCursor.getLong( currentCursor.getColumnIndex( "date" ) );
        Date date = new Date( timestamp );

        // An unknown zone id gives GMT, as TimeZone.getTimeZone does.
        TimeZone tz = TimeZone.getTimeZone( currentCursor.getString( currentCursor.getColumnIndex( "timezone" ) ) );

        String params = currentCursor.getString( currentCursor.getColumnIndex( "parameters" ) );

        EventType state = EventType.fromValue( currentCursor.getInt( currentCursor.getColumnIndex( "state" ) ) );

        return new Event( uid, name, date, tz, params, state, serverTs, serverDate, sessionId );
    }

    /**
     * Insert an impression into the database
     *
     * @param event Impression to insert.
     *
     * @return True in case of success, false otherwise.
     */
    private boolean insertImpression( Event event )
    {
        boolean result = true;

        // A closed database and a null event throw to the caller. Only failures while inserting
        // turn into false.
        if( database == null )
            throw new IllegalStateException( "Attempted to insert an impression to a closed database" );

        if( event == null )
            throw new NullPointerException( "event==null" );

        try {
            ContentValues values = new ContentValues();

            // Insert the impression in the database
            values.put( "id", event.getId() );
            values.put( "name", event.getName() );
            values.put( "date", event.getTimestamp().getTime() );
            values.put( "timezone", event.getTimeZone().getID() );

            if( event.getData() != null ) {
                values.put( "parameters", event.getData() );
            } else {
                values.putNull( "parameters" );
            }

            values.put( "state", event.getType().getValue() );

            // The server timestamp is the event's own value when non-zero. Otherwise it is the
            // stored "ws.server.timestamp" parameter, otherwise 0. An unparsable parameter makes
            // the insert return false.
            if( event.getServerTimestamp() != 0 ) {
                values.put( "serverts", event.getServerTimestamp() );
            } else {
                String serverTsStr = AppConfig.getInstance( context ).get( "ws.server.timestamp" );

                if( serverTsStr != null ) {
                    values.put( "serverts", Long.parseLong( serverTsStr ) );
                } else {
                    values.put( "serverts", event.getServerTimestamp() );
                }
            }

            // sdate and session_id are left out when absent, so the column default applies.
            if( event.getServerDate() != null ) {
                values.put( "sdate", event.getServerDate().getTime() );
            }

            if( event.getSessionId() != null ) {
                values.put( "session_id", event.getSessionId() );
            }

            // The OrThrow variant makes a failed insert reach the catch and return false.
            database.insertOrThrow( "impression", null, values );

            Logger.debug( "Successfully inserted impression " + event.getName() + "(" + event.getId() + ") into DB" );
        } catch( Exception e ) {
            Logger.error( "Error while writing impression to SQLite.", e );

            result = false;
        }

        return result;
    }

    /**
     * Extract the current display infos for the given category.
     *
     * @param type Module type.
     *
     * @return DisplayInfos for the given category.
     */
    public DisplayInfo getDisplayInfo( ModuleType type )
    {
        // Keyed by type.toString(). This returns null when no row exists. Query exceptions are not
        // caught, but the cursor is always closed.
        Cursor cursor = null;
        DisplayInfo result = null;

        try {

            cursor = database.query( "moment_display", null, "_moment_id = ?", new String[] { type.toString() }, null, null, null, null );

            if( cursor.moveToNext() ) {
                result = readDisplayInfo( cursor );
            }
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Extract UI display infos for a given module.
     *
     * @param momentId Current moment id.
     *
     * @return DisplayInfos for the given category.
     */
    public DisplayInfo getUiDisplayInfo( String momentId )
    {
        Cursor cursor = null;
        DisplayInfo result = null;

        try {
            // String.valueOf turns a null momentId into the text "null".
            cursor = database.query( "moment_ui_display", null, "_moment_id = ?", new String[] { String.valueOf( momentId ) }, null, null, null, null );

            if( cursor.moveToNext() ) {
                result = readDisplayInfo( cursor );
            }
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Extract and mark impressions as sending. They're not flush from database until the relative clean method is called.
     *
     * @param limit Maximum number of impressions to extract.
     * @see ImpressionDatabase#deleteImpressions(String[])
     *
     * @return Corresponding impressions to the given query.
     */
    public List<Event> getImpressionsToSend( int limit )
    {
        // Only NEW and OLD rows are picked, highest _moment_id first, up to limit. The picked rows
        // are then set to SENDING.
        List<Event> result = new ArrayList<Event>( limit );

        Cursor cursor = null;

        try {
            List<String> impressionIds = new ArrayList<String>( limit );

            String limitStr = Integer.toString( limit );

            cursor = database.query( "impression", null, "state IN (" + EventType.NEW.getValue() + "," + EventType.OLD.getValue()
                    + ")", null, null, null, "_moment_id desc", limitStr );

            while( cursor.moveToNext() ) {
                Event event = readImpression( cursor );
                result.add( event );
                impressionIds.add( event.getId() );
            }

            Logger.debug( "Retreived " + result.size() + " impressions from DB" );

            // We update all the selected impressions to sending
            if( updateStates( impressionIds.toArray( new String[impressionIds.size()] ), EventType.SENDING ) != result.size() ) {
                throw new IllegalStateException( "Updated rows are not equals to selected ones" );
            }

        } catch( Exception e ) {
            Logger.error( "Error while extracting impressions to send", e );
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Clear the database
     */
    protected void clearAll()
    {
        // Removes every row from the three tables. The tables themselves stay.
        database.delete( "impression", null, null );
        database.delete( "moment_ui_display", null, null );
        database.delete( "moment_display", null, null );
    }

    /**
     * Add an impression to the DB.
     *
     * @param event Impression to add.
     *
     * @return True if all inserts are OK.
     */
    public boolean addImpression( Event event )
    {
        Logger.debug( "Add impression : " + event.getName() + "(" + event.getId() + ")" );

        return insertImpression( event );
    }

    /**
     * Save DisplayInfos in database.
     *
     * @param module Module.
     * @param dis DisplayInfos to save.
     *
     * @return True if this operation succeeded, false otherwise.
     */
    public boolean saveUiDisplayInfo( Module module, DisplayInfo dis )
    {
        boolean result = true;

        try {
            ContentValues values = toContentValues( dis, module.getMomentId() );

            // Tries an update first and inserts only when no row matched. This keeps one row per
            // moment id.
            int updatedCount = database.update( "moment_ui_display", values, "_moment_id = ?", new String[] { String.valueOf( module.getMomentId() ) } );

            if( updatedCount <= 0 ) {
                database.insertOrThrow( "moment_ui_display", null, values );
            }

            Logger.debug( "Successfully inserted/updated UI displayInfos for module [" + module.getMomentId() + "] into DB" );
        } catch( Exception e ) {
            Logger.error( "Error while writing ui display infos to SQLite.", e );

            result = false;
        }

        return result;
    }

    /**
     * Save DisplayInfos in database.
     *
     * @param type Category.
     * @param dis DisplayInfos to save.
     *
     * @return True if this operation succeeded, false otherwise.
     */
    public boolean saveDisplayInfo( ModuleType type, DisplayInfo dis )
    {
        boolean result = true;

        try {
            ContentValues values = toContentValues( dis, type.toString() );

            // Same update-then-insert as for UI infos, keyed by the module type text.
            int updatedCount = database.update( "moment_display", values, "_moment_id = ?", new String[] { type.toString() } );

            if( updatedCount <= 0 ) {
                database.insertOrThrow( "moment_display", null, values );
            }

            Logger.debug( "Successfully inserted/updated UI displayInfos for module type ["
                    + dis.toString() + "] into DB" );
        } catch( Exception e ) {

            Logger.error( "Error while writing display infos to SQLite.", e );

            result = false;
        }

        return result;
    }

    /**
     * Mark the corresponding IDs as sending.
     *
     * @param idsToMark IDs to mark as sending.
     *
     * @return True if the corresponding states were correctly updated to {@link EventType#NEW}, false otherwise.
     */
    public boolean markSending( String[] idsToMark )
    {
        // Sets the rows to EventType.NEW. Returns true only when every id matched exactly one row;
        // an error (-1) gives false.
        int markedCount = updateStates( idsToMark, EventType.NEW );

        return markedCount == idsToMark.length;
    }

    /**
     * Extract all the impressions.
     *
     * @return All the impressions in the database.
     */
    protected List<Event> getAllImpressions()
    {
        List<Event> result = new ArrayList<Event>();

        Cursor cursor = null;

        try {
            cursor = database.query( "impression", null, null, null, null, null, null, null );

            while( cursor.moveToNext() ) {
                result.add( readImpression( cursor ) );
            }
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Mark the corresponding IDs as sent.
     *
     * @param idsToMark IDs to mark as sent
     *
     * @return True if this operation succeeds or false
     */
    public boolean markSent( String[] idsToMark )
    {
        // Sets the rows to EventType.OLD. Returns true only when every id matched one row.
        int markedCount = updateStates( idsToMark, EventType.OLD );

        return markedCount == idsToMark.length;
    }

    /**
     * Delete the corresponding impressions from the database.
     *
     * @param idsToDelete IDs to remove from database.
     *
     * @return The number of deleted rows or -1 on error.
     */
    public int deleteImpressions( String[] idsToDelete )
    {
        int result = -1;

        try {
            // A null or empty id list runs no query and returns -1, the same value as an error.
            if( ( idsToDelete == null ) || ( idsToDelete.length == 0 ) ) {
                return result;
            }

            StringBuilder inQueryBuilder = new StringBuilder();
            inQueryBuilder.append( "id" );
            inQueryBuilder.append( " IN (" );
            for( int i = 0; i < idsToDelete.length; ++i ) {
                if( i > 0 ) {
                    inQueryBuilder.append( ',' );
                }
                inQueryBuilder.append( '?' );
            }
            inQueryBuilder.append( ")" );

            result = database.delete( "impression", inQueryBuilder.toString(), idsToDelete );
        } catch( Exception e ) {
            Logger.error( "Error while deleting impressions", e );
        }

        return result;
    }

    /**
     * Close the database.
     */
    public void close()
    {
        // A second call does nothing. insertImpression throws IllegalStateException once the
        // handle is null.
        if( database != null ) {
            database.close();

            database = null;
        }
    }

    /**
     * Reset all the impressions currently marked as sending or {@link EventType#NEW}.
     *
     * @return True if this operation succeed, false otherwise
     */
    public boolean resetSendingImpressions()
    {
        boolean result = true;

        try {
            ContentValues values = new ContentValues();

            values.put( "state", EventType.OLD.getValue() );

            // SENDING and NEW rows become OLD, so getImpressionsToSend picks them up again.
            // Returns true even when no row changed.
            database.update( "impression", values, "state IN (" + EventType.SENDING.getValue() + "," + EventType.NEW.getValue() + ")", null );
        } catch( Exception e ) {
            Logger.error( "Error while reseting sending for impressions in DB", e );

            result = false;
        }

        return result;
    }
}
