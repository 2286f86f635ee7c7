package com.batch.android.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

/**
 * Class that is supposed to be able to evaluate a @Condition to true or false
 */
public final class ConditionEvaluator {
    /**
     * Dispatches on the condition type, passing the application context. Any type other than APP
     * or SCHEME throws IllegalStateException.
     */
    public static boolean evaluate(Condition condition, Context context) {
        switch (condition.type) {
            case APP:
                return isAppCondition(condition, context.getApplicationContext());
            case SCHEME:
                return isSchemeResolvable(condition, context.getApplicationContext());
            default:
                throw new IllegalStateException("Unable to resolve condition of type " + condition.type.toString());
        }
    }

    /**
     * Check if an application has the given package name installed on the current device.
     *
     * @param packageName The package to find
     * @param context     The context currently around us
     * @return true if found, false otherwise
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only whether the lookup throws matters. The returned package info is discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            Logger.error(String.format(Locale.US, "Error while retreiving if app is installed : %s. Returning false", packageName), e);
            return false;
        }
        return true;
    }

    private static boolean isAppCondition(Condition condition, Context context) {
        // Guards direct misuse. evaluate only routes APP conditions here.
        if (condition.type != Condition.Type.APP) {
            throw new IllegalStateException("You should not call this method with another condition than an app");
        }
        return isAppInstalled(condition.value, context);
    }

    /**
     * True only if at least one activity can handle ACTION_VIEW for the value parsed as a URI. Any
     * exception is logged and yields false.
     */
    private static boolean isSchemeResolvable(Condition condition, Context context) {
        try {
            Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(condition.value));
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(testIntent, 0);
            if (activities.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            Logger.error("Error while evaluating scheme " + condition.value, e);
        }
        return false;
    }
}
