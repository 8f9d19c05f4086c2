/*
 * Looks up Editor.apply() by reflection once, when the class loads; each apply call uses it when
 * found and falls back to a synchronous commit() otherwise.
 */
package io.avocado.android;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Added for backwards compatibility of SharedPreferences.
 */
public class SharedPreferencesCompat
{
    /**
     * Editor.apply(), or null where it is not available
     */
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod()
    {
        Method method = null;

        try
        {
            Class cls = SharedPreferences.Editor.class;
            // On platforms whose Editor has no public apply(), this throws and the method stays
            // null.
            method = cls.getMethod("apply");
        }
        catch (NoSuchMethodException e)
        {
            // ignore, commit will be used.
        }

        return method;
    }

    public static void apply(SharedPreferences.Editor editor)
    {
        if (sApplyMethod != null)
        {
            try
            {
                sApplyMethod.invoke(editor);
                // Returning here keeps a successful apply from being followed by a second,
                // blocking commit.
                return;
            }
            catch (InvocationTargetException e)
            {
            	//pass
            }
            catch (IllegalAccessException e)
            {
                // pass
            }
        }
        // Reached when apply() is missing or its reflective call failed, so the edits are still
        // written.
        editor.commit();
    }
}
