/*
 * Manages a singleton push module that checks the app's push setup, keeps a device token, and
 * persists push preferences in the shared app configuration. The flow starts with the setters,
 * which record a sender id, notification types, an icon and a badge count in fields. Then start()
 * runs. It first writes any pending notification types, then validates Play Services, the manifest
 * declarations and the permissions. It then reads the saved token and schedules a token fetch when
 * none is usable or the sender id changed. Persistence and lookups go through
 * OfferDispatcher.withState callbacks, and most of them act only when the state is not NOT_READY.
 */
package com.batch.android.ads;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.batch.android.BatchPushReceiver;
import com.batch.android.BatchPushService;
import com.batch.android.PushNotificationType;
import com.batch.android.config.TaskScheduler;
import com.batch.android.config.Utils;
import com.batch.android.config.PushTokenProvider;
import com.batch.android.config.Logger;
import com.batch.android.config.AppConfig;
import com.batch.android.config.TaskRunnable;
import com.batch.android.dispatch.DispatchState;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.dispatch.StateCallback;
import com.batch.android.ResourceManager;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushModule extends AbstractModule
{
    /**
     * Eagerly created shared instance, so every getInstance() caller sees the same fields.
     */
    private static PushModule instance = new PushModule();

    /**
     * Set by setSenderId and cleared at the end of each start(), so a sender id change forces
     * exactly one token request, on the next start.
     */
    private boolean senderIdUpdated = false;

    private int badgeCount = 0;

    private Bitmap notificationIcon;

    /**
     * Notification types waiting to be saved, kept only when setNotificationTypes could not store
     * them at once; start() writes them and then sets this back to null.
     */
    EnumSet<PushNotificationType> notificationTypes;

    /**
     * A null value disables token handling in start() and makes getStatus() report 0.
     */
    String senderId;

    public static PushModule getInstance()
    {
        return instance;
    }

    // True if sender id is set
    private boolean hasSenderId()
    {
        return senderId != null;
    }

    // Check that permissions & services are declared
    private boolean checkConfiguration()
    {
        // The else-if chain stops at the first failing check, so only one problem is logged per
        // call; fixing it may reveal the next one on a later start.
        boolean isConfigurationCorrect = true;

        if (!PushTokenProvider.isPlayServicesAvailable(OfferDispatcher.getInstance().getContext()))
        {
            isConfigurationCorrect = false;
            Logger.error(false, "Batch.Push : Unable to use GCM because Google Play Services are not available or not up-to-date, more info: https://batch.com/");
        }
        else if (!isPushServiceDeclared())
        {
            isConfigurationCorrect = false;
            Logger.error(false, "Batch.Push : BatchPushService is not declared in Manifest, please read the documentation for more info: https://batch.com/");
        }
        else if (!isPushReceiverDeclared())
        {
            isConfigurationCorrect = false;
            Logger.error(false, "Batch.Push : BatchPushReceiver is not declared in Manifest, please read the documentation for more info: https://batch.com/");
        }
        else if (!hasGcmPermission())
        {
            isConfigurationCorrect = false;
            Logger.error(false, "Batch.Push : Permission com.google.android.c2dm.permission.RECEIVE is missing, please read the documentation for more info: https://batch.com/");
        }
        else if (!hasC2dmPermission())
        {
            isConfigurationCorrect = false;
            Logger.error(false, "Batch.Push : Permission C2D_MESSAGE is missing, please read the documentation for more info: https://batch.com/");
        }
        else if (!hasWakeLockPermission())
        {
            isConfigurationCorrect = false;
            Logger.error(false, "Batch.Push : Permission WAKE_LOCK is missing, please read the documentation for more info: https://batch.com/");
        }

        return isConfigurationCorrect;
    }

    /*
     * READ TOKEN
     */

    // Retrieve the saved registration id from the parameters
    final String readRegistrationId()
    {
        String registrationId = null;

        try
        {
            // The token is stored together with the app version code it was fetched under; both
            // keys are written in requestToken.
            String token = registrationId = AppConfig.getInstance(OfferDispatcher.getInstance().getContext()).get("push.token");
            if (token != null)
            {
                String tokenVersion = AppConfig.getInstance(OfferDispatcher.getInstance().getContext()).get("push.appversion");
                String currentVersion = getAppVersion();

                // If they're not the same, request a new device token so we'll update it on the next start
                if (!currentVersion.equals(tokenVersion))
                {
                    // A null result makes start() request a fresh token. For example, a token
                    // saved under version "12" read by an app now at "13" is discarded, and so is
                    // a token with no stored version.
                    registrationId = null;
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error("Error while retrieving registration id", ex);
            registrationId = null;
        }

        return registrationId;
    }

    // Return the application version code
    final String getAppVersion()
    {
        // Falls back to an empty string when the package lookup fails. An empty string never
        // equals a stored version that is missing or non-empty, so readRegistrationId then treats
        // the saved token as stale.
        String versionCode = "";

        try
        {
            // The integer versionCode from PackageInfo is turned into a string so it can be
            // compared with the stored "push.appversion" value.
            versionCode = String.valueOf(OfferDispatcher.getInstance().getContext().getPackageManager().getPackageInfo(OfferDispatcher.getInstance().getContext().getPackageName(), 0).versionCode);
        }
        catch (Exception ex)
        {
            Logger.error("Error while getting app version", ex);
        }

        return versionCode;
    }

    private void requestToken()
    {
        TaskScheduler manager = TaskScheduler.getInstance(OfferDispatcher.getInstance().getContext());

        // The task is handed to TaskScheduler with the identifier "pushtoken", so token work runs
        // as a scheduled task rather than inside start().
        TaskRunnable tokenTaskRunnable = new TaskRunnable()
        {
            @Override
            public String getTaskIdentifier()
            {
                return "pushtoken";
            }

            @Override
            public void run()
            {
                try
                {
                    if (OfferDispatcher.getInstance().getContext() != null)
                    {
                        final String token = PushTokenProvider.fetchToken(OfferDispatcher.getInstance().getContext(), senderId);
                        // A null or empty token from PushTokenProvider is only logged; nothing is
                        // saved, so the next start() will try again.
                        if (token != null && !token.isEmpty())
                        {
                            OfferDispatcher.getInstance().withState(new StateCallback()
                            {
                                @Override
                                public void onState(DispatchState state)
                                {
                                    // Saving is skipped when the dispatcher is NOT_READY, and the
                                    // fetched token is then dropped.
                                    if (state != DispatchState.NOT_READY)
                                    {
                                        String previousToken = AppConfig.getInstance(OfferDispatcher.getInstance().getContext()).get("push.token");

                                        // The version is written alongside the token so
                                        // readRegistrationId can later detect an app update and
                                        // invalidate this token.
                                        AppConfig.getInstance(OfferDispatcher.getInstance().getContext()).set("push.appversion", getAppVersion(), true);
                                        AppConfig.getInstance(OfferDispatcher.getInstance().getContext()).set("push.token", token, true);

                                        Logger.info(false, "Batch.Push: Registration id: " + token);

                                        // The previous token is read before it is overwritten, so
                                        // ResourceManager is told only about a new or changed
                                        // token. Fetching "abc" again when "abc" is stored
                                        // triggers no update.
                                        if (previousToken == null || !previousToken.equals(token))
                                        {
                                            ResourceManager.updateRegistrationId(OfferDispatcher.getInstance(), token);
                                        }
                                    }
                                }
                            });
                        }
                        else
                        {
                            Logger.error("No push token retreived");
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.error("Error while requesting push token", e);
                }
            }
        };

        // Scheduling is the last step; the scheduled task does the fetch and save.
        manager.schedule(tokenTaskRunnable);
    }

    private boolean isPushServiceDeclared()
    {
        boolean declared = false;

        try
        {
            Intent intent = new Intent(OfferDispatcher.getInstance().getContext(), BatchPushService.class);
            // The intent names BatchPushService explicitly, so any match means the app's manifest
            // declares that service; an exception counts as not declared.
            List<ResolveInfo> services = OfferDispatcher.getInstance().getContext().getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // A null list would throw here and be caught, giving false.
            declared = services.size() > 0;
        }
        catch (Exception ex)
        {
            Logger.error("Error while retrieving Push service", ex);
        }

        return declared;
    }

    private boolean isPushReceiverDeclared()
    {
        boolean declared = false;

        try
        {
            Intent intent = new Intent(OfferDispatcher.getInstance().getContext(), BatchPushReceiver.class);
            // Same approach as isPushServiceDeclared, but for broadcast receivers with
            // BatchPushReceiver as the target.
            List<ResolveInfo> receivers = OfferDispatcher.getInstance().getContext().getPackageManager().queryBroadcastReceivers(intent, PackageManager.MATCH_DEFAULT_ONLY);

            declared = receivers.size() > 0;
        }
        catch (Exception ex)
        {
            Logger.error("Error while retrieving Push service", ex);
        }

        return declared;
    }

    // True if permission com.google.android.c2dm.permission.RECEIVE has been granted
    private boolean hasGcmPermission()
    {
        boolean granted = false;

        try
        {
            granted = Utils.hasPermission("com.google.android.c2dm.permission.RECEIVE", OfferDispatcher.getInstance().getContext());
        }
        catch (Exception e)
        {
            Logger.error("Error while checking com.google.android.c2dm.permission.RECEIVE permission", e);
        }

        return granted;
    }

    // True if permission [package_name].permission.C2D_MESSAGE has been granted
    private boolean hasC2dmPermission()
    {
        boolean granted = false;

        try
        {
            // The permission name is built from the package name. For package "com.example.app"
            // the checked permission is "com.example.app.permission.C2D_MESSAGE".
            granted = Utils.hasPermission(OfferDispatcher.getInstance().getContext().getPackageName() + ".permission.C2D_MESSAGE", OfferDispatcher.getInstance().getContext());
        }
        catch (Exception e)
        {
            Logger.error("Error while checking C2D_MESSAGE permission", e);
        }

        return granted;
    }

    // True if permission android.permission.WAKE_LOCK has been granted
    private boolean hasWakeLockPermission()
    {
        boolean granted = false;

        try
        {
            granted = Utils.hasPermission(Manifest.permission.WAKE_LOCK, OfferDispatcher.getInstance().getContext());
        }
        catch (Exception e)
        {
            Logger.error("Error while checking android.permission.WAKE_LOCK permission", e);
        }

        return granted;
    }

    /*
     * MODULE METHODS
     */

    @Override
    public String getModuleName()
    {
        return "push";
    }

    @Override
    public int getStatus()
    {
        // Reports 1 when a sender id is set and 0 otherwise, whether or not a token was obtained.
        return (senderId != null) ? 1 : 0;
    }

    @Override
    public void start()
    {
        // Pending types are flushed before token handling. Unlike the other callbacks, this one
        // writes whatever state is passed in.
        if (notificationTypes != null)
        {
            OfferDispatcher.getInstance().withState(new StateCallback()
            {
                @Override
                public void onState(DispatchState state)
                {
                    try
                    {
                        // The EnumSet is packed into one int and stored as its decimal string
                        // under "push.notiftype".
                        int toSave = PushNotificationType.toValue(notificationTypes);

                        AppConfig.getInstance(OfferDispatcher.getInstance().getContext()).set("push.notiftype", Integer.toString(toSave), true);
                        notificationTypes = null;
                    }
                    catch (Exception e)
                    {
                        Logger.error("Error while saving temp notif type", e);
                    }
                }
            });
        }

        if (hasSenderId())
        {
            // Check that it's all right with the permissions
            if (checkConfiguration())
            {
                // Request a new token if none is saved or the sender id has changed
                String savedTokenId = readRegistrationId();
                // Runs only after hasSenderId and checkConfiguration both pass, so a misconfigured
                // app never schedules a token request.
                if (savedTokenId == null || senderIdUpdated)
                {
                    Logger.info("Requesting new push token");
                    requestToken();
                }
                else
                {
                    Logger.info(false, "Batch.Push: Registration id: " + savedTokenId);
                }
            }
        }

        // Cleared even when no sender id is set or the configuration failed, so a later start()
        // will not force a request for an earlier sender id change.
        senderIdUpdated = false;
    }

    /*
     * PUBLIC API
     */

    public void setSenderId(String senderId)
    {
        // The new id is not checked here; a null id turns push handling off on the next start().
        this.senderId = senderId;
        this.senderIdUpdated = true;
    }

    public void setIcon(Bitmap notificationIcon)
    {
        this.notificationIcon = notificationIcon;
    }

    public Bitmap getIcon()
    {
        return notificationIcon;
    }

    public void setNotificationTypes(EnumSet<PushNotificationType> notificationTypes)
    {
        if (notificationTypes == null)
        {
            Logger.error(false, "Batch.Push : Call to setNotificationsType with null type given, abording");
        }
        else
        {
            try
            {
                final int toSave = PushNotificationType.toValue(notificationTypes);
                // Lets the callback report back whether it saved the value, so the code after
                // withState knows whether to keep the types for start().
                final AtomicBoolean saved = new AtomicBoolean(false);

                if (OfferDispatcher.getInstance() != null)
                {
                    OfferDispatcher.getInstance().withState(new StateCallback()
                    {
                        @Override
                        public void onState(DispatchState state)
                        {
                            if (state != DispatchState.NOT_READY)
                            {
                                AppConfig.getInstance(OfferDispatcher.getInstance().getContext()).set("push.notiftype", Integer.toString(toSave), true);
                                saved.set(true);
                            }
                        }
                    });
                }

                // If the callback has not set the flag by this point, because it has not run yet
                // or the state was NOT_READY, the types are kept in the field. start() will then
                // persist them.
                if (!saved.get())
                {
                    PushModule.this.notificationTypes = notificationTypes;
                }
            }
            catch (Exception e)
            {
                Logger.error("Error while storing notification types", e);
            }
        }
    }

    public void dismissNotifications()
    {
        OfferDispatcher.getInstance().withState(new StateCallback()
        {
            @Override
            public void onState(DispatchState state)
            {
                if (state == DispatchState.NOT_READY)
                {
                    Logger.warning(false, "Batch.Push: Call to dismissBatchNotifications made while SDK is not started, please call this method only after Batch.onStart.");
                }
                else
                {
                    try
                    {
                        NotificationManager notificationManager = (NotificationManager) OfferDispatcher.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Cancels every notification this app has posted, not only push-originated
                        // ones.
                        notificationManager.cancelAll();
                    }
                    catch (Exception e)
                    {
                        Logger.error("Error while dismissing notifications", e);
                    }
                }
            }
        });
    }

    public String getRegistrationId()
    {
        // Lets the callback pass its result out. Only a token appended before withState returns is
        // seen by this method.
        final StringBuilder registrationId = new StringBuilder();

        OfferDispatcher.getInstance().withState(new StateCallback()
        {
            @Override
            public void onState(DispatchState state)
            {
                if (state != DispatchState.NOT_READY)
                {
                    String token = PushModule.this.readRegistrationId();
                    if (token != null)
                    {
                        registrationId.append(token);
                    }
                }
            }
        });

        // An empty builder means no usable token or a NOT_READY state, and both give null rather
        // than an empty string.
        return (registrationId.length() > 0) ? registrationId.toString() : null;
    }

    public int getBadgeCount()
    {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount)
    {
        // The value is only stored in memory here and is not persisted.
        this.badgeCount = badgeCount;
    }

    public boolean hasBatchPayload(Intent launcherIntent)
    {
        if (launcherIntent == null)
        {
            return false;
        }

        Bundle extras = launcherIntent.getExtras();
        if (extras == null)
        {
            return false;
        }

        // Only the presence of a string extra under this key matters; its content is not examined.
        String extra = extras.getString("com.batch");
        if (extra == null)
        {
            return false;
        }

        // True only for a non-null intent whose extras hold that string extra.
        return true;
    }
}
